package com.evdedex;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Installation identifier management. The installation UUID is generated once and
 * stored in the app's SharedPreferences together with a binding epoch.
 */
public class InstallationIdHelper {

    private static final String PREFS = "CM_Install";
    private static final String KEY_ID = "installation_id";
    private static final String KEY_EPOCH = "binding_epoch";

    /** Ensure an installation id exists; generate it on first call. Lowercase UUID v4. */
    public static synchronized String ensure(Context ctx) {
        // A null context yields the empty string instead of an id.
        if (ctx == null) return "";
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = p.getString(KEY_ID, null);
        // Synchronized so two first calls cannot each generate and store a different id. A missing
        // id, or a stored one shorter than 16 characters, is replaced. A fresh UUID string is 36
        // characters.
        if (id == null || id.length() < 16) {
            id = UUID.randomUUID().toString().toLowerCase();
            p.edit().putString(KEY_ID, id).apply();
        }
        return id;
    }

    /** Return the installation id, or empty string if not yet generated. */
    public static String get(Context ctx) {
        // Unlike ensure, this never generates an id, so callers may see the empty string.
        if (ctx == null) return "";
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = p.getString(KEY_ID, null);
        return id != null ? id : "";
    }

    /** Stores the binding epoch; it reads as 0 when never set. */
    public static void setBindingEpoch(Context ctx, int epoch) {
        if (ctx == null) return;
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putInt(KEY_EPOCH, epoch).apply();
    }

    public static int getBindingEpoch(Context ctx) {
        if (ctx == null) return 0;
        // Never-set epochs read as 0.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_EPOCH, 0);
    }
}
