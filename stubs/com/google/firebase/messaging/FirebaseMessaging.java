// Stand-in for Firebase Messaging, which no reachable registry serves: the push service is not rebuilt.
// The token is made on the device once a run; topic calls succeed at once as completed Tasks.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;
    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /**
     * Only logs, unlike Firebase, which stores this flag and acts on it.
     */
    public void setAutoInitEnabled(boolean enabled) {
        Log.d("FirebaseMessaging", "auto init " + enabled);
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        Log.d("FirebaseMessaging", "subscribed to " + topic);
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        Log.d("FirebaseMessaging", "unsubscribed from " + topic);
        return Tasks.forResult(null);
    }
}
