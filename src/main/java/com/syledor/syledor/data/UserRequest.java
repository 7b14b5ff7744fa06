/*
 * Serializable record holding two user ids with their nicknames, two ride ids, a request id, a day
 * of week, a date, integer costForPassenger and earningForDriver values, a last-activity date with
 * two separate messages, a status string and an optional CompanyRadius. Four full constructors
 * differ only in whether status is passed or defaults to "new" and whether companyRadius is set or
 * left null; the no-arg constructor leaves everything unset. After construction every field is
 * read and replaced through getters and setters that do no checking.
 */
package com.syledor.syledor.data;

import java.io.Serializable;

public class UserRequest implements Serializable {

    /**
     * id, userId, rideUserId, requestingRideID and rideId are independent strings; nothing here
     * checks that they are non-null, distinct or refer to existing records.
     */
    private String id;
    private String userId;
    private String userNickname;
    private String requestingRideID;
    private String rideUserId;
    private String rideUserNickname;
    private String rideId;
    /**
     * Stored as a plain int with no range check, so any value, including 0 from the no-arg
     * constructor, is accepted.
     */
    private int dayOfWeek;
    private String date;
    /**
     * costForPassenger and earningForDriver are set separately; no relation between them is
     * enforced, so a caller that needs them to agree must keep both in step.
     */
    private int costForPassenger;
    private int earningForDriver;
    private String lastActivityDate;
    private String lastActivityMessageForUser;
    private String lastActivityMessageForRideUser;
    /**
     * Set to the literal "new" by the two constructors that take no status; any other string is
     * accepted as given, and the no-arg constructor leaves it null.
     */
    private String status;
    /**
     * Null unless one of the two constructors that take it, or setCompanyRadius, supplies it; Java
     * serialization of this object writes it too, so when set it must be serializable.
     */
    private CompanyRadius companyRadius;

    /**
     * Leaves every reference field null, including status, and all three ints 0; callers relying
     * on a status must call setStatus.
     */
    public UserRequest(){

    }

    /**
     * Builds a request with status "new" and no companyRadius, so a request made this way reports
     * getStatus() as "new" and getCompanyRadius() as null.
     */
    public UserRequest(String id, String userId, String userNickname, String requestingRideID, String rideUserId,
                       String rideUserNickname, String rideId, int dayOfWeek, String date, int costForPassenger,
                       int earningForDriver, String lastActivityDate, String lastActivityMessageForUser,
                       String lastActivityMessageForRideUser){

        this.id = id;
        this.userId = userId;
        this.userNickname = userNickname;
        this.requestingRideID = requestingRideID;
        this.rideUserId = rideUserId;
        this.rideUserNickname = rideUserNickname;
        this.rideId = rideId;
        this.dayOfWeek = dayOfWeek;
        this.date = date;
        this.costForPassenger = costForPassenger;
        this.earningForDriver = earningForDriver;
        this.lastActivityDate = lastActivityDate;
        this.lastActivityMessageForUser = lastActivityMessageForUser;
        this.lastActivityMessageForRideUser = lastActivityMessageForRideUser;
        this.status = "new";

    }

    /**
     * Like the previous constructor but also stores companyRadius by reference; status still
     * starts as "new".
     */
    public UserRequest(String id, String userId, String userNickname, String requestingRideID, String rideUserId,
                       String rideUserNickname, String rideId, int dayOfWeek, String date, int costForPassenger,
                       int earningForDriver, String lastActivityDate, String lastActivityMessageForUser,
                       String lastActivityMessageForRideUser, CompanyRadius companyRadius){

        this.id = id;
        this.userId = userId;
        this.userNickname = userNickname;
        this.requestingRideID = requestingRideID;
        this.rideUserId = rideUserId;
        this.rideUserNickname = rideUserNickname;
        this.rideId = rideId;
        this.dayOfWeek = dayOfWeek;
        this.date = date;
        this.costForPassenger = costForPassenger;
        this.earningForDriver = earningForDriver;
        this.lastActivityDate = lastActivityDate;
        this.lastActivityMessageForUser = lastActivityMessageForUser;
        this.lastActivityMessageForRideUser = lastActivityMessageForRideUser;
        this.status = "new";
        this.companyRadius = companyRadius;

    }

    /**
     * Takes status explicitly, stored as given even when null, and leaves companyRadius null.
     */
    public UserRequest(String id, String userId, String userNickname, String requestingRideID, String rideUserId,
                       String rideUserNickname, String rideId, int dayOfWeek, String date, int costForPassenger,
                       int earningForDriver, String lastActivityDate, String lastActivityMessageForUser,
                       String lastActivityMessageForRideUser, String status){

        this.id = id;
        this.userId = userId;
        this.userNickname = userNickname;
        this.requestingRideID = requestingRideID;
        this.rideUserId = rideUserId;
        this.rideUserNickname = rideUserNickname;
        this.rideId = rideId;
        this.dayOfWeek = dayOfWeek;
        this.date = date;
        this.costForPassenger = costForPassenger;
        this.earningForDriver = earningForDriver;
        this.lastActivityDate = lastActivityDate;
        this.lastActivityMessageForUser = lastActivityMessageForUser;
        this.lastActivityMessageForRideUser = lastActivityMessageForRideUser;
        this.status = status;

    }

    /**
     * Sets all fields from the arguments without copying or checking, so passing null for status
     * yields a request with no status rather than "new".
     */
    public UserRequest(String id, String userId, String userNickname, String requestingRideID, String rideUserId,
                       String rideUserNickname, String rideId, int dayOfWeek, String date, int costForPassenger,
                       int earningForDriver, String lastActivityDate, String lastActivityMessageForUser,
                       String lastActivityMessageForRideUser, String status, CompanyRadius companyRadius){

        this.id = id;
        this.userId = userId;
        this.userNickname = userNickname;
        this.requestingRideID = requestingRideID;
        this.rideUserId = rideUserId;
        this.rideUserNickname = rideUserNickname;
        this.rideId = rideId;
        this.dayOfWeek = dayOfWeek;
        this.date = date;
        this.costForPassenger = costForPassenger;
        this.earningForDriver = earningForDriver;
        this.lastActivityDate = lastActivityDate;
        this.lastActivityMessageForUser = lastActivityMessageForUser;
        this.lastActivityMessageForRideUser = lastActivityMessageForRideUser;
        this.status = status;
        this.companyRadius = companyRadius;

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserNickname() {
        return userNickname;
    }

    public void setUserNickname(String userNickname) {
        this.userNickname = userNickname;
    }

    public String getRequestingRideID() {
        return requestingRideID;
    }

    public void setRequestingRideID(String requestingRideID) {
        this.requestingRideID = requestingRideID;
    }

    public String getRideUserId() {
        return rideUserId;
    }

    public void setRideUserId(String rideUserId) {
        this.rideUserId = rideUserId;
    }

    public String getRideUserNickname() {
        return rideUserNickname;
    }

    public void setRideUserNickname(String rideUserNickname) {
        this.rideUserNickname = rideUserNickname;
    }

    public String getRideId() {
        return rideId;
    }

    public void setRideId(String rideId) {
        this.rideId = rideId;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getCostForPassenger() {
        return costForPassenger;
    }

    public void setCostForPassenger(int costForPassenger) {
        this.costForPassenger = costForPassenger;
    }

    public int getEarningForDriver() {
        return earningForDriver;
    }

    public void setEarningForDriver(int earningForDriver) {
        this.earningForDriver = earningForDriver;
    }

    /**
     * Returns null for requests built without a CompanyRadius, so callers must check before
     * dereferencing.
     */
    public CompanyRadius getCompanyRadius() {
        return companyRadius;
    }

    public void setCompanyRadius(CompanyRadius companyRadius) {
        this.companyRadius = companyRadius;
    }

    /**
     * lastActivityDate is a plain string that is not parsed or compared here; changing either
     * message does not touch it, so callers update it separately.
     */
    public String getLastActivityDate() {
        return lastActivityDate;
    }

    public void setLastActivityDate(String lastActivityDate) {
        this.lastActivityDate = lastActivityDate;
    }

    public String getLastActivityMessageForUser() {
        return lastActivityMessageForUser;
    }

    public void setLastActivityMessageForUser(String lastActivityMessageForUser) {
        this.lastActivityMessageForUser = lastActivityMessageForUser;
    }

    public String getLastActivityMessageForRideUser() {
        return lastActivityMessageForRideUser;
    }

    public void setLastActivityMessageForRideUser(String lastActivityMessageForRideUser) {
        this.lastActivityMessageForRideUser = lastActivityMessageForRideUser;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Accepts any string, so the "new" default can be replaced by anything, including null.
     */
    public void setStatus(String status) {
        this.status = status;
    }
}
