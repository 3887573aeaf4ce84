package com.evdedex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Video re-encoding for statuses, chat and the video editor. Frames go from MediaExtractor through
 * the decoder into a SurfaceTexture, are drawn with GLES2 (rotation, letterbox, colour matrix, crop
 * mask, overlay bitmap and GIF stickers) onto the EGL surface of an H.264 encoder, and are written
 * by MediaMuxer. Audio is copied, or rendered through AudioDspEngine when effects or a speed change
 * apply, and muxed in a second pass. The payload thumbnails are made here too.
 */
public class StatusVideoEngine {

    private static final String TAG = "StatusVideoEngine";
    private static final long TIMEOUT_US = 10000;
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    private static final RectF FULL_FRAME = new RectF(0f, 0f, 1f, 1f);

    /** An animated GIF sticker drawn at boundsPx (output pixels), rotated about its centre. */
    public static class GifOverlayItem {
        final File gifFile;
        final RectF boundsPx;
        final float rotationDeg;
        final long startOffsetMs;

        public GifOverlayItem(File gifFile, RectF boundsPx, float rotationDeg, long startOffsetMs) {
            this.gifFile = gifFile;
            this.boundsPx = boundsPx;
            this.rotationDeg = rotationDeg;
            this.startOffsetMs = startOffsetMs;
        }
    }

    /** A JPEG of at most 160 px and about 4 KB from a frame near the start; "" on failure. */
    public static String generateVideoChatThumbnail4k(Context ctx, File video, File thumbOut) {
        long durMs = CameraRecorder.dapatkanDurasiVideoMs(video);
        Bitmap frame = grabFrame(video, durMs > 2000 ? 1000 : 0);
        return encodeThumbnail(frame, 160, 4096, thumbOut);
    }

    /** A JPEG of at most 360 px and about 16 KB from the frame at atMs, with the overlay drawn on. */
    public static String generateEarlyMuseThumbnail16k(File video, long atMs, Bitmap overlay, File thumbOut) {
        Bitmap frame = grabFrame(video, Math.max(0, atMs));
        if (frame != null && overlay != null && !overlay.isRecycled()) {
            Bitmap mutable = frame.copy(Bitmap.Config.ARGB_8888, true);
            frame.recycle();
            frame = mutable;
            if (frame != null) {
                new Canvas(frame).drawBitmap(overlay, null, new Rect(0, 0, frame.getWidth(), frame.getHeight()),
                        new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            }
        }
        return encodeThumbnail(frame, 360, 16384, thumbOut);
    }

    /** Rounds to the nearest multiple of 16, at least 16, as H.264 encoders expect. */
    public static int make16Aligned(int value) {
        return Math.max(16, ((value + 8) / 16) * 16);
    }

    /**
     * The source's own video bitrate (file size over its duration, less 128 kbps for audio),
     * capped at capBps and never below 250 kbps.
     */
    public static int calculateSmartTargetBitrate(File source, double durationSec, int capBps) {
        long bytes = source != null && source.exists() ? source.length() : 0L;
        long srcDurMs = CameraRecorder.dapatkanDurasiVideoMs(source);
        double seconds = srcDurMs > 0 ? srcDurMs / 1000.0 : Math.max(0.5, durationSec);
        long sourceVideoBps = bytes > 0 ? (long) (bytes * 8L / seconds) - 128000L : capBps;
        return (int) Math.min(capBps, Math.max(250000L, sourceVideoBps));
    }

    /**
     * Copies the video samples of startMs..endMs (from the preceding key frame) with their times
     * divided by speed. Unless muted, the audio is re-rendered at the same speed and muxed in.
     */
    public static boolean copyVideoWithSpeed(File in, long startMs, long endMs, boolean mute, float speed, File out) {
        if (in == null || !in.exists() || out == null) return false;
        float sp = clampSpeed(speed);
        long end = endMs > startMs ? endMs : Long.MAX_VALUE;
        File audio = null;
        try {
            if (!mute && trackMime(in, "audio/") != null) {
                audio = tempFile("speed_audio_", ".m4a");
                if (!processAudioTrackWithDSP(in, startMs, end, 1f, 0, 0f, null, sp, audio)) audio = null;
            }
            return remux(in, startMs, end, sp, audio, 0L, Long.MAX_VALUE, out);
        } finally {
            deleteQuietly(audio);
        }
    }

    public static boolean transcodeVideoWithEglSurface(File in, long startMs, long endMs, boolean mute, double durationSec,
                                                       int width, int height, int bitrate, boolean isVideoChat, Bitmap overlay, File out) {
        return transcodeVideoWithEglSurface(in, startMs, endMs, mute, durationSec, width, height, bitrate, isVideoChat, overlay, null, 0, out);
    }

    public static boolean transcodeVideoWithEglSurface(File in, long startMs, long endMs, boolean mute, double durationSec,
                                                       int width, int height, int bitrate, boolean isVideoChat, Bitmap overlay,
                                                       List<GifOverlayItem> gifs, int filterId, File out) {
        return transcodeVideoWithEglSurfaceFullDSP(in, startMs, endMs, mute, durationSec, width, height, bitrate, isVideoChat,
                overlay, gifs, filterId, 1.0f, FULL_FRAME, 1.0f, 0, 0f, null, 0f, 1f, out);
    }

    /**
     * The full render: the video of startMs..endMs is re-encoded at width x height with the filter,
     * brightness and contrast, the crop mask (normalised to the output frame, black outside), the
     * overlay and GIFs, at the given speed. Unless muted, the audio gets volume, echo, EQ and the
     * same speed. An end not after the start means startMs plus durationSec. Video chat clips stop
     * after 30 s. With nothing placed in the frame, a box of the wrong orientation is turned.
     */
    public static boolean transcodeVideoWithEglSurfaceFullDSP(File in, long startMs, long endMs, boolean mute, double durationSec,
                                                              int width, int height, int bitrate, boolean isVideoChat, Bitmap overlay,
                                                              List<GifOverlayItem> gifs, int filterId, float speed, RectF normCrop,
                                                              float volume, int echoDelayMs, float echoDecay, int[] eqGains5,
                                                              float brightness, float contrast, File out) {
        if (in == null || !in.exists() || out == null) return false;
        long end = endMs > startMs ? endMs : startMs + (long) (Math.max(0.5, durationSec) * 1000);
        if (isVideoChat) end = Math.min(end, startMs + 30000L);
        float sp = clampSpeed(speed);
        RectF crop = normCrop != null ? normCrop : FULL_FRAME;
        int outW = width, outH = height;
        if (overlay == null && (gifs == null || gifs.isEmpty()) && FULL_FRAME.equals(crop)) {
            // Nothing is positioned in the frame, so the box turns to the source's orientation.
            int[] src = displaySize(in, Integer.MAX_VALUE);
            if (src[0] != src[1] && (src[0] > src[1]) != (outW > outH)) {
                outW = height;
                outH = width;
            }
        }
        File videoOnly = tempFile("vtrack_", ".mp4");
        File processedAudio = null;
        try {
            ColorMatrix matrix = ImageFilterEngine.createMasterColorMatrix(filterId, brightness, contrast, 0f, 1f);
            if (!transcodeVideoTrack(in, startMs, end, sp, make16Aligned(outW), make16Aligned(outH), bitrate,
                    overlay, gifs, matrix, crop, videoOnly)) {
                return false;
            }
            File audioSrc = null;
            long audioStart = 0L, audioEnd = Long.MAX_VALUE;
            String audioMime = mute ? null : trackMime(in, "audio/");
            if (audioMime != null) {
                boolean neutral = Math.abs(volume - 1f) < 0.01f && echoDelayMs <= 0 && isFlat(eqGains5) && Math.abs(sp - 1f) < 0.01f;
                if (neutral && MediaFormat.MIMETYPE_AUDIO_AAC.equals(audioMime)) {
                    audioSrc = in;
                    audioStart = startMs;
                    audioEnd = end;
                } else {
                    processedAudio = tempFile("atrack_", ".m4a");
                    if (processAudioTrackWithDSP(in, startMs, end, volume, echoDelayMs, echoDecay, eqGains5, sp, processedAudio)) {
                        audioSrc = processedAudio;
                    }
                }
            }
            return remux(videoOnly, 0L, Long.MAX_VALUE, 1f, audioSrc, audioStart, audioEnd, out);
        } finally {
            deleteQuietly(videoOnly);
            deleteQuietly(processedAudio);
        }
    }

    /** Renders startMs..endMs of the first audio track through AudioDspEngine's effect core to AAC. */
    public static boolean processAudioTrackWithDSP(File in, long startMs, long endMs, float volume, int echoDelayMs,
                                                   float echoDecay, int[] eqGains5, float speed, File out) {
        if (in == null || !in.exists() || out == null) return false;
        AudioDspEngine.AudioEditParams params = new AudioDspEngine.AudioEditParams();
        params.amplifyGain = volume;
        params.echoDelayMs = echoDelayMs;
        params.echoDecay = echoDecay;
        if (eqGains5 != null && eqGains5.length >= 5) {
            params.eqBand1_60Hz = eqGains5[0];
            params.eqBand2_250Hz = eqGains5[1];
            params.eqBand3_1kHz = eqGains5[2];
            params.eqBand4_4kHz = eqGains5[3];
            params.eqBand5_12kHz = eqGains5[4];
        }
        params.startMs = startMs;
        params.endMs = endMs;
        return AudioDspEngine.render(in, out, params, clampSpeed(speed), null, null,
                new File(System.getProperty("java.io.tmpdir")), "dsp_track_", 128000);
    }

    /** The video track of one file and the audio track of another, cut to the video's length. */
    public static boolean muxProcessedAudioIntoVideo(File video, File audio, File out) {
        if (video == null || !video.exists() || audio == null || !audio.exists() || out == null) return false;
        return remux(video, 0L, Long.MAX_VALUE, 1f, audio, 0L, Long.MAX_VALUE, out);
    }

    /**
     * Flattens a status into one video: the video layer (vStart..vEnd) with the audio layer
     * (aStart..aEnd) as its sound. The video is re-rendered only when an overlay bitmap is given,
     * and the GIFs and the filter are drawn in that render; without an overlay its samples are
     * copied as they are.
     */
    public static boolean renderSingleLayerMuseVideo(File video, long vStartMs, long vEndMs, File audio, long aStartMs, long aEndMs,
                                                     Bitmap overlay, List<GifOverlayItem> gifs, int filterId, File out) {
        if (video == null || !video.exists() || out == null) return false;
        long vEnd = vEndMs > vStartMs ? vEndMs : Long.MAX_VALUE;
        long aEnd = aEndMs > aStartMs ? aEndMs : Long.MAX_VALUE;
        File renderedVideo = null;
        File processedAudio = null;
        try {
            File videoSrc = video;
            long srcStart = vStartMs, srcEnd = vEnd;
            if (overlay != null) {
                int[] size = displaySize(video, 1280);
                long rangeMs = vEnd != Long.MAX_VALUE ? vEnd - vStartMs : CameraRecorder.dapatkanDurasiVideoMs(video) - vStartMs;
                int bitrate = calculateSmartTargetBitrate(video, Math.max(0.5, rangeMs / 1000.0), 2500000);
                renderedVideo = tempFile("muse_layer_", ".mp4");
                if (!transcodeVideoTrack(video, vStartMs, vEnd, 1f, size[0], size[1], bitrate, overlay, gifs,
                        ImageFilterEngine.createMasterColorMatrix(filterId, 0f, 1f, 0f, 1f), FULL_FRAME, renderedVideo)) {
                    return false;
                }
                videoSrc = renderedVideo;
                srcStart = 0L;
                srcEnd = Long.MAX_VALUE;
            }
            File audioSrc = null;
            long audioStart = aStartMs, audioEnd = aEnd;
            String audioMime = audio != null && audio.exists() ? trackMime(audio, "audio/") : null;
            if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(audioMime)) {
                audioSrc = audio;
            } else if (audioMime != null) {
                processedAudio = tempFile("muse_audio_", ".m4a");
                if (processAudioTrackWithDSP(audio, aStartMs, aEnd, 1f, 0, 0f, null, 1f, processedAudio)) {
                    audioSrc = processedAudio;
                    audioStart = 0L;
                    audioEnd = Long.MAX_VALUE;
                }
            }
            return remux(videoSrc, srcStart, srcEnd, 1f, audioSrc, audioStart, audioEnd, out);
        } finally {
            deleteQuietly(renderedVideo);
            deleteQuietly(processedAudio);
        }
    }

    private static float clampSpeed(float speed) {
        return Math.max(0.25f, Math.min(4f, speed > 0f ? speed : 1f));
    }

    private static boolean isFlat(int[] gains) {
        if (gains == null) return true;
        for (int g : gains) if (g != 0) return false;
        return true;
    }

    private static File tempFile(String prefix, String suffix) {
        return new File(System.getProperty("java.io.tmpdir"), prefix + System.nanoTime() + suffix);
    }

    private static void deleteQuietly(File f) {
        if (f != null && f.exists()) f.delete();
    }

    private static String trackMime(File file, String prefix) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(file.getAbsolutePath());
            int track = AudioDspEngine.findTrack(extractor, prefix);
            return track >= 0 ? extractor.getTrackFormat(track).getString(MediaFormat.KEY_MIME) : null;
        } catch (Throwable t) {
            return null;
        } finally {
            extractor.release();
        }
    }

    private static int readRotation(File video) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(video.getAbsolutePath());
            String rot = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            return rot != null ? (Integer.parseInt(rot) % 360 + 360) % 360 : 0;
        } catch (Throwable t) {
            return 0;
        } finally {
            try { retriever.release(); } catch (Throwable ignored) {}
        }
    }

    /** The displayed (rotated) size, scaled so the long edge is at most maxLongEdge, 16-aligned. */
    private static int[] displaySize(File video, int maxLongEdge) {
        int w = 720, h = 1280;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(video.getAbsolutePath());
            w = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            h = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (Throwable ignored) {
        } finally {
            try { retriever.release(); } catch (Throwable ignored) {}
        }
        int rot = readRotation(video);
        if (rot == 90 || rot == 270) { int t = w; w = h; h = t; }
        float scale = Math.min(1f, (float) maxLongEdge / Math.max(w, h));
        return new int[]{make16Aligned((int) (w * scale)), make16Aligned((int) (h * scale))};
    }

    private static Bitmap grabFrame(File video, long atMs) {
        if (video == null || !video.exists()) return null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(video.getAbsolutePath());
            return retriever.getFrameAtTime(atMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (Throwable t) {
            return null;
        } finally {
            try { retriever.release(); } catch (Throwable ignored) {}
        }
    }

    /** Scales the long side to maxDim and lowers JPEG quality until maxBytes; writes and returns Base64. */
    private static String encodeThumbnail(Bitmap frame, int maxDim, int maxBytes, File thumbOut) {
        if (frame == null) return "";
        try {
            float scale = Math.min(1f, (float) maxDim / Math.max(frame.getWidth(), frame.getHeight()));
            Bitmap scaled = Bitmap.createScaledBitmap(frame, Math.max(1, (int) (frame.getWidth() * scale)), Math.max(1, (int) (frame.getHeight() * scale)), true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int quality = 70;
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            while (baos.size() > maxBytes && quality > 20) {
                quality -= 10;
                baos.reset();
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            }
            if (scaled != frame) scaled.recycle();
            byte[] bytes = baos.toByteArray();
            if (thumbOut != null) {
                try (FileOutputStream fos = new FileOutputStream(thumbOut)) {
                    fos.write(bytes);
                }
            }
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Throwable t) {
            Log.w(TAG, "Thumbnail failed: " + t.getMessage());
            return "";
        } finally {
            frame.recycle();
        }
    }

    /**
     * Writes the video track of videoSrc (startMs..endMs from the preceding key frame, times divided
     * by speed) and, when given, the audio track of audioSrc (aStartMs..aEndMs, stopping at the end
     * of the video) into out without re-encoding.
     */
    private static boolean remux(File videoSrc, long startMs, long endMs, float speed, File audioSrc, long aStartMs, long aEndMs, File out) {
        MediaExtractor videoEx = new MediaExtractor();
        MediaExtractor audioEx = null;
        MediaMuxer muxer = null;
        boolean started = false;
        try {
            videoEx.setDataSource(videoSrc.getAbsolutePath());
            int videoTrack = AudioDspEngine.findTrack(videoEx, "video/");
            if (videoTrack < 0) return false;
            int audioTrack = -1;
            if (audioSrc != null) {
                audioEx = new MediaExtractor();
                audioEx.setDataSource(audioSrc.getAbsolutePath());
                audioTrack = AudioDspEngine.findTrack(audioEx, "audio/");
            }
            if (out.exists()) out.delete();
            muxer = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxer.setOrientationHint(readRotation(videoSrc));
            MediaFormat videoFormat = videoEx.getTrackFormat(videoTrack);
            int muxVideo = muxer.addTrack(videoFormat);
            int muxAudio = audioTrack >= 0 ? muxer.addTrack(audioEx.getTrackFormat(audioTrack)) : -1;
            muxer.start();
            started = true;

            int bufSize = videoFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ? videoFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 0;
            ByteBuffer buffer = ByteBuffer.allocate(Math.max(bufSize, 4 * 1024 * 1024));
            long[] video = copySamples(videoEx, videoTrack, muxer, muxVideo, buffer, startMs * 1000L, toUs(endMs), speed, true, 0L, Long.MAX_VALUE);
            if (video[1] < 0) return false;
            if (muxAudio >= 0) {
                // The audio window begins where the requested video start lands after the key frame lead-in.
                long audioOffsetUs = (long) Math.max(0, (startMs * 1000L - video[0]) / speed);
                copySamples(audioEx, audioTrack, muxer, muxAudio, buffer, aStartMs * 1000L, toUs(aEndMs), 1f, false, audioOffsetUs, video[1]);
            }
            muxer.stop();
            started = false;
            return out.exists() && out.length() > 1024;
        } catch (Throwable t) {
            Log.e(TAG, "Remux failed: " + t.getMessage());
            return false;
        } finally {
            if (muxer != null) {
                try { if (started) muxer.stop(); } catch (Throwable ignored) {}
                try { muxer.release(); } catch (Throwable ignored) {}
            }
            videoEx.release();
            if (audioEx != null) audioEx.release();
        }
    }

    private static long toUs(long ms) {
        return ms >= Long.MAX_VALUE / 1000L ? Long.MAX_VALUE : ms * 1000L;
    }

    /**
     * Output times are (t - base) / speed + outOffsetUs, where base is the first key frame for
     * video and startUs otherwise. Returns {base, last written output time or -1}.
     */
    private static long[] copySamples(MediaExtractor ex, int track, MediaMuxer muxer, int muxTrack, ByteBuffer buffer,
                                      long startUs, long endUs, float speed, boolean fromKeyFrame, long outOffsetUs, long maxOutUs) {
        ex.selectTrack(track);
        ex.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long baseUs = -1;
        long lastOutUs = -1;
        while (true) {
            buffer.clear();
            int size = ex.readSampleData(buffer, 0);
            if (size < 0) break;
            long t = ex.getSampleTime();
            if (t > endUs) break;
            if (!fromKeyFrame && t < startUs) {
                ex.advance();
                continue;
            }
            if (baseUs < 0) baseUs = fromKeyFrame ? t : startUs;
            long outUs = (long) ((t - baseUs) / speed) + outOffsetUs;
            if (outUs > maxOutUs) break;
            if (outUs >= 0) {
                int flags = (ex.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                info.set(0, size, outUs, flags);
                muxer.writeSampleData(muxTrack, buffer, info);
                lastOutUs = Math.max(lastOutUs, outUs);
            }
            ex.advance();
        }
        ex.unselectTrack(track);
        return new long[]{baseUs, lastOutUs};
    }

    /** Decodes the video track to a SurfaceTexture, draws each frame with GLES2 and encodes it to H.264 (video only). */
    private static boolean transcodeVideoTrack(File in, long startMs, long endMs, float speed, int outW, int outH, int bitrate,
                                               Bitmap overlay, List<GifOverlayItem> gifs, ColorMatrix matrix, RectF crop, File out) {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        MediaCodec encoder = null;
        MediaMuxer muxer = null;
        GlFrameRenderer renderer = null;
        boolean muxerStarted = false;
        try {
            extractor.setDataSource(in.getAbsolutePath());
            int track = AudioDspEngine.findTrack(extractor, "video/");
            if (track < 0) return false;
            extractor.selectTrack(track);
            MediaFormat inFormat = extractor.getTrackFormat(track);

            MediaFormat encFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, outW, outH);
            encFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            encFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            encFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            encFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            encoder.configure(encFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            renderer = new GlFrameRenderer(encoder.createInputSurface(), outW, outH);
            encoder.start();
            renderer.setup(readRotation(in), inFormat.getInteger(MediaFormat.KEY_WIDTH), inFormat.getInteger(MediaFormat.KEY_HEIGHT),
                    matrix, crop, overlay, gifs);

            decoder = MediaCodec.createDecoderByType(inFormat.getString(MediaFormat.KEY_MIME));
            decoder.configure(inFormat, renderer.decoderSurface, null, 0);
            decoder.start();

            if (out.exists()) out.delete();
            muxer = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            long startUs = startMs * 1000L;
            long endUs = toUs(endMs);
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            MediaCodec.BufferInfo decInfo = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo encInfo = new MediaCodec.BufferInfo();
            boolean inputDone = false, decoderDone = false, encoderDone = false;
            int muxTrack = -1;
            int framesWritten = 0;
            int idleAfterEos = 0;
            long lastOutUs = -1;
            while (!encoderDone) {
                if (!inputDone) {
                    int inIdx = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (inIdx >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(inIdx), 0);
                        long t = extractor.getSampleTime();
                        if (size < 0 || t > endUs) {
                            decoder.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(inIdx, 0, size, t, 0);
                            extractor.advance();
                        }
                    }
                }

                int encIdx = encoder.dequeueOutputBuffer(encInfo, decoderDone ? TIMEOUT_US : 0);
                if (encIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    muxTrack = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                    muxerStarted = true;
                } else if (encIdx >= 0) {
                    ByteBuffer encoded = encoder.getOutputBuffer(encIdx);
                    if ((encInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) encInfo.size = 0;
                    if (encInfo.size > 0 && muxerStarted) {
                        encoded.position(encInfo.offset);
                        encoded.limit(encInfo.offset + encInfo.size);
                        muxer.writeSampleData(muxTrack, encoded, encInfo);
                        framesWritten++;
                    }
                    encoder.releaseOutputBuffer(encIdx, false);
                    if ((encInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) encoderDone = true;
                } else if (decoderDone && ++idleAfterEos > 300) {
                    break;
                }

                if (!decoderDone) {
                    int decIdx = decoder.dequeueOutputBuffer(decInfo, TIMEOUT_US);
                    if (decIdx >= 0) {
                        long pts = decInfo.presentationTimeUs;
                        boolean render = decInfo.size > 0 && pts >= startUs && pts <= endUs;
                        decoder.releaseOutputBuffer(decIdx, render);
                        if (render) {
                            long outUs = (long) ((pts - startUs) / speed);
                            renderer.awaitFrame();
                            if (outUs > lastOutUs) {
                                renderer.drawFrame(outUs);
                                lastOutUs = outUs;
                            }
                        }
                        if ((decInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 || pts > endUs) {
                            encoder.signalEndOfInputStream();
                            decoderDone = true;
                        }
                    }
                }
            }
            if (muxerStarted) {
                muxer.stop();
                muxerStarted = false;
            }
            return framesWritten > 0 && out.exists() && out.length() > 1024;
        } catch (Throwable t) {
            Log.e(TAG, "Transcode failed: " + t.getMessage());
            return false;
        } finally {
            if (decoder != null) {
                try { decoder.stop(); } catch (Throwable ignored) {}
                try { decoder.release(); } catch (Throwable ignored) {}
            }
            if (encoder != null) {
                try { encoder.stop(); } catch (Throwable ignored) {}
                try { encoder.release(); } catch (Throwable ignored) {}
            }
            if (renderer != null) renderer.release();
            if (muxer != null) {
                try { if (muxerStarted) muxer.stop(); } catch (Throwable ignored) {}
                try { muxer.release(); } catch (Throwable ignored) {}
            }
            extractor.release();
        }
    }

    /** EGL context on the encoder's input surface, the decoder's SurfaceTexture and the draw programs. */
    private static final class GlFrameRenderer {
        private static final String VIDEO_VS =
                "uniform mat4 uTexMatrix;\n"
                + "attribute vec4 aPosition;\n"
                + "attribute vec4 aTexCoord;\n"
                + "varying vec2 vTexCoord;\n"
                + "void main() { gl_Position = aPosition; vTexCoord = (uTexMatrix * aTexCoord).xy; }\n";
        private static final String VIDEO_FS =
                "#extension GL_OES_EGL_image_external : require\n"
                + "precision mediump float;\n"
                + "varying vec2 vTexCoord;\n"
                + "uniform samplerExternalOES sTexture;\n"
                + "uniform mat4 uColorMatrix;\n"
                + "uniform vec4 uColorOffset;\n"
                + "uniform vec4 uCrop;\n"
                + "uniform vec2 uViewSize;\n"
                + "void main() {\n"
                + "  vec2 p = vec2(gl_FragCoord.x / uViewSize.x, 1.0 - gl_FragCoord.y / uViewSize.y);\n"
                + "  if (p.x < uCrop.x || p.x > uCrop.z || p.y < uCrop.y || p.y > uCrop.w) {\n"
                + "    gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);\n"
                + "  } else {\n"
                + "    vec4 c = texture2D(sTexture, vTexCoord);\n"
                + "    gl_FragColor = vec4(clamp((uColorMatrix * c + uColorOffset).rgb, 0.0, 1.0), 1.0);\n"
                + "  }\n"
                + "}\n";
        private static final String IMAGE_VS =
                "attribute vec4 aPosition;\n"
                + "attribute vec4 aTexCoord;\n"
                + "varying vec2 vTexCoord;\n"
                + "void main() { gl_Position = aPosition; vTexCoord = aTexCoord.xy; }\n";
        private static final String IMAGE_FS =
                "precision mediump float;\n"
                + "varying vec2 vTexCoord;\n"
                + "uniform sampler2D sTexture;\n"
                + "void main() { gl_FragColor = texture2D(sTexture, vTexCoord); }\n";
        private static final float[] IMAGE_TEX = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

        private final int width;
        private final int height;
        private final Surface encoderSurface;
        private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
        private EGLContext context = EGL14.EGL_NO_CONTEXT;
        private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
        private HandlerThread callbackThread;
        private SurfaceTexture surfaceTexture;
        Surface decoderSurface;
        private final Object frameLock = new Object();
        private boolean frameAvailable = false;

        private int videoProgram;
        private int imageProgram;
        private int videoTexture;
        private int overlayTexture = 0;
        private final float[] texMatrix = new float[16];
        private final float[] colorMatrix = new float[16];
        private final float[] colorOffset = new float[4];
        private RectF crop = FULL_FRAME;
        private FloatBuffer videoPos;
        private FloatBuffer videoTex;
        private final FloatBuffer fullPos = floatBuffer(new float[]{-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f});
        private final FloatBuffer imageTex = floatBuffer(IMAGE_TEX);
        private final List<GifLayer> gifLayers = new ArrayList<>();

        private static final class GifLayer {
            Movie movie;
            Bitmap frame;
            Canvas canvas;
            int texture;
            FloatBuffer position;
            long startOffsetMs;
        }

        GlFrameRenderer(Surface encoderSurface, int width, int height) {
            this.encoderSurface = encoderSurface;
            this.width = width;
            this.height = height;
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            if (!EGL14.eglInitialize(display, version, 0, version, 1)) throw new RuntimeException("eglInitialize failed");
            int[] attribs = {
                    EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) || count[0] <= 0) {
                throw new RuntimeException("No recordable EGL config");
            }
            context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], encoderSurface, new int[]{EGL14.EGL_NONE}, 0);
            if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) throw new RuntimeException("eglMakeCurrent failed");
        }

        void setup(int rotation, int srcW, int srcH, ColorMatrix matrix, RectF crop, Bitmap overlay, List<GifOverlayItem> gifs) {
            videoProgram = buildProgram(VIDEO_VS, VIDEO_FS);
            imageProgram = buildProgram(IMAGE_VS, IMAGE_FS);
            this.crop = crop;

            float[] cm = matrix.getArray();
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 4; col++) colorMatrix[col * 4 + row] = cm[row * 5 + col];
                colorOffset[row] = cm[row * 5 + 4] / 255f;
            }

            int dispW = (rotation == 90 || rotation == 270) ? srcH : srcW;
            int dispH = (rotation == 90 || rotation == 270) ? srcW : srcH;
            float scale = Math.min((float) width / dispW, (float) height / dispH);
            float qx = dispW * scale / width;
            float qy = dispH * scale / height;
            videoPos = floatBuffer(new float[]{-qx, -qy, qx, -qy, -qx, qy, qx, qy});
            float[] corners = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
            float[] tex = new float[8];
            for (int i = 0; i < 4; i++) {
                float u = corners[i * 2], v = corners[i * 2 + 1];
                if (rotation == 90) { tex[i * 2] = 1f - v; tex[i * 2 + 1] = u; }
                else if (rotation == 180) { tex[i * 2] = 1f - u; tex[i * 2 + 1] = 1f - v; }
                else if (rotation == 270) { tex[i * 2] = v; tex[i * 2 + 1] = 1f - u; }
                else { tex[i * 2] = u; tex[i * 2 + 1] = v; }
            }
            videoTex = floatBuffer(tex);

            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            videoTexture = ids[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTexture);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            callbackThread = new HandlerThread("VideoFrameCallbacks");
            callbackThread.start();
            surfaceTexture = new SurfaceTexture(videoTexture);
            surfaceTexture.setOnFrameAvailableListener(st -> {
                synchronized (frameLock) {
                    frameAvailable = true;
                    frameLock.notifyAll();
                }
            }, new Handler(callbackThread.getLooper()));
            decoderSurface = new Surface(surfaceTexture);

            if (overlay != null && !overlay.isRecycled()) overlayTexture = uploadTexture(0, overlay);
            if (gifs != null) {
                for (GifOverlayItem item : gifs) {
                    GifLayer layer = loadGif(item);
                    if (layer != null) gifLayers.add(layer);
                }
            }
        }

        private GifLayer loadGif(GifOverlayItem item) {
            if (item == null || item.gifFile == null || !item.gifFile.exists() || item.boundsPx == null) return null;
            try {
                byte[] bytes = new byte[(int) item.gifFile.length()];
                try (FileInputStream fis = new FileInputStream(item.gifFile)) {
                    int read = 0;
                    while (read < bytes.length) {
                        int n = fis.read(bytes, read, bytes.length - read);
                        if (n < 0) break;
                        read += n;
                    }
                }
                Movie movie = Movie.decodeByteArray(bytes, 0, bytes.length);
                if (movie == null || movie.width() <= 0 || movie.height() <= 0) return null;
                GifLayer layer = new GifLayer();
                layer.movie = movie;
                layer.frame = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
                layer.canvas = new Canvas(layer.frame);
                layer.startOffsetMs = item.startOffsetMs;
                RectF b = item.boundsPx;
                double rad = Math.toRadians(item.rotationDeg);
                float cos = (float) Math.cos(rad), sin = (float) Math.sin(rad);
                float[][] pts = {{b.left, b.bottom}, {b.right, b.bottom}, {b.left, b.top}, {b.right, b.top}};
                float[] ndc = new float[8];
                for (int i = 0; i < 4; i++) {
                    float dx = pts[i][0] - b.centerX(), dy = pts[i][1] - b.centerY();
                    float x = b.centerX() + dx * cos - dy * sin;
                    float y = b.centerY() + dx * sin + dy * cos;
                    ndc[i * 2] = 2f * x / width - 1f;
                    ndc[i * 2 + 1] = 1f - 2f * y / height;
                }
                layer.position = floatBuffer(ndc);
                return layer;
            } catch (Throwable t) {
                Log.w(TAG, "GIF overlay skipped: " + t.getMessage());
                return null;
            }
        }

        void awaitFrame() throws InterruptedException {
            synchronized (frameLock) {
                long deadline = System.currentTimeMillis() + 2500;
                while (!frameAvailable) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) throw new RuntimeException("Decoder frame timed out");
                    frameLock.wait(left);
                }
                frameAvailable = false;
            }
            surfaceTexture.updateTexImage();
        }

        void drawFrame(long presentationUs) {
            surfaceTexture.getTransformMatrix(texMatrix);
            GLES20.glViewport(0, 0, width, height);
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glDisable(GLES20.GL_BLEND);

            GLES20.glUseProgram(videoProgram);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTexture);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(videoProgram, "sTexture"), 0);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(videoProgram, "uTexMatrix"), 1, false, texMatrix, 0);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(videoProgram, "uColorMatrix"), 1, false, colorMatrix, 0);
            GLES20.glUniform4fv(GLES20.glGetUniformLocation(videoProgram, "uColorOffset"), 1, colorOffset, 0);
            GLES20.glUniform4f(GLES20.glGetUniformLocation(videoProgram, "uCrop"), crop.left, crop.top, crop.right, crop.bottom);
            GLES20.glUniform2f(GLES20.glGetUniformLocation(videoProgram, "uViewSize"), width, height);
            drawQuad(videoProgram, videoPos, videoTex);

            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            if (overlayTexture != 0) drawImage(overlayTexture, fullPos);
            long outMs = presentationUs / 1000L;
            for (GifLayer layer : gifLayers) {
                if (outMs < layer.startOffsetMs) continue;
                int duration = layer.movie.duration() > 0 ? layer.movie.duration() : 1000;
                layer.movie.setTime((int) ((outMs - layer.startOffsetMs) % duration));
                layer.frame.eraseColor(0);
                layer.movie.draw(layer.canvas, 0, 0);
                layer.texture = uploadTexture(layer.texture, layer.frame);
                drawImage(layer.texture, layer.position);
            }

            EGLExt.eglPresentationTimeANDROID(display, eglSurface, presentationUs * 1000L);
            EGL14.eglSwapBuffers(display, eglSurface);
        }

        private void drawImage(int texture, FloatBuffer position) {
            GLES20.glUseProgram(imageProgram);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(imageProgram, "sTexture"), 0);
            drawQuad(imageProgram, position, imageTex);
        }

        private static void drawQuad(int program, FloatBuffer position, FloatBuffer texCoord) {
            int aPos = GLES20.glGetAttribLocation(program, "aPosition");
            int aTex = GLES20.glGetAttribLocation(program, "aTexCoord");
            position.position(0);
            texCoord.position(0);
            GLES20.glEnableVertexAttribArray(aPos);
            GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 8, position);
            GLES20.glEnableVertexAttribArray(aTex);
            GLES20.glVertexAttribPointer(aTex, 2, GLES20.GL_FLOAT, false, 8, texCoord);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(aPos);
            GLES20.glDisableVertexAttribArray(aTex);
        }

        /** Uploads into texture, creating it when 0; returns its id. */
        private static int uploadTexture(int texture, Bitmap bitmap) {
            if (texture == 0) {
                int[] ids = new int[1];
                GLES20.glGenTextures(1, ids, 0);
                texture = ids[0];
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            } else {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            }
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            return texture;
        }

        private static int buildProgram(String vertexSrc, String fragmentSrc) {
            int program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, vertexSrc));
            GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSrc));
            GLES20.glLinkProgram(program);
            int[] status = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
            if (status[0] != GLES20.GL_TRUE) throw new RuntimeException("Program link failed: " + GLES20.glGetProgramInfoLog(program));
            return program;
        }

        private static int compileShader(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] status = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
            if (status[0] == 0) throw new RuntimeException("Shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
            return shader;
        }

        private static FloatBuffer floatBuffer(float[] values) {
            FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            fb.put(values).position(0);
            return fb;
        }

        void release() {
            for (GifLayer layer : gifLayers) {
                if (layer.frame != null) layer.frame.recycle();
            }
            if (display != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                if (eglSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, eglSurface);
                if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context);
                EGL14.eglReleaseThread();
                EGL14.eglTerminate(display);
            }
            display = EGL14.EGL_NO_DISPLAY;
            if (decoderSurface != null) decoderSurface.release();
            if (surfaceTexture != null) surfaceTexture.release();
            if (callbackThread != null) callbackThread.quitSafely();
            encoderSurface.release();
        }
    }
}
