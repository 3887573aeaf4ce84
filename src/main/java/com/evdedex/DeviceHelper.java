/*
 * Keeps the local device profile in the private SharedPreferences file CM_Vault; mode 0 is
 * MODE_PRIVATE. saveLocalProfile stores the id as a lowercase string without encryption and passes
 * the phone, name and pass through SecurityHelper.encrypt. The getters reverse this, and
 * clearLocalVault wipes every key.
 */
package com.evdedex;

import android.content.Context;
import android.content.SharedPreferences;

public class DeviceHelper {

    public static boolean isRegisteredLocally(Context ctx) {
        if (ctx == null) return false;
        SharedPreferences p = ctx.getSharedPreferences("CM_Vault", 0);
        // Returns true as soon as the key exists, even when saveLocalProfile stored an empty id
        // for a null argument.
        return p.contains("device_id");
    }

    public static String getDeviceID(Context ctx) {
        if (ctx == null) return null;
        SharedPreferences p = ctx.getSharedPreferences("CM_Vault", 0);
        // Membaca ID perangkat yang tersimpan
        String raw = p.getString("device_id", null);
        // A missing or blank stored id returns null.
        if (raw == null || raw.trim().isEmpty()) return null;

        // Both stored forms are accepted. The raw value is tried as a UUID first, then its
        // decryption; if neither yields one, the decrypted text is returned lowercased, or the raw
        // text when decryption gives nothing.
        String cleanUUID = SecurityHelper.getRawStaticUUID(raw);
        if (cleanUUID != null && !cleanUUID.isEmpty()) return cleanUUID.toLowerCase().trim();

        String dec = SecurityHelper.decrypt(raw);
        cleanUUID = SecurityHelper.getRawStaticUUID(dec);
        if (cleanUUID != null && !cleanUUID.isEmpty()) return cleanUUID.toLowerCase().trim();

        String result = (dec != null && !dec.isEmpty()) ? dec.trim() : raw.trim();
        return result.toLowerCase();
    }

    public static String getDevicePhone(Context ctx) {
        if (ctx == null) return "";
        SharedPreferences p = ctx.getSharedPreferences("CM_Vault", 0);
        String raw = p.getString("device_ph", null);
        if (raw == null) return "";
        
        String ph = SecurityHelper.decrypt(raw);
        // A missing key or a null decryption both give an empty string, whereas getLocalPass
        // returns null in those cases.
        return ph != null ? ph.trim() : "";
    }

    public static String getDeviceName(Context ctx) {
        if (ctx == null) return "";
        SharedPreferences p = ctx.getSharedPreferences("CM_Vault", 0);
        String raw = p.getString("device_name", null);
        if (raw == null) return "";
        
        String name = SecurityHelper.decrypt(raw);
        return name != null ? name.trim() : "";
    }

    public static String getLocalPass(Context ctx) {
        if (ctx == null) return null;
        SharedPreferences p = ctx.getSharedPreferences("CM_Vault", 0);
        String encrypted = p.getString("dev_pass", null);
        if (encrypted == null) return null;
        return SecurityHelper.decrypt(encrypted);
    }

    public static void saveLocalProfile(Context ctx, String id, String ph, String name, String pass) {
        if (ctx == null) return;
        SharedPreferences p = ctx.getSharedPreferences("CM_Vault", 0);

        // Null inputs become empty strings, so every key is written and an empty value is
        // encrypted rather than skipped.
        String cleanId = (id != null) ? SecurityHelper.getRawStaticUUID(id).toLowerCase().trim() : "";
        String cleanPh = (ph != null) ? ph.trim() : "";
        String cleanName = (name != null) ? name.trim() : "";
        String cleanPass = (pass != null) ? pass.trim() : "";

        // apply() updates the in-memory values at once and writes to disk asynchronously, so a
        // following read sees the new values.
        p.edit()
         .putString("device_id", cleanId)
         .putString("device_ph", SecurityHelper.encrypt(cleanPh))
         .putString("device_name", SecurityHelper.encrypt(cleanName))
         .putString("dev_pass", SecurityHelper.encrypt(cleanPass))
         .apply();
    }

    public static void updateLocalPass(Context ctx, String newPass) {
        if (ctx == null || newPass == null) return;
        String cleanPass = newPass.trim();
        SharedPreferences p = ctx.getSharedPreferences("CM_Vault", 0);
        p.edit().putString("dev_pass", SecurityHelper.encrypt(cleanPass)).apply();
    }

    public static void clearLocalVault(Context ctx) {
        if (ctx == null) return;
        SharedPreferences p = ctx.getSharedPreferences("CM_Vault", 0);
        // Removes every key, so isRegisteredLocally returns false afterwards.
        p.edit().clear().apply();
    }
}
