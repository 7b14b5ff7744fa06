package com.syledor.syledor.data;

/**
 * One message under routes/chats/<domain>/<rideID>/<chatID>. author is the sender's userID,
 * authorDisplayName the sender's nickname, and date is "MM/dd/yy h:mm a Z" in UTC. It is only
 * written; readers take its children by name.
 */
public class MyMessage {

    private String message;
    private String author;
    private String authorDisplayName;
    private String date;

    public MyMessage(String message, String author, String authorDisplayName, String date) {
        this.message = message;
        this.author = author;
        this.authorDisplayName = authorDisplayName;
        this.date = date;
    }

    public String getMessage() {
        return message;
    }

    public String getAuthor() {
        return author;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public String getDate() {
        return date;
    }
}
