// Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging is not served): a
// push message read from the extras bundle it arrives in.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getMessageId() {
        String id = bundle.getString("google.message_id");
        return id != null ? id : bundle.getString("message_id");
    }

    public long getSentTime() {
        Object sent = bundle.get("google.sent_time");
        if (sent instanceof Long) return (Long) sent;
        try {
            return sent != null ? Long.parseLong(String.valueOf(sent)) : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** The sender's data pairs: every extra except the reserved google./gcm. keys and routing fields. */
    public Map<String, String> getData() {
        if (data == null) {
            data = new HashMap<>();
            for (String key : bundle.keySet()) {
                if (key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from")
                        || key.equals("message_type") || key.equals("collapse_key")) {
                    continue;
                }
                Object v = bundle.get(key);
                if (v instanceof String) data.put(key, (String) v);
            }
        }
        return data;
    }
}
