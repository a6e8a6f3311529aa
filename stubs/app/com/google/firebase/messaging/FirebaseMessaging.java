// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessaging (firebase-messaging). With
// auto-init on, the real one fetches a token at start; here FirebaseInstanceId answers every token
// request (with the failure of an unreachable push server), so only the setting is kept.
package com.google.firebase.messaging;

public class FirebaseMessaging {

    private static FirebaseMessaging sInstance;

    private boolean _autoInitEnabled;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging();
        }
        return sInstance;
    }

    public void setAutoInitEnabled(boolean enable) {
        _autoInitEnabled = enable;
    }
}
