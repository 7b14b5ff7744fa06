package com.syledor.syledor.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One chat message as ChatListAdapter shows it: its author and its text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)

public class Chat {

    private String author;
    private String message;

    /**
     * Jackson needs this no-argument constructor to create the object before it sets the fields.
     */
    public Chat() {
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
