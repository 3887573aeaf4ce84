package com.evdedex;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * Helper untuk mendeteksi kapabilitas perangkat (SDK lama / RAM rendah)
 * dan menentukan konfigurasi rendering yang sesuai.
 */
public class DeviceCapabilityHelper {

    private static final String TAG = "DeviceCapability";

    // Cache agar tidak query ActivityManager berulang kali
    private static volatile Boolean cachedIsLowEnd = null;
    /**
     * The result is fixed per process, so a racing first call can only store the same value.
     */
    private static volatile Boolean cachedIsLegacyAndroid = null;

    /**
     * SDK <= 22 (Android 5.x) dianggap Android lama.
     */
    public static boolean isLegacyAndroid() {
        if (cachedIsLegacyAndroid != null) return cachedIsLegacyAndroid;
        cachedIsLegacyAndroid = Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1;
        return cachedIsLegacyAndroid;
    }

    /**
     * Deteksi apakah perangkat ini LOW-END berdasarkan:
     * 1. SDK <= 22 (Android 5.x)
     * 2. ActivityManager.isLowRamDevice()
     * 3. Total RAM < 2GB
     *
     * Hasil di-cache sekali di awal.
     */
    public static boolean isLowEndDevice(Context ctx) {
        // The first result sticks for the process. A first call with a null ctx caches an answer
        // based only on the SDK and skips the RAM checks from then on.
        if (cachedIsLowEnd != null) return cachedIsLowEnd;

        boolean lowEnd = false;

        // Kriteria 1: SDK legacy
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            lowEnd = true;
        }

        // Kriteria 2+3: Cek RAM device via ActivityManager (hanya jika context tersedia)
        if (ctx != null) {
            try {
                ActivityManager am = (ActivityManager)
                        ctx.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null && am.isLowRamDevice()) {
                    lowEnd = true;
                }
            } catch (Throwable ignored) {}

            // Cek tambahan: total RAM device < 2GB
            try {
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                ActivityManager am = (ActivityManager)
                        ctx.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    am.getMemoryInfo(memInfo);
                    // totalMem is in bytes. A 1.5 GB device gives 1536 MB and counts as low-end.
                    long totalRamMb = memInfo.totalMem / (1024 * 1024);
                    // Jika total RAM < 2GB (2048MB), anggap device low-end
                    if (totalRamMb > 0 && totalRamMb < 2048) {
                        lowEnd = true;
                    }
                }
            } catch (Throwable ignored) {}
        }

        cachedIsLowEnd = lowEnd;
        Log.d(TAG, "isLowEndDevice=" + lowEnd + ", SDK=" + Build.VERSION.SDK_INT);
        return lowEnd;
    }

    /**
     * Apakah view boleh menggunakan hardware layer? Hanya jika perangkat bukan low-end.
     */
    public static boolean shouldUseHardwareLayer(Context ctx) {
        return !isLowEndDevice(ctx);
    }

    /**
     * Apakah Paint harus menyetel isFilterBitmap(true)? Hanya jika perangkat bukan low-end.
     */
    public static boolean shouldUseFilterBitmap(Context ctx) {
        return !isLowEndDevice(ctx);
    }

    /**
     * Jeda minimum (ms) antar frame saat drag:
     * - low-end → 33ms (~30fps)
     * - lainnya → 0
     */
    public static long getDragThrottleMs(Context ctx) {
        // 33 ms per frame is about 30 fps, and 0 means no throttling.
        return isLowEndDevice(ctx) ? 33 : 0;
    }
}
