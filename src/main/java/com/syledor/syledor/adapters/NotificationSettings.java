/*
 * Holds static, mutable notification settings: a sender id, a hub name and a listen connection
 * string for that hub.
 */
package com.syledor.syledor.adapters;

public class NotificationSettings {

    public static String SenderId = "YOUR_SENDER_ID";
    public static String HubName = "Syledor";
    public static String HubListenConnectionString =
            "Endpoint=sb://notifications.servicebus.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=YOUR_SHARED_ACCESS_KEY";

}
