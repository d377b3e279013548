// Stand-in for Firebase Analytics (Google's server): keeps the events it is given.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private final List<Pair<String, Bundle>> events = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        // Events stay in this process's memory, are never sent and are never cleared.
        events.add(new Pair<>(name, params));
    }

    /** The events logged so far, for a test to read. */
    public List<Pair<String, Bundle>> getEvents() {
        return events;
    }
}
