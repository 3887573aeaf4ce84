/*
 * Plays short notification sounds, looping call ringtones and a vibrating poke alert, with all
 * playback work posted to the main thread. Each sound first looks for a user-supplied file in the
 * app's files directory, used only when the SoundPrefs value for that sound is "CUSTOM", and
 * otherwise plays a bundled raw resource. One-shot sounds share one player that is released on
 * completion, on error or after five seconds, whichever comes first. Looping sounds share one
 * ringtone player guarded by a generation counter, so a request that runs late cannot outlive a
 * stop. Looping and poke playback raise device volume after saving the previous values in static
 * fields, so that stopRingtoneSound or the poke restore step can put them back.
 */
package com.evdedex;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

public class SoundManager {

    private static final String TAG = "SoundManager";
    /**
     * Holds the single non-looping player; each new one-shot request releases it first, so a new
     * sound cuts off the one still playing.
     */
    private static MediaPlayer oneShotPlayer = null;
    /**
     * Bound to the main looper, so the five-second release runs on the same thread as playback;
     * removeCallbacks on this handler cancels a pending release.
     */
    private static final Handler audioSafetyHandler = new Handler(Looper.getMainLooper());
    /**
     * The pending safety release for oneShotPlayer, or null when none is scheduled.
     */
    private static Runnable audioSafetyRunnable = null;

    // Global objects for loop ringtones
    private static MediaPlayer activeRingtonePlayer = null;
    /**
     * In this class it is only read, stopped and cleared by stopRingtoneSound.
     */
    private static android.media.Ringtone activeSystemRingtone = null;
    // Bumped by each looping request and by each stop, so a posted ring task can tell it is stale
    private static int ringtoneGeneration = 0;
    // Audio state in force before a looping sound changed it; non-null manager means saved
    private static AudioManager ringAudioManager = null;
    /**
     * These three values are meaningful only while ringAudioManager is non-null, and
     * stopRingtoneSound writes them back in the order mode, speakerphone, ring volume.
     */
    private static int savedRingMode = 0;
    private static boolean savedRingSpeakerOn = false;
    private static int savedRingVolume = 0;

    // State of the poke alert player and the media volume saved before it
    private static MediaPlayer pokePlayer = null;
    /**
     * Null means no saved volume; only the first poke of an overlapping run saves it, so the
     * restore returns to the level from before that first poke.
     */
    private static Integer savedPokeMediaVolume = null;

    /**
     * Strips known audio extensions from the name, so "custom_chat.mp3" becomes "custom_chat". It
     * then probes the files directory in the order .mp3, .m4a, .ogg, .wav, .aac and returns the
     * first match, or null. replace removes each occurrence anywhere in the name, not only a
     * trailing extension.
     */
    public static File findCustomAudioFile(Context ctx, String baseName) {
        if (ctx == null || baseName == null) return null;
        String cleanBaseName = baseName.replace(".mp3", "").replace(".ogg", "").replace(".m4a", "").replace(".wav", "").replace(".aac", "").trim();
        String[] supportedExtensions = {".mp3", ".m4a", ".ogg", ".wav", ".aac"};
        for (String ext : supportedExtensions) {
            File file = new File(ctx.getFilesDir(), cleanBaseName + ext);
            // A zero-length file is passed over and the search moves on to the next extension.
            if (file.exists() && file.length() > 0) {
                return file;
            }
        }
        return null;
    }

    /**
     * Uses the same name cleaning and extension list as findCustomAudioFile, but removes every
     * existing match, including empty files that the lookup would skip; the result of delete is
     * not checked.
     */
    public static void deleteAllCustomAudioFiles(Context ctx, String baseName) {
        if (ctx == null || baseName == null) return;
        String cleanBaseName = baseName.replace(".mp3", "").replace(".ogg", "").replace(".m4a", "").replace(".wav", "").replace(".aac", "").trim();
        String[] supportedExtensions = {".mp3", ".m4a", ".ogg", ".wav", ".aac"};
        for (String ext : supportedExtensions) {
            File file = new File(ctx.getFilesDir(), cleanBaseName + ext);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Each of these wrappers pairs a custom base name, whose "_uri" preference decides whether a
     * user file is tried, with a bundled raw resource name used as the fallback.
     */
    public static void playNewChatSound(Context ctx) {
        playSound(ctx, "custom_chat", "default_chat", false);
    }

    public static void playGroupChatSound(Context ctx) {
        playSound(ctx, "custom_group", "default_group", false);
    }

    public static void playPeerRequestSound(Context ctx) {
        playSound(ctx, "custom_peer_request", "default_peer_request", false);
    }

    public static void playGroupInviteSound(Context ctx) {
        playSound(ctx, "custom_group_invitation", "default_group_invitation", false);
    }

    /**
     * loop=true makes this ring until stopRingtoneSound, and it also switches to ringtone mode,
     * turns the speakerphone on and raises the ring stream to maximum volume while it plays.
     */
    public static void playVoiceCallSound(Context ctx) {
        playSound(ctx, "custom_voice", "default_voice", true);
    }

    public static void playVideoCallSound(Context ctx) {
        playSound(ctx, "custom_video", "default_video", true);
    }

    public static void playChatSentSound(Context ctx) {
        // No custom base name: always plays the bundled sent sound
        playSound(ctx, null, "default_sent", false);
    }

    /**
     * The synchronized lock only covers posting the task; the posted body runs later on the main
     * thread without holding the lock.
     */
    public static synchronized void playPokeSound(Context ctx) {
        if (ctx == null) return;
        
        android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            // Akuisisi WakeLock selama 5 detik untuk membangunkan layar saat poke diterima
            try {
                android.os.PowerManager pm = (android.os.PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    android.os.PowerManager.WakeLock wakeLock = pm.newWakeLock(
                            android.os.PowerManager.FULL_WAKE_LOCK | android.os.PowerManager.ACQUIRE_CAUSES_WAKEUP
                                    | android.os.PowerManager.ON_AFTER_RELEASE, 
                            "EvdeDex::PokeAlertWakeLock");
                    // The 5000 ms timeout makes the wake lock release itself, so no explicit
                    // release is needed.
                    wakeLock.acquire(5000);
                }
            } catch (Throwable ignore) {}

            // Getaran perangkat dengan 3 ketukan (450ms) untuk alert poke
            try {
                android.os.Vibrator vibrator = (android.os.Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null && vibrator.hasVibrator()) {
                    // Alternates off and on durations: 0 ms delay, then 450 on, 180 off, 450 on,
                    // 180 off, 450 on, for 1710 ms in total; the -1 repeat index plays it once.
                    long[] pokePattern = {0, 450, 180, 450, 180, 450};
                    // On API 26 and later, the waveform is sent with alarm usage attributes; older
                    // releases use the long[] overload.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        android.media.AudioAttributes vibrationAttributes = new android.media.AudioAttributes.Builder()
                                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(android.media.AudioAttributes.USAGE_ALARM)
                                .build();
                        vibrator.vibrate(
                                android.os.VibrationEffect.createWaveform(pokePattern, -1),
                                vibrationAttributes
                        );
                    } else {
                        vibrator.vibrate(pokePattern, -1);
                    }
                }
            } catch (Throwable vibErr) {
                Log.w(TAG, "Vibrator poke notice: " + vibErr.getMessage());
            }

            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                try {
                    // Simpan volume media saat ini agar bisa dikembalikan setelah poke selesai
                    if (savedPokeMediaVolume == null) {
                        // A second poke that arrives before the first restores its volume keeps
                        // the older saved value instead of saving the already raised 95% level.
                        savedPokeMediaVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                    }
                    
                    int maxMediaVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // Naikkan volume media perangkat menjadi 95%
                    int targetPokeVol = (int) Math.ceil(maxMediaVol * 0.95d);
                    if (targetPokeVol > maxMediaVol) targetPokeVol = maxMediaVol;
                    if (targetPokeVol < 0) targetPokeVol = 0;
                    
                    // Flags 0 change the volume without showing the system volume panel.
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, targetPokeVol, 0);
                } catch (Throwable volErr) {}
            }

            // Hentikan dan lepaskan pemutar poke sebelumnya yang masih tertinggal
            if (pokePlayer != null) {
                // The old player's listeners never fire after release, so its restore step is
                // skipped, but savedPokeMediaVolume still holds the earlier level for the new poke
                // to restore.
                try {
                    if (pokePlayer.isPlaying()) {
                        pokePlayer.stop();
                    }
                    pokePlayer.reset();
                    pokePlayer.release();
                } catch (Throwable ignore) {}
                pokePlayer = null;
            }

            // Resources are looked up by name at runtime; getIdentifier returns 0 when the name is
            // missing, which triggers the second lookup and, failing that, the no-sound path.
            int rawResId = ctx.getResources().getIdentifier("poke_cm", "raw", ctx.getPackageName());
            if (rawResId == 0) {
                rawResId = ctx.getResources().getIdentifier("poke", "raw", ctx.getPackageName());
            }

            // Mengembalikan volume media yang disimpan sebelum poke diputar
            final AudioManager finalAm = am;
            // Clamps the saved level to the range 0 to max before applying it, then clears the
            // saved value even when the AudioManager is null, so the next poke saves a fresh
            // level.
            final Runnable restoreVolumeAction = () -> {
                try {
                    if (finalAm != null && savedPokeMediaVolume != null) {
                        int restoreVol = savedPokeMediaVolume;
                        int maxVol = finalAm.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        if (restoreVol < 0) restoreVol = 0;
                        if (restoreVol > maxVol) restoreVol = maxVol;
                        finalAm.setStreamVolume(AudioManager.STREAM_MUSIC, restoreVol, 0);
                    }
                } catch (Throwable restoreErr) {}
                savedPokeMediaVolume = null;
            };

            if (rawResId != 0) {
                try {
                    pokePlayer = MediaPlayer.create(ctx, rawResId);
                    if (pokePlayer != null) {
                        pokePlayer.setVolume(1.0f, 1.0f);
                        
                        // Lacak jumlah putaran; suara poke diputar sebanyak 3 kali
                        final int[] playCount = {1};
                        pokePlayer.setOnCompletionListener(mp -> {
                            if (playCount[0] < 3) {
                                playCount[0]++;
                                try {
                                    // Rewinding the already prepared player replays it without
                                    // preparing again.
                                    mp.seekTo(0);
                                    mp.start();
                                } catch (Throwable seekErr) {
                                    restoreVolumeAction.run();
                                    try { mp.release(); } catch (Throwable ignore) {}
                                    pokePlayer = null;
                                }
                            } else {
                                // Sudah diputar 3x: kembalikan volume dan lepaskan pemutar
                                restoreVolumeAction.run();
                                try { mp.release(); } catch (Throwable ignore) {}
                                pokePlayer = null;
                            }
                        });
                        
                        // Returning true marks the error as handled, so the completion listener is
                        // not called afterwards.
                        pokePlayer.setOnErrorListener((mp, what, extra) -> {
                            // Pulihkan volume dan lepaskan pemutar saat terjadi error
                            restoreVolumeAction.run();
                            try { mp.release(); } catch (Throwable ignore) {}
                            pokePlayer = null;
                            return true;
                        });
                        pokePlayer.start();
                    } else {
                        // create returned null, so nothing will play and the volume is restored at
                        // once.
                        restoreVolumeAction.run();
                    }
                } catch (Throwable playErr) {
                    Log.e(TAG, "Gagal memutar poke: " + playErr.getMessage());
                    restoreVolumeAction.run();
                    if (pokePlayer != null) {
                        try { pokePlayer.release(); } catch (Throwable ignore) {}
                        pokePlayer = null;
                    }
                }
            } else {
                // No poke resource exists; the vibration and wake-up still happen, but the raised
                // media volume is restored at once.
                restoreVolumeAction.run();
            }
        });
    }

    /**
     * Bumping the generation first means that any looping task still queued sees a mismatch and
     * returns, and a task already playing sees it when it publishes its player and stops itself.
     * It then releases the player, stops the system ringtone and restores the saved audio state.
     * Calling it when nothing is active only bumps the counter.
     */
    public static synchronized void stopRingtoneSound() {
        ringtoneGeneration++;
        if (activeRingtonePlayer != null) {
            try {
                if (activeRingtonePlayer.isPlaying()) {
                    activeRingtonePlayer.stop();
                }
                activeRingtonePlayer.reset();
                activeRingtonePlayer.release();
            } catch (Throwable t) {}
            activeRingtonePlayer = null;
        }
        if (activeSystemRingtone != null) {
            try {
                if (activeSystemRingtone.isPlaying()) {
                    activeSystemRingtone.stop();
                }
            } catch (Throwable t) {}
            activeSystemRingtone = null;
        }
        if (ringAudioManager != null) {
            try {
                ringAudioManager.setMode(savedRingMode);
                ringAudioManager.setSpeakerphoneOn(savedRingSpeakerOn);
                ringAudioManager.setStreamVolume(AudioManager.STREAM_RING, savedRingVolume, 0);
            } catch (Throwable t) {}
            // Clearing the manager marks the saved values as used, so the next looping request
            // saves the state again.
            ringAudioManager = null;
        }
    }

    /**
     * Cancels the pending timer before the release, so a timer from an earlier sound cannot
     * release a later player. It is reached from completion, error, the timer, the catch block and
     * the start of each new one-shot; when nothing is active it does nothing.
     */
    private static synchronized void stopAndReleaseOneShotPlayer() {
        if (audioSafetyRunnable != null) {
            audioSafetyHandler.removeCallbacks(audioSafetyRunnable);
            audioSafetyRunnable = null;
        }
        if (oneShotPlayer != null) {
            try {
                if (oneShotPlayer.isPlaying()) {
                    oneShotPlayer.stop();
                }
                oneShotPlayer.reset();
                oneShotPlayer.release();
            } catch (Throwable t) {}
            oneShotPlayer = null;
        }
    }

    /**
     * Only the generation bump runs on the caller's thread. For example, a looping call takes
     * generation 5; if stopRingtoneSound runs before the posted task does, the counter becomes 6
     * and the task returns without playing. Of two looping requests given 5 and 6, only the second
     * plays.
     */
    public static synchronized void playSound(Context ctx, String customBaseName, String rawResourceName, boolean loop) {
        if (ctx == null) return;
        final int ringGen = loop ? ++ringtoneGeneration : 0;
        
        android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            try {
                if (loop) {
                    synchronized (SoundManager.class) {
                        // stopRingtoneSound increments the counter again, so it is set back to
                        // this task's value afterwards. For example, ringGen 6 becomes 7 inside
                        // stop and is then reset to 6, so the publish check below still matches.
                        if (ringGen != ringtoneGeneration) return;
                        stopRingtoneSound();
                        ringtoneGeneration = ringGen;
                    }
                } else {
                    // A one-shot request always cuts off the previous one-shot but leaves any
                    // ringing loop alone.
                    stopAndReleaseOneShotPlayer();
                }

                android.media.AudioManager am = (android.media.AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                if (am != null && loop) {
                    try {
                        // Ringtone mode, the speakerphone and the maximum ring volume are applied
                        // only for looping sounds. stopRingtoneSound sets them back.
                        if (ringAudioManager == null) {
                            savedRingMode = am.getMode();
                            savedRingSpeakerOn = am.isSpeakerphoneOn();
                            savedRingVolume = am.getStreamVolume(android.media.AudioManager.STREAM_RING);
                            ringAudioManager = am;
                        }
                        am.setMode(android.media.AudioManager.MODE_RINGTONE);
                        am.setSpeakerphoneOn(true);
                        // Ring stream set to maximum volume for looping ringtones
                        int maxRingVol = am.getStreamMaxVolume(android.media.AudioManager.STREAM_RING);
                        am.setStreamVolume(android.media.AudioManager.STREAM_RING, maxRingVol, 0);
                    } catch (Throwable amErr) {}
                }

                MediaPlayer mp = null;
                boolean playedSuccess = false;

                // stripped is empty when there is no custom name, as in playChatSentSound, which
                // forces uri to "DEFAULT" and skips the custom branch.
                String stripped = (customBaseName != null) ? customBaseName.replace(".mp3", "").replace(".ogg", "").replace(".m4a", "").replace(".wav", "").replace(".aac", "").trim() : "";
                SharedPreferences prefs = ctx.getSharedPreferences("SoundPrefs", Context.MODE_PRIVATE);
                String uriKey = !stripped.isEmpty() ? stripped + "_uri" : "";
                // A sound with no stored preference reads as "DEFAULT" and goes straight to the
                // bundled resource.
                String uri = !uriKey.isEmpty() ? prefs.getString(uriKey, "DEFAULT") : "DEFAULT";

                // 1. CUSTOM AUDIO PLAYBACK BRANCH (MEMUTAR AUDIO KUSTOM JIKA STATUSNYA 'CUSTOM')
                if ("CUSTOM".equals(uri) && !stripped.isEmpty()) {
                    File customFile = findCustomAudioFile(ctx, stripped);
                    if (customFile != null && customFile.exists() && customFile.length() > 0) {
                        try {
                            mp = new MediaPlayer();
                            android.media.AudioAttributes attrs = new android.media.AudioAttributes.Builder()
                                    .setUsage(loop ? android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE : android.media.AudioAttributes.USAGE_NOTIFICATION)
                                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .build();
                            mp.setAudioAttributes(attrs);
                            // Closing the stream right after setDataSource is allowed, because
                            // MediaPlayer does not need the caller's descriptor once that call
                            // returns.
                            try (FileInputStream fis = new FileInputStream(customFile)) {
                                mp.setDataSource(fis.getFD());
                            }
                            // Volume pemutar penuh, sama dengan aset bawaan
                            mp.setVolume(1.0f, 1.0f);
                            mp.setLooping(loop);
                            // prepare is synchronous, so decoding setup for the custom file runs
                            // on the main thread before start.
                            mp.prepare();
                            mp.start();
                            playedSuccess = true;
                        } catch (Throwable customErr) {
                            // On failure, playedSuccess stays false, so control drops into the
                            // bundled resource branch below.
                            Log.w(TAG, "Custom audio file playback fallback: " + customErr.getMessage());
                            if (mp != null) {
                                try { mp.release(); } catch (Throwable ignore){}
                                mp = null;
                            }
                        }
                    }
                }

                // 2. DEFAULT RAW RESOURCE PLAYBACK BRANCH (DEFAULT ATAU CADANGAN KEGAGALAN FILE KUSTOM)
                if (!playedSuccess && rawResourceName != null && !rawResourceName.isEmpty()) {
                    // If the exact name is missing, "default_" is removed and the lookup retried,
                    // so "default_chat" falls back to a resource named "chat".
                    int resId = ctx.getResources().getIdentifier(rawResourceName, "raw", ctx.getPackageName());
                    if (resId == 0) {
                        String cleaned = rawResourceName.replace("default_", "");
                        resId = ctx.getResources().getIdentifier(cleaned, "raw", ctx.getPackageName());
                    }
                    if (resId != 0) {
                        try {
                            // create returns an already prepared player, so only looping, volume
                            // and start are applied here.
                            mp = MediaPlayer.create(ctx, resId);
                            if (mp != null) {
                                mp.setLooping(loop);
                                mp.setVolume(1.0f, 1.0f);
                                mp.start();
                                playedSuccess = true;
                            }
                        } catch (Throwable rawErr) {
                            if (mp != null) { try { mp.release(); } catch (Throwable ignore){} }
                            mp = null;
                        }

                        // Fallback jika MediaPlayer.create gagal
                        if (!playedSuccess) {
                            // The second attempt builds the player by hand from the resource's
                            // file descriptor, offset and length, with the same usage attributes
                            // as the custom branch.
                            try {
                                mp = new MediaPlayer();
                                android.media.AudioAttributes attrs = new android.media.AudioAttributes.Builder()
                                        .setUsage(loop ? android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE : android.media.AudioAttributes.USAGE_NOTIFICATION)
                                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .build();
                                mp.setAudioAttributes(attrs);
                                android.content.res.AssetFileDescriptor afd = ctx.getResources().openRawResourceFd(resId);
                                if (afd != null) {
                                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                                    afd.close();
                                    mp.setVolume(1.0f, 1.0f);
                                    mp.setLooping(loop);
                                    mp.prepare();
                                    mp.start();
                                    playedSuccess = true;
                                }
                            } catch (Throwable fallbackErr) {
                                if (mp != null) { try { mp.release(); } catch (Throwable ignore){} }
                                mp = null;
                            }
                        }
                    }
                }

                // The player is kept only after a successful start; otherwise mp is already null
                // or released.
                if (mp != null && playedSuccess) {
                    if (loop) {
                        synchronized (SoundManager.class) {
                            // The player is published before the check, so a stopRingtoneSound
                            // that ran while this task was playing (ringGen 6, counter now 7)
                            // finds it and releases it here.
                            activeRingtonePlayer = mp;
                            if (ringGen != ringtoneGeneration) stopRingtoneSound();
                        }
                    } else {
                        oneShotPlayer = mp;
                        // Completion, error and the timer all route to the same release, and each
                        // of them cancels the pending timer.
                        oneShotPlayer.setOnCompletionListener(mplayer -> {
                            stopAndReleaseOneShotPlayer();
                        });
                        oneShotPlayer.setOnErrorListener((mplayer, what, extra) -> {
                            stopAndReleaseOneShotPlayer();
                            return true;
                        });
                        
                        // Safety timeout: release the one-shot player after 5 seconds
                        audioSafetyRunnable = () -> {
                            stopAndReleaseOneShotPlayer();
                        };
                        // Any one-shot sound longer than 5000 ms is cut off by this release.
                        audioSafetyHandler.postDelayed(audioSafetyRunnable, 5000);
                    }
                }
            } catch (Throwable e) {
                Log.e(TAG, "Audio playback general error: " + e.getMessage());
                // A failed looping request leaves its mode, speakerphone and ring volume changes
                // in place until stopRingtoneSound is called.
                if (!loop) {
                    stopAndReleaseOneShotPlayer();
                }
            }
        });
    }
}
