// Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage (firebase-messaging): a push
// message made from the extras of the intent that delivers it.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle _bundle;

    public RemoteMessage(Bundle bundle) {
        _bundle = bundle;
    }

    public String getFrom() {
        return _bundle.getString("from");
    }

    /**
     * The data payload: the string extras, without the sender, the message type, the collapse key
     * and the "google." and "gcm." keys of the transport.
     */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : _bundle.keySet()) {
            Object value = _bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
