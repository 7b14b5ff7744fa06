package com.syledor.syledor.adapters;

import com.syledor.syledor.data.UserRequest;

import java.io.Serializable;

/**
 * One row of the chat list: the userchats/<userID> key of the row, the request it is about, where
 * the ride is, the member's role in it and whether the last activity was seen.
 */
public class ChatEntry implements Serializable {

    private String rowid;
    private UserRequest request;
    private String locCountry;
    private String locState;
    private String role;
    private boolean seen;

    public ChatEntry(String rowid, UserRequest request, String locCountry, String locState, String role, boolean seen) {
        this.rowid = rowid;
        this.request = request;
        this.locCountry = locCountry;
        this.locState = locState;
        this.role = role;
        this.seen = seen;
    }

    public String getRowid() {
        return rowid;
    }

    public UserRequest getRequest() {
        return request;
    }

    public String getLocCountry() {
        return locCountry;
    }

    public String getLocState() {
        return locState;
    }

    public String getRole() {
        return role;
    }

    public boolean isSeen() {
        return seen;
    }
}
