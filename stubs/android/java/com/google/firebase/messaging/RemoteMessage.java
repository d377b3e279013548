// Stand-in for Firebase Messaging (no usable version is served): a push message built from its
// data map; the "title" and "body" entries are also its notification's title and body.
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        // Always a new Notification, with null fields for missing entries; Firebase gives null for
        // a message with no notification payload.
        return new Notification(data.get("title"), data.get("body"));
    }

    public static final class Notification {
        private final String title;
        private final String body;

        private Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
