package com.syledor.syledor.adapters;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A comment left for a member under comments/<userID>: the text and the rating given with it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)

public class CommentModel {

    private String comment;
    private float rating;

    /**
     * Jackson needs this no-argument constructor to create the object before it sets the fields.
     */
    public CommentModel() {
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }
}
