/*
 * Serializable record of one transaction: a date, an integer amount, a transaction type string,
 * the balance before the transaction and a detail text, plus optional ride context made of origin
 * and destination names and Points, a distance, a ride id and another user's id and nickname. The
 * short constructor fills the ride context with neutral values, the long one takes everything, and
 * the getters and setters read and replace single fields.
 */
package com.syledor.syledor.data;

import java.io.Serializable;

public class TransactionRecord implements Serializable {

    /**
     * The fields have no access modifier, so other classes in this package can read and write them
     * directly without going through the setters.
     */
    String date;
    String origin;
    String destination;
    Point originLocation;
    Point destinationLocation;
    /**
     * Boxed Double so it can be null: the no-arg constructor and setDistance(null) leave it null,
     * and unboxing that value into a double throws NullPointerException.
     */
    Double distance;
    String rideID;
    String otherUserID;
    String otherUserNickname;
    int amount;
    String transactionType;
    int balanceBeforeTransaction;
    String detail;

    /**
     * Leaves all references null and both ints 0, so getters may return null until setters run.
     */
    public TransactionRecord(){}

    /**
     * Used when no ride context is given: text fields become empty strings, both locations become
     * new Points at 0.0, 0.0 and distance becomes 0.0, so none of them is null and each record
     * gets its own Point objects.
     */
    public TransactionRecord(String date, int amount, String transactionType, int balanceBeforeTransaction, String detail){

      this.date                       = date;
      this.origin                     = "";
      this.destination                = "";
      this.originLocation             = new Point(0.0, 0.0);
      this.destinationLocation        = new Point(0.0, 0.0);
      this.distance                   = 0.;
      this.rideID                     = "";
      this.otherUserID                = "";
      this.otherUserNickname          = "";
      this.amount                     = amount;
      this.transactionType            = transactionType;
      this.balanceBeforeTransaction   = balanceBeforeTransaction;
      this.detail                     = detail;

    }

    /**
     * Stores every argument as given, with no null checks or copies, so Point objects passed in
     * stay shared with the caller.
     */
    public TransactionRecord(String date, String origin, String destination, Point originLocation, Point destinationLocation, Double distance, String rideID, String otherUserID, String otherUserNickname, int amount, String transactionType, int balanceBeforeTransaction, String detail){
        this.date                       = date;
        this.origin                     = origin;
        this.destination                = destination;
        this.originLocation             = originLocation;
        this.destinationLocation        = destinationLocation;
        this.distance                   = distance;
        this.rideID                     = rideID;
        this.otherUserID                = otherUserID;
        this.otherUserNickname          = otherUserNickname;
        this.amount                     = amount;
        this.transactionType            = transactionType;
        this.balanceBeforeTransaction   = balanceBeforeTransaction;
        this.detail                     = detail;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public Point getOriginLocation() {
        return originLocation;
    }

    public void setOriginLocation(Point originLocation) {
        this.originLocation = originLocation;
    }

    public Point getDestinationLocation() {
        return destinationLocation;
    }

    public void setDestinationLocation(Point destinationLocation) {
        this.destinationLocation = destinationLocation;
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public String getRideID() {
        return rideID;
    }

    public void setRideID(String rideID) {
        this.rideID = rideID;
    }

    public String getOtherUserID() {
        return otherUserID;
    }

    public void setOtherUserID(String otherUserID) {
        this.otherUserID = otherUserID;
    }

    public String getOtherUserNickname() {
        return otherUserNickname;
    }

    public void setOtherUserNickname(String otherUserNickname) {
        this.otherUserNickname = otherUserNickname;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public int getBalanceBeforeTransaction() {
        return balanceBeforeTransaction;
    }

    public void setBalanceBeforeTransaction(int balanceBeforeTransaction) {
        this.balanceBeforeTransaction = balanceBeforeTransaction;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
