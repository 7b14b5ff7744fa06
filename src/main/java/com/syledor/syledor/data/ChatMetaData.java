/*
 * Holds the ids of a chat's provider and consumer; the empty constructor leaves both null, and
 * there are no setters.
 */
package com.syledor.syledor.data;

public class ChatMetaData {
    private String providerId;
    private String consumerID;

    public ChatMetaData(){}

    public ChatMetaData(String providerId, String consumerId){
        this.providerId = providerId;
        this.consumerID = consumerId;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getConsumerID() {
        return consumerID;
    }
}
