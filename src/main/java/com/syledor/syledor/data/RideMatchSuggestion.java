/*
 * Pairs a ScheduledRide with a User, plus an optional icanbe string, as one Serializable value.
 * The two-argument constructor leaves icanbe null, and the no-argument one leaves all three fields
 * null until their setters run.
 */
package com.syledor.syledor.data;

import java.io.Serializable;

/*
* RideMatchSuggestion concatenates a ride and user
*
*/

public class RideMatchSuggestion implements Serializable {

    private ScheduledRide ride;
    private User user;
    private String icanbe;

    public RideMatchSuggestion() {
    }


    public RideMatchSuggestion(ScheduledRide ride, User user) {
        this.ride = ride;
        this.user = user;
    }

    public RideMatchSuggestion(ScheduledRide ride, User user, String icanbe) {
        this.ride = ride;
        this.user = user;
        this.icanbe = icanbe;
    }

    public ScheduledRide getRide() {
        return ride;
    }

    public void setRide(ScheduledRide ride) {
        this.ride = ride;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getIcanbe() {
        return icanbe;
    }

    public void setIcanbe(String icanbe) {
        this.icanbe = icanbe;
    }
}
