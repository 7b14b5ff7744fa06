/*
 * A serializable holder that pairs a scheduled ride with the user who posted it, plus an optional
 * icanbe string. It can be built from those values directly or copied from a RideMatchSuggestion.
 */
package com.syledor.syledor.app.feed;

import com.syledor.syledor.data.RideMatchSuggestion;
import com.syledor.syledor.data.ScheduledRide;
import com.syledor.syledor.data.User;

import java.io.Serializable;

public class FeedEntry implements Serializable {

    private ScheduledRide ride;
    private User user;
    private String icanbe;

    public FeedEntry(ScheduledRide ride, User user) {
        this.ride = ride;
        this.user = user;
    }

    public FeedEntry(ScheduledRide ride, User user, String icanbe) {
        this.ride = ride;
        this.user = user;
        this.icanbe = icanbe;
    }

    /**
     * Copies the three references from the suggestion, so rms must not be null.
     */
    public FeedEntry(RideMatchSuggestion rms) {
        this.ride = rms.getRide();
        this.user = rms.getUser();
        this.icanbe = rms.getIcanbe();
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
