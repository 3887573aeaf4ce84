/*
 * Owns one shared WebRTC media stack for the process: an EGL context, a PeerConnectionFactory, a
 * local audio track and, once any caller asks for video, a camera-backed video track. Callers take
 * it through getInstance, which counts references, and give it back through release; the last
 * release disposes every resource and clears the static instance so the next getInstance builds a
 * fresh one. A single video source is fed by either the camera capturer or a screen capturer:
 * startScreenShare stops the camera and attaches a screen capturer to that source, and
 * stopScreenShare tears it down and restarts the camera. Renderer setup is posted to the main
 * looper and re-locks the instance there, and every public instance method is synchronized on the
 * instance.
 */
package com.evdedex;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

public class WebRtcMediaProvider {

    private static final String TAG = "WebRtcMediaProvider";

    // Singleton со счётчиком ссылок: освобождается, когда счётчик доходит до нуля
    private static WebRtcMediaProvider instance;
    /**
     * Number of getInstance calls not yet balanced by release; release clamps it at zero, so extra
     * release calls cannot drive it negative.
     */
    private static int refCount = 0;

    private final Context context;

    
    private EglBase eglBase;
    private PeerConnectionFactory peerConnectionFactory;
    
    private AudioSource audioSource;
    private AudioTrack localAudioTrack;
    private VideoSource videoSource;
    private VideoTrack localVideoTrack;
    
    /**
     * Becomes true only after the screen capturer's startCapture returns, and stopScreenShare
     * clears it; switchCamera and the renderer mirror setting read it.
     */
    private volatile boolean isScreenSharing = false;
    
    private VideoCapturer cameraCapturer;
    private SurfaceTextureHelper cameraSurfaceTextureHelper;
    
    private ScreenCapturerAndroid screenCapturer;
    private SurfaceTextureHelper screenSurfaceTextureHelper;
    private SurfaceViewRenderer localRenderer;
    /**
     * True once localRenderer.init has run or thrown; it is reset when a different renderer is
     * set, so the new one gets its own init, and createVideoTracks attaches its sink only while
     * this is true.
     */
    private boolean isLocalRendererInit = false;
    private boolean isVideoActive = false;
    
    /**
     * After construction this flag is only ever raised, by getInstance or startScreenShare, so one
     * video request keeps video on for every holder.
     */
    private boolean needVideo;
    /**
     * Set only by dispose; getInstance and getExistingInstance treat a disposed instance as
     * absent, and createVideoTracks, startScreenShare and the posted renderer work check it before
     * touching resources.
     */
    private boolean isDisposed = false;

    private WebRtcMediaProvider(Context context, boolean needVideo) {
        // The application context is kept because this object outlives any single screen that
        // requests it.
        this.context = context.getApplicationContext();
        this.needVideo = needVideo;
        init(); // ← Вызываем напрямую
    }

    /**
     * Example: caller A asks without video, giving refCount 1 and no video track; caller B then
     * asks with video, the flag is raised, refCount becomes 2 and createVideoTracks builds the
     * camera track. If no camera capturer could be created, localVideoTrack stays null, so every
     * later video request tries again.
     */
    public static synchronized WebRtcMediaProvider getInstance(Context context, boolean needVideo) {
        if (instance == null || instance.isDisposed) {
            instance = new WebRtcMediaProvider(context, needVideo); // ← Конструктор вызывает init()
        } else if (needVideo) {
            // Конфиг: "Если кто-то запросил видео, включаем его для всех"
            instance.needVideo = true;
        }
        
        refCount++;
        
        // Вне зависимости от того, первый это вызов или нет, 
        // Если видео нужно, но оно слетело — поднимаем сразу
        if (needVideo && instance.localVideoTrack == null) {
            instance.createVideoTracks();
        }
        
        return instance;
    }

    /**
     * Освободить ссылку, полученную через getInstance; при нуле ссылок ресурсы освобождаются.
     * Декрементирует счётчик ссылок!
     */
    public static synchronized void release() {
        // An instance obtained through getExistingInstance must not be released here, because it
        // was never counted and would drop another holder's reference.
        refCount = Math.max(0, refCount - 1);
        if (refCount == 0 && instance != null) {
            instance.dispose();
            instance = null; // ← Обязательно обнуляем для следующего getInstance()
        }
    }

    /**
     * Получить singleton без инкремента.
     * НЕ инкрементирует счётчик ссылок!
     */
    public static synchronized WebRtcMediaProvider getExistingInstance() {
        return (instance != null && !instance.isDisposed) ? instance : null;
    }

    public synchronized EglBase getEglBase() {
        return eglBase;
    }

    public synchronized PeerConnectionFactory getPeerConnectionFactory() {
        return peerConnectionFactory;
    }

    public synchronized AudioTrack getLocalAudioTrack() {
        return localAudioTrack;
    }

    public synchronized VideoTrack getLocalVideoTrack() {
        return localVideoTrack;
    }

    public synchronized boolean isVideoActive() {
        return isVideoActive;
    }

    /**
     * The old renderer is detached at once under the lock, while init, mirroring and sink wiring
     * run on the main thread. The posted block reads the localRenderer field when it runs, not the
     * argument, so two quick calls both act on the latest renderer, and it rechecks isDisposed
     * because dispose may run before the post does.
     */
    public synchronized void setLocalRenderer(SurfaceViewRenderer renderer) {
        if (renderer != localRenderer) {
            try {
                if (localRenderer != null && localVideoTrack != null) localVideoTrack.removeSink(localRenderer);
            } catch (Throwable ignored) {}
            isLocalRendererInit = false;
        }
        localRenderer = renderer;
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                if (isDisposed || eglBase == null) return;

                // 1) Безопасно инициализируем renderer (если ещё не инициализирован)
                try {
                    if (localRenderer != null && !isLocalRendererInit) {
                        localRenderer.init(eglBase.getEglBaseContext(), null);
                        isLocalRendererInit = true;
                    }
                } catch (Throwable t) {
                    // init может бросить, если уже был init — считаем инициализированным
                    isLocalRendererInit = true;
                    Log.w(TAG, "Local renderer init notice: " + t.getMessage());
                }

                // 2) Настройки сцены
                try {
                    if (localRenderer != null) {
                        // В экранном режиме зеркалирование выключено
                        localRenderer.setMirror(!isScreenSharing);
                        // Только API 23+
                        localRenderer.setEnableHardwareScaler(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
                    }
                } catch (Throwable ignored) {
                }

                // 3) Привязка трека к рендереру
                try {
                    if (localRenderer != null && localVideoTrack != null) {
                        localVideoTrack.setEnabled(true); // гарантируем активность
                        // Removing before adding means repeated calls for the same renderer leave
                        // exactly one sink on the track.
                        localVideoTrack.removeSink(localRenderer); // убираем старый (если был)
                        localVideoTrack.addSink(localRenderer); // добавляем актуальный
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "setLocalRenderer sink notice: " + t.getMessage());
                }
            }
        });
    }

    /**
     * Does nothing until a video track exists; the flag is not remembered for a track created
     * later, which createVideoTracks enables.
     */
    public synchronized void setVideoEnabled(boolean enabled) {
        if (localVideoTrack != null) {
            localVideoTrack.setEnabled(enabled);
        }
    }

    public synchronized void setAudioEnabled(boolean enabled) {
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(enabled);
        }
    }

    /**
     * Ignored while sharing the screen; only capturers that implement CameraVideoCapturer can
     * switch, and the null handler means no completion callback is delivered.
     */
    public synchronized void switchCamera() {
        if (isScreenSharing) return;
        if (cameraCapturer instanceof CameraVideoCapturer) {
            ((CameraVideoCapturer) cameraCapturer).switchCamera(null);
        }
    }

    // ——— ЭКРАНОВАЯ ТРАНСЛЯЦИЯ ———
    /**
     * Запускает демонстрацию экрана вместо камеры.
     * Размер кадра ограничен 720x1280 @ 30fps; по умолчанию 480x854 @ 20fps.
     */
    public synchronized void startScreenShare(Intent mediaProjectionPermissionResultData, int width, int height, int fps) {
        // Returns silently when disposed, already sharing, or given no permission result.
        if (isDisposed || isScreenSharing || mediaProjectionPermissionResultData == null) return;
        
        // Ленивое поднятие видео, если его еще не было
        if (videoSource == null) {
            needVideo = true;
            createVideoTracks();
            // createVideoTracks builds the video source only after a camera capturer exists, so on
            // a device with no usable camera the screen share cannot start either.
            if (videoSource == null) return;
        }

        try {
            // Поднимаем Foreground-сервис для MediaProjection
            SyncService.startMediaProjectionForeground(context);

            if (cameraCapturer != null) {
                // The camera is stopped first so that only one capturer feeds the shared video
                // source.
                try { cameraCapturer.stopCapture(); } catch (Throwable ignored) {}
            }
            
            screenCapturer = new ScreenCapturerAndroid(mediaProjectionPermissionResultData, new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    // Система отозвала MediaProjection – реагируем корректно
                    Log.d(TAG, "MediaProjection stopped by system.");
                    // When the projection ends from outside, this path releases the screen
                    // capturer and brings the camera back.
                    stopScreenShare();
                }
            });

            if (screenSurfaceTextureHelper == null && eglBase != null) {
                screenSurfaceTextureHelper = SurfaceTextureHelper.create("ScreenCaptureThread", eglBase.getEglBaseContext());
            }

            // If no texture helper could be made, capture is not started and the sharing flag
            // stays false.
            if (screenSurfaceTextureHelper != null && videoSource != null) {
                screenCapturer.initialize(screenSurfaceTextureHelper, context, videoSource.getCapturerObserver());
                
                // Безопасные параметры для экрана вертикального смартфона
                int actualWidth = width > 0 ? Math.min(width, 720) : 480;
                int actualHeight = height > 0 ? Math.min(height, 1280) : 854;
                int actualFps = fps > 0 ? Math.min(fps, 30) : 20;
                
                // Each value is clamped on its own, with defaults when it is zero or negative: a
                // request of 1080x2400 at 60 fps becomes 720x1280 at 30, and 600x2400 at 0 fps
                // becomes 600x1280 at 20, so the aspect ratio can change.
                screenCapturer.startCapture(actualWidth, actualHeight, actualFps);
                // Set only after startCapture returns, so a throw leaves it false; the catch below
                // still cleans up because screenCapturer is already non-null.
                isScreenSharing = true;
                videoSource.setIsScreencast(true);
                
                // Отражение локального превью для демонстрации экрана выключаем
                if (localRenderer != null) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try { localRenderer.setMirror(false); } catch (Throwable ignored) {}
                    });
                }
                Log.d(TAG, "Screen sharing started (" + actualWidth + "x" + actualHeight + " @" + actualFps + "fps)");
            }
        } catch (Throwable t) {
            Log.e(TAG, "Failed to start screen share", t);
            // Cleanup reuses stopScreenShare, which also tries to restart the camera.
            stopScreenShare();
        }
    }

    /**
     * Останавливает демонстрацию экрана и безопасно возвращает камеру.
     */
    public synchronized void stopScreenShare() {
        // A call with nothing to stop returns before touching the foreground service; the flag is
        // cleared first so the restored camera path and switchCamera see the non-sharing state.
        if (!isScreenSharing && screenCapturer == null) return;
        isScreenSharing = false;
        try {
            if (screenCapturer != null) {
                try { screenCapturer.stopCapture(); } catch (Throwable ignored) {}
                try { screenCapturer.dispose(); } catch (Throwable ignored) {}
                screenCapturer = null;
            }
            if (screenSurfaceTextureHelper != null) {
                try { screenSurfaceTextureHelper.dispose(); } catch (Throwable ignored) {}
                screenSurfaceTextureHelper = null;
            }
            
            // Опускаем Foreground-сервис ОС
            SyncService.stopMediaProjectionForeground(context);
            
            // Безопасно возвращаем Камеру
            if (!isDisposed && cameraCapturer != null && cameraSurfaceTextureHelper != null && videoSource != null) {
                videoSource.setIsScreencast(false);
                cameraCapturer.initialize(cameraSurfaceTextureHelper, context, videoSource.getCapturerObserver());
                
                try {
                    // Same profiles as the API 23+ list in createVideoTracks: 640x480 at 25 fps,
                    // then 320x240 at 20 if that throws.
                    cameraCapturer.startCapture(640, 480, 25);
                } catch (Throwable startEx) {
                    try { cameraCapturer.startCapture(320, 240, 20); } catch (Throwable ignored) {}
                }
                
                if (localRenderer != null) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try { localRenderer.setMirror(true); } catch (Throwable ignored) {}
                    });
                }
            }
            Log.d(TAG, "Screen sharing safely stopped and restored.");
        } catch (Throwable t) {
            Log.e(TAG, "Error stopping screen share", t);
        }
    }

    public synchronized boolean isScreenSharing() {
        return isScreenSharing;
    }

    /**
     * The EGL context comes first because the encoder and decoder factories and later texture
     * helpers share it, and the global PeerConnectionFactory initialization must run before the
     * builder creates a factory.
     */
    private synchronized void init() {
        if (eglBase == null) eglBase = EglBase.create();

        PeerConnectionFactory.InitializationOptions initOptions = PeerConnectionFactory.InitializationOptions.builder(context)
                .setEnableInternalTracer(false).createInitializationOptions();
        PeerConnectionFactory.initialize(initOptions);

        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        options.disableNetworkMonitor = false;

        boolean useHardwareAec = false;
        boolean useHardwareNs = false;
        // Built-in echo cancellation and noise suppression are only queried on API 23 and above
        // and stay off below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            useHardwareAec = JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported();
            useHardwareNs = JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported();
        }

        AudioDeviceModule adm = JavaAudioDeviceModule.builder(context)
                .setUseHardwareAcousticEchoCanceler(useHardwareAec)
                .setUseHardwareNoiseSuppressor(useHardwareNs)
                .createAudioDeviceModule();

        VideoEncoderFactory encoderFactory;
        VideoDecoderFactory decoderFactory;

        // Below API 23 the encoder factory enables Intel VP8 but not H.264 high profile, and
        // decoding is software-only; from API 23 both flags are on and hardware decoding shares
        // the EGL context.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            encoderFactory = new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, false);
            decoderFactory = new SoftwareVideoDecoderFactory();
        } else {
            encoderFactory = new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true);
            decoderFactory = new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());
        }

        peerConnectionFactory = PeerConnectionFactory.builder()
                .setOptions(options)
                .setAudioDeviceModule(adm)
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory();
        // The builder has been given the audio module, so this local handle is released once the
        // factory is created.
        adm.release();
                
        createAudioTrack();
        if (needVideo) {
            createVideoTracks();
        }
    }

    /**
     * Called only from init; the legacy constraints ask for echo cancellation, gain control,
     * high-pass filtering and noise suppression, and the track starts enabled.
     */
    private synchronized void createAudioTrack() {
        MediaConstraints audioConstraints = new MediaConstraints();
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));

        audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
        localAudioTrack = peerConnectionFactory.createAudioTrack("ARDAMSa0", audioSource);
        localAudioTrack.setEnabled(true);
    }

    /**
     * If no camera capturer can be created, every field stays null so a later call can retry.
     * Capture profiles are tried in order and the first startCapture that does not throw wins: on
     * API 21 that is 240x180 at 15, then 160x120 at 12, then at 10. The track is created even if
     * every profile fails, with isVideoActive left false.
     */
    private synchronized void createVideoTracks() {
        if (!needVideo || localVideoTrack != null || isDisposed) return;
        cameraCapturer = createCameraCapturer();
        if (cameraCapturer == null) return;

        cameraSurfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());
        videoSource = peerConnectionFactory.createVideoSource(cameraCapturer.isScreencast());
        cameraCapturer.initialize(cameraSurfaceTextureHelper, context, videoSource.getCapturerObserver());

        int[][] profiles;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            profiles = new int[][]{
                {240, 180, 15},
                {160, 120, 12},   // Минимум для камеры
                {160, 120, 10}    // Последний резерв
            };
        } else {
            profiles = new int[][]{
                {640, 480, 25},
                {320, 240, 20}
            };
        }
        
        isVideoActive = false;
        for (int[] p : profiles) {
            try {
                cameraCapturer.startCapture(p[0], p[1], p[2]);
                isVideoActive = true;
                break;
            } catch (Throwable ignored) {}
        }

        localVideoTrack = peerConnectionFactory.createVideoTrack("ARDAMSv0", videoSource);
        localVideoTrack.setEnabled(true);

        // The sink is attached here only when the posted work in setLocalRenderer has already
        // initialized the renderer; otherwise that posted work attaches it later.
        if (localRenderer != null && isLocalRendererInit) {
            localVideoTrack.addSink(localRenderer);
        }
    }

    /**
     * Uses Camera2 on API 23+ when supported and otherwise Camera1 capturing to textures, falling
     * back to Camera1 if the check throws. Front cameras are tried first, then the others; a
     * device whose capturer throws or is null is skipped, and null is returned when none works.
     */
    private VideoCapturer createCameraCapturer() {
        CameraEnumerator enumerator;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Camera2Enumerator.isSupported(context)) {
                enumerator = new Camera2Enumerator(context);
            } else {
                enumerator = new Camera1Enumerator(true);
            }
        } catch (Exception e) {
            enumerator = new Camera1Enumerator(true);
        }

        String[] deviceNames = enumerator.getDeviceNames();

        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                try {
                    VideoCapturer capturer = enumerator.createCapturer(deviceName, null);
                    if (capturer != null) return capturer;
                } catch (Exception ignored) {}
            }
        }

        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                try {
                    VideoCapturer capturer = enumerator.createCapturer(deviceName, null);
                    if (capturer != null) return capturer;
                } catch (Exception ignored) {}
            }
        }
        return null;
    }

    /**
     * Frees in dependency order: screen capture and its service, camera, renderer sink, each track
     * before its source, the factory after everything it created, and the EGL context last since
     * helpers and codecs used it. A second call returns at once; refCount and the static instance
     * are left alone, and getInstance treats the disposed object as absent.
     */
    public synchronized void dispose() {
        if (isDisposed) return;
        isDisposed = true;
        isVideoActive = false;

        try {
            if (screenCapturer != null) {
                try { screenCapturer.stopCapture(); } catch (Throwable ignored) {}
                try { screenCapturer.dispose(); } catch (Throwable ignored) {}
                screenCapturer = null;
            }
            if (screenSurfaceTextureHelper != null) {
                try { screenSurfaceTextureHelper.dispose(); } catch (Throwable ignored) {}
                screenSurfaceTextureHelper = null;
            }
            // The foreground service stop is sent even when no screen share was running.
            SyncService.stopMediaProjectionForeground(context);
        } catch (Throwable ignored) {}

        if (cameraCapturer != null) {
            try { cameraCapturer.stopCapture(); } catch (Throwable ignored) {}
            try { cameraCapturer.dispose(); } catch (Throwable ignored) {}
            cameraCapturer = null;
        }
        
        if (cameraSurfaceTextureHelper != null) {
            try { cameraSurfaceTextureHelper.dispose(); } catch (Throwable ignored) {}
            cameraSurfaceTextureHelper = null;
        }
        
        if (localRenderer != null) {
            try { if (localVideoTrack != null) localVideoTrack.removeSink(localRenderer); } catch (Throwable ignored) {}
            localRenderer = null;
            isLocalRendererInit = false;
        }
        
        if (localAudioTrack != null) {
            try { localAudioTrack.dispose(); } catch (Throwable ignored) {}
            localAudioTrack = null;
        }
        if (audioSource != null) {
            try { audioSource.dispose(); } catch (Throwable ignored) {}
            audioSource = null;
        }
        if (localVideoTrack != null) {
            try { localVideoTrack.dispose(); } catch (Throwable ignored) {}
            localVideoTrack = null;
        }
        if (videoSource != null) {
            try { videoSource.dispose(); } catch (Throwable ignored) {}
            videoSource = null;
        }
        
        if (peerConnectionFactory != null) {
            try { peerConnectionFactory.dispose(); } catch (Throwable ignored) {}
            peerConnectionFactory = null;
        }
        
        if (eglBase != null) {
            try { eglBase.release(); } catch (Throwable ignored) {}
            eglBase = null;
        }
    }
}
