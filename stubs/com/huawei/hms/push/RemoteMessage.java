/*
 * Stand-in for HMS Core's RemoteMessage (the HMS SDK is not served): a push message made from the
 * data and notification values its caller gives, as HMS Core would deliver them.
 */
package com.huawei.hms.push;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data, String title, String body, String channelId) {
        this.data = new HashMap<>(data);
        this.notification = new Notification(title, body, channelId);
    }

    /** A data-only message: it has no notification part. */
    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
        this.notification = null;
    }

    public Map<String, String> getDataOfMap() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;
        private final String channelId;

        Notification(String title, String body, String channelId) {
            this.title = title;
            this.body = body;
            this.channelId = channelId;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getChannelId() {
            return channelId;
        }
    }
}
