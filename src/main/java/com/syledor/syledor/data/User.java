package com.syledor.syledor.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

/**
 * A member as stored under users/<userID>. Balance and promopoints are integer hundredths, so 1234
 * means 12.34. verified is 1 once the member's e-mail is verified, 0 otherwise. genero is "M" or
 * "F" ("" when unknown). The registration date is "yyyy-MM-dd".
 * Serializable only (not Parcelable), so putExtra("user", user) picks the Serializable overload.
 */
@JsonIgnoreProperties(ignoreUnknown = true)

public class User implements Serializable {

    private String userID;
    private int balance;
    private String nickname;
    private int edad;
    private String genero;
    private String org;
    private List<String> emails;
    private float rating;
    private int verified;
    private int promopoints;
    private String registrationDate;
    private List<Car> cars;

    /**
     * Jackson needs this no-argument constructor to create the object before it sets the fields.
     */
    public User() {
    }

    public User(String userID, int balance, String nickname, int edad, String genero, String org, List<String> emails, float rating, int verified, int promopoints, String registrationDate, List<Car> cars) {
        this.userID = userID;
        this.balance = balance;
        this.nickname = nickname;
        this.edad = edad;
        this.genero = genero;
        this.org = org;
        this.emails = emails;
        this.rating = rating;
        this.verified = verified;
        this.promopoints = promopoints;
        this.registrationDate = registrationDate;
        this.cars = cars;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getEdad() {
        return edad;
    }

    public void setEdad(int edad) {
        this.edad = edad;
    }

    public String getGenero() {
        return genero;
    }

    public void setGenero(String genero) {
        this.genero = genero;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public List<String> getEmails() {
        return emails;
    }

    public void setEmails(List<String> emails) {
        this.emails = emails;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public int getVerified() {
        return verified;
    }

    public void setVerified(int verified) {
        this.verified = verified;
    }

    public int getPromopoints() {
        return promopoints;
    }

    public void setPromopoints(int promopoints) {
        this.promopoints = promopoints;
    }

    public String getRegistrationDate() {
        return registrationDate;
    }

    public void setRegistrationDate(String registrationDate) {
        this.registrationDate = registrationDate;
    }

    /**
     * Returns the internal list, so a caller's changes alter this user. Null for a new member
     * until a car is added.
     */
    public List<Car> getCars() {
        return cars;
    }

    public void setCars(List<Car> cars) {
        this.cars = cars;
    }
}
