package com.evdedex;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Audio editing engine: decodes the source's first audio track to 16-bit PCM (a PCM WAV file is
 * read directly), runs gain, the five-band EQ, echo and an optional speed change on the samples,
 * and writes AAC in an MP4 container, or a PCM WAV when the output name ends in ".wav". It also
 * builds the 20-band spectrum the audio editor draws. StatusVideoEngine renders video soundtracks
 * through the same core.
 */
public class AudioDspEngine {

    private static final String TAG = "AudioDspEngine";
    private static final int SPECTRUM_BANDS = 20;
    private static final int SPECTRUM_INTERVAL_MS = 50;
    private static final int FFT_SIZE = 1024;
    private static final float[] EQ_FREQS = {60f, 250f, 1000f, 4000f, 12000f};
    private static final long TIMEOUT_US = 10000;

    public static class AudioEditParams {
        public float amplifyGain = 1.0f;
        public int echoDelayMs = 0;
        public float echoDecay = 0.3f;
        public float eqBand1_60Hz = 0f;
        public float eqBand2_250Hz = 0f;
        public float eqBand3_1kHz = 0f;
        public float eqBand4_4kHz = 0f;
        public float eqBand5_12kHz = 0f;
        /** Trim range; an end not after the start means the whole source. */
        public long startMs = 0L;
        public long endMs = 0L;
        /** A valid preview window (start >= 0, end > start) overrides the trim range. */
        public long previewStartMs = -1L;
        public long previewEndMs = -1L;

        public void reset() {
            amplifyGain = 1.0f;
            echoDelayMs = 0;
            echoDecay = 0.3f;
            eqBand1_60Hz = 0f;
            eqBand2_250Hz = 0f;
            eqBand3_1kHz = 0f;
            eqBand4_4kHz = 0f;
            eqBand5_12kHz = 0f;
            startMs = 0L;
            endMs = 0L;
            previewStartMs = -1L;
            previewEndMs = -1L;
        }

        float[] eqGains() {
            return new float[]{eqBand1_60Hz, eqBand2_250Hz, eqBand3_1kHz, eqBand4_4kHz, eqBand5_12kHz};
        }
    }

    /** Levels in 0..1, frames x 20 bands, one frame every frameIntervalMs from the render start. */
    public static class SpectrumData {
        public float[][] frames = new float[0][];
        public int frameIntervalMs = SPECTRUM_INTERVAL_MS;
    }

    public interface ProgressCallback {
        void onProgress(int percent);
    }

    /** Spectrum of the unprocessed source between startMs and endMs; null when nothing decodes. */
    public static SpectrumData buildSpectrumPreview(Context ctx, File in, long startMs, long endMs) {
        if (in == null || !in.exists()) return null;
        try {
            final SpectrumBuilder[] analyzer = {null};
            long end = endMs > startMs ? endMs : Long.MAX_VALUE;
            boolean ok = decode(in, Math.max(0L, startMs), end, new PcmConsumer() {
                @Override public void onFormat(int sampleRate, int channels) {
                    analyzer[0] = new SpectrumBuilder(sampleRate, channels);
                }
                @Override public void onPcm(short[] pcm, int frames) {
                    analyzer[0].feed(pcm, frames);
                }
            }, null);
            if (!ok || analyzer[0] == null || analyzer[0].frames.isEmpty()) return null;
            SpectrumData data = new SpectrumData();
            data.frames = analyzer[0].frames.toArray(new float[0][]);
            data.frameIntervalMs = SPECTRUM_INTERVAL_MS;
            return data;
        } catch (Throwable t) {
            Log.w(TAG, "Spectrum build failed: " + t.getMessage());
            return null;
        }
    }

    /** Renders the preview window (or the trim range) with the effects; fills spectrum if given. */
    public static boolean createFastPreviewAudio(Context ctx, File in, AudioEditParams params, File out, SpectrumData spectrum) {
        File scratchDir = ctx != null ? ctx.getCacheDir() : out.getParentFile();
        return render(in, out, params, 1.0f, spectrum, null, scratchDir, "preview_proc_", 96000);
    }

    public static boolean processAndSaveAudio(Context ctx, File in, File out, AudioEditParams params, ProgressCallback cb) {
        File scratchDir = ctx != null ? ctx.getCacheDir() : out.getParentFile();
        return render(in, out, params, 1.0f, null, cb, scratchDir, "dsp_save_", 160000);
    }

    /**
     * The shared core. speed above 1 shortens the result (pitch follows, as with a tape). The
     * processed PCM goes straight into a WAV output, or through a scratch .pcm file into the AAC
     * encoder.
     */
    static boolean render(File in, File out, AudioEditParams params, float speed, SpectrumData spectrum,
                          ProgressCallback cb, File scratchDir, String scratchPrefix, int bitrate) {
        if (in == null || !in.exists() || out == null || params == null) return false;
        boolean wavOut = out.getName().toLowerCase(Locale.US).endsWith(".wav");
        File target = wavOut ? out : new File(scratchDir, scratchPrefix + System.nanoTime() + ".pcm");
        long[] window = resolveWindow(params);
        RenderJob job = new RenderJob(params, speed, spectrum != null, target, wavOut);
        try {
            boolean decoded;
            try {
                decoded = decode(in, window[0], window[1], job, cb);
            } finally {
                job.close();
            }
            if (!decoded || job.framesWritten == 0) {
                if (target.exists()) target.delete();
                return false;
            }
            if (spectrum != null && job.analyzer != null) {
                spectrum.frames = job.analyzer.frames.toArray(new float[0][]);
                spectrum.frameIntervalMs = SPECTRUM_INTERVAL_MS;
            }
            boolean ok = wavOut || encodeAac(target, job.sampleRate, job.channels, out, bitrate);
            if (cb != null && ok) cb.onProgress(100);
            return ok && out.exists() && out.length() > 0;
        } catch (Throwable t) {
            Log.e(TAG, "Audio render failed: " + t.getMessage());
            if (wavOut && out.exists()) out.delete();
            return false;
        } finally {
            if (!wavOut && target.exists()) target.delete();
        }
    }

    private static long[] resolveWindow(AudioEditParams p) {
        if (p.previewStartMs >= 0 && p.previewEndMs > p.previewStartMs) {
            return new long[]{p.previewStartMs, p.previewEndMs};
        }
        if (p.endMs > p.startMs) return new long[]{Math.max(0L, p.startMs), p.endMs};
        return new long[]{0L, Long.MAX_VALUE};
    }

    private interface PcmConsumer {
        void onFormat(int sampleRate, int channels) throws IOException;
        void onPcm(short[] interleaved, int frames) throws IOException;
    }

    /** Receives decoded PCM, runs the effect chain and writes the result. */
    private static final class RenderJob implements PcmConsumer {
        final AudioEditParams params;
        final float speed;
        final boolean withSpectrum;
        final File target;
        final boolean wav;
        OutputStream os;
        EffectChain chain;
        SpectrumBuilder analyzer;
        int sampleRate;
        int channels;
        long framesWritten;
        byte[] byteBuf = new byte[0];

        RenderJob(AudioEditParams params, float speed, boolean withSpectrum, File target, boolean wav) {
            this.params = params;
            this.speed = speed;
            this.withSpectrum = withSpectrum;
            this.target = target;
            this.wav = wav;
        }

        @Override
        public void onFormat(int rate, int ch) throws IOException {
            sampleRate = rate;
            channels = ch;
            chain = new EffectChain(params, rate, ch, speed);
            if (withSpectrum) analyzer = new SpectrumBuilder(rate, ch);
            os = new BufferedOutputStream(new FileOutputStream(target), 65536);
            if (wav) os.write(new byte[44]);
        }

        @Override
        public void onPcm(short[] pcm, int frames) throws IOException {
            short[] processed = chain.process(pcm, frames);
            int outFrames = chain.lastOutFrames;
            if (outFrames <= 0) return;
            if (analyzer != null) analyzer.feed(processed, outFrames);
            int bytes = outFrames * channels * 2;
            if (byteBuf.length < bytes) byteBuf = new byte[bytes];
            ByteBuffer.wrap(byteBuf, 0, bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(processed, 0, outFrames * channels);
            os.write(byteBuf, 0, bytes);
            framesWritten += outFrames;
        }

        void close() throws IOException {
            if (os == null) return;
            os.close();
            if (wav && framesWritten > 0) writeWavHeader(target, sampleRate, channels, framesWritten * channels * 2);
        }
    }

    /** Gain, EQ and echo in float, clipped to full scale, then the optional linear-interpolation speed change. */
    private static final class EffectChain {
        final int ch;
        final float gain;
        final float speed;
        final float[][] eqCoeffs = new float[5][];
        final float[][][] eqState;
        final float[][] echoLine;
        final float echoDecay;
        int echoPos = 0;
        double resamplePos = 0;
        final float[] lastFrame;
        int lastOutFrames;

        EffectChain(AudioEditParams p, int rate, int ch, float speed) {
            this.ch = ch;
            this.gain = p.amplifyGain > 0 ? p.amplifyGain : 1f;
            this.speed = speed > 0.01f ? speed : 1f;
            float[] gains = p.eqGains();
            for (int b = 0; b < 5; b++) {
                if (Math.abs(gains[b]) > 0.01f && EQ_FREQS[b] < rate * 0.45f) {
                    eqCoeffs[b] = peakingCoefficients(EQ_FREQS[b], gains[b], rate);
                }
            }
            eqState = new float[5][ch][2];
            int delayFrames = p.echoDelayMs > 0 ? (int) ((long) p.echoDelayMs * rate / 1000L) : 0;
            echoLine = delayFrames > 0 ? new float[ch][delayFrames] : null;
            echoDecay = Math.max(0f, Math.min(0.95f, p.echoDecay));
            lastFrame = new float[ch];
        }

        short[] process(short[] in, int frames) {
            float[] buf = new float[frames * ch];
            for (int i = 0; i < frames; i++) {
                for (int c = 0; c < ch; c++) {
                    float x = in[i * ch + c] / 32768f * gain;
                    for (int b = 0; b < 5; b++) {
                        float[] k = eqCoeffs[b];
                        if (k == null) continue;
                        float[] z = eqState[b][c];
                        float y = k[0] * x + z[0];
                        z[0] = k[1] * x - k[3] * y + z[1];
                        z[1] = k[2] * x - k[4] * y;
                        x = y;
                    }
                    if (echoLine != null) {
                        float y = x + echoDecay * echoLine[c][echoPos];
                        echoLine[c][echoPos] = y;
                        x = y;
                    }
                    buf[i * ch + c] = Math.max(-1f, Math.min(1f, x));
                }
                if (echoLine != null) echoPos = (echoPos + 1) % echoLine[0].length;
            }
            return speed == 1f ? toShorts(buf, frames) : resample(buf, frames);
        }

        private short[] resample(float[] buf, int frames) {
            int cap = (int) Math.ceil((frames - resamplePos) / speed) + 2;
            short[] out = new short[Math.max(0, cap) * ch];
            int n = 0;
            while (resamplePos < frames - 1 && n < cap) {
                int i0 = (int) Math.floor(resamplePos);
                float frac = (float) (resamplePos - i0);
                for (int c = 0; c < ch; c++) {
                    float a = i0 < 0 ? lastFrame[c] : buf[i0 * ch + c];
                    float b = buf[(i0 + 1) * ch + c];
                    out[n * ch + c] = (short) Math.round((a + (b - a) * frac) * 32767f);
                }
                n++;
                resamplePos += speed;
            }
            if (frames > 0) {
                for (int c = 0; c < ch; c++) lastFrame[c] = buf[(frames - 1) * ch + c];
                resamplePos -= frames;
            }
            lastOutFrames = n;
            return out;
        }

        private short[] toShorts(float[] buf, int frames) {
            short[] out = new short[frames * ch];
            for (int i = 0; i < out.length; i++) out[i] = (short) Math.round(buf[i] * 32767f);
            lastOutFrames = frames;
            return out;
        }
    }

    /** RBJ peaking EQ with Q = 1, normalised: {b0, b1, b2, a1, a2}. */
    private static float[] peakingCoefficients(float freq, float gainDb, int rate) {
        double a = Math.pow(10, gainDb / 40.0);
        double w0 = 2 * Math.PI * freq / rate;
        double alpha = Math.sin(w0) / 2.0;
        double cos = Math.cos(w0);
        double a0 = 1 + alpha / a;
        return new float[]{
                (float) ((1 + alpha * a) / a0),
                (float) (-2 * cos / a0),
                (float) ((1 - alpha * a) / a0),
                (float) (-2 * cos / a0),
                (float) ((1 - alpha / a) / a0)
        };
    }

    /** Mono mix, a Hann-windowed FFT every 50 ms, 20 log-spaced bands mapped from -60..0 dB to 0..1. */
    private static final class SpectrumBuilder {
        final int rate;
        final int ch;
        final int hop;
        final float[] ring = new float[FFT_SIZE];
        int ringPos = 0;
        int sinceHop = 0;
        final int[] bandEdges = new int[SPECTRUM_BANDS + 1];
        final ArrayList<float[]> frames = new ArrayList<>();

        SpectrumBuilder(int rate, int ch) {
            this.rate = rate;
            this.ch = ch;
            this.hop = Math.max(1, rate * SPECTRUM_INTERVAL_MS / 1000);
            double lo = 50.0;
            double hi = Math.min(16000.0, rate / 2.0);
            for (int b = 0; b <= SPECTRUM_BANDS; b++) {
                double f = lo * Math.pow(hi / lo, (double) b / SPECTRUM_BANDS);
                bandEdges[b] = (int) Math.max(1, Math.min(FFT_SIZE / 2 - 1, Math.round(f * FFT_SIZE / rate)));
            }
        }

        void feed(short[] pcm, int frameCount) {
            for (int i = 0; i < frameCount; i++) {
                float sum = 0f;
                for (int c = 0; c < ch; c++) sum += pcm[i * ch + c];
                ring[ringPos] = sum / ch / 32768f;
                ringPos = (ringPos + 1) % FFT_SIZE;
                if (++sinceHop >= hop) {
                    sinceHop = 0;
                    frames.add(analyze());
                }
            }
        }

        private float[] analyze() {
            float[] re = new float[FFT_SIZE];
            float[] im = new float[FFT_SIZE];
            for (int i = 0; i < FFT_SIZE; i++) {
                float w = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (FFT_SIZE - 1)));
                re[i] = ring[(ringPos + i) % FFT_SIZE] * w;
            }
            fft(re, im);
            float[] levels = new float[SPECTRUM_BANDS];
            for (int b = 0; b < SPECTRUM_BANDS; b++) {
                int from = bandEdges[b];
                int to = Math.max(from + 1, bandEdges[b + 1]);
                float peak = 0f;
                for (int k = from; k < to && k < FFT_SIZE / 2; k++) {
                    peak = Math.max(peak, (float) Math.hypot(re[k], im[k]));
                }
                double db = 20 * Math.log10(peak / (FFT_SIZE / 4.0) + 1e-9);
                levels[b] = (float) Math.max(0, Math.min(1, (db + 60) / 60));
            }
            return levels;
        }
    }

    /** In-place iterative radix-2 FFT; the length must be a power of two. */
    private static void fft(float[] re, float[] im) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                float t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double ang = -2 * Math.PI / len;
            float wr = (float) Math.cos(ang);
            float wi = (float) Math.sin(ang);
            for (int i = 0; i < n; i += len) {
                float cr = 1f, ci = 0f;
                for (int k = 0; k < len / 2; k++) {
                    int a = i + k, b = i + k + len / 2;
                    float xr = re[b] * cr - im[b] * ci;
                    float xi = re[b] * ci + im[b] * cr;
                    re[b] = re[a] - xr; im[b] = im[a] - xi;
                    re[a] += xr; im[a] += xi;
                    float nr = cr * wr - ci * wi;
                    ci = cr * wi + ci * wr;
                    cr = nr;
                }
            }
        }
    }

    /** Delivers at most two channels; returns false when the file has no decodable audio. */
    private static boolean decode(File in, long startMs, long endMs, PcmConsumer consumer, ProgressCallback cb) throws IOException {
        Boolean wav = decodeWav(in, startMs, endMs, consumer, cb);
        if (wav != null) return wav;
        return decodeWithCodec(in, startMs, endMs, consumer, cb);
    }

    /** Reads a 16-bit PCM WAV directly. Returns null when the file is not one. */
    private static Boolean decodeWav(File in, long startMs, long endMs, PcmConsumer consumer, ProgressCallback cb) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(in, "r")) {
            byte[] head = new byte[12];
            if (raf.length() < 44) return null;
            raf.readFully(head);
            if (!"RIFF".equals(new String(head, 0, 4, "US-ASCII")) || !"WAVE".equals(new String(head, 8, 4, "US-ASCII"))) return null;
            int channels = 0, rate = 0, bits = 0, format = 0;
            long dataStart = -1, dataLen = 0;
            byte[] chunkHead = new byte[8];
            while (raf.getFilePointer() + 8 <= raf.length()) {
                raf.readFully(chunkHead);
                String id = new String(chunkHead, 0, 4, "US-ASCII");
                long len = ByteBuffer.wrap(chunkHead, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
                if ("fmt ".equals(id)) {
                    byte[] fmt = new byte[(int) Math.min(len, 64)];
                    raf.readFully(fmt);
                    ByteBuffer fb = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
                    format = fb.getShort(0) & 0xFFFF;
                    channels = fb.getShort(2);
                    rate = fb.getInt(4);
                    bits = fb.getShort(14);
                    raf.seek(raf.getFilePointer() - fmt.length + len + (len & 1));
                } else if ("data".equals(id)) {
                    dataStart = raf.getFilePointer();
                    dataLen = Math.min(len, raf.length() - dataStart);
                    break;
                } else {
                    raf.seek(raf.getFilePointer() + len + (len & 1));
                }
            }
            if ((format != 1 && format != 0xFFFE) || bits != 16 || channels <= 0 || rate <= 0 || dataStart < 0) return null;

            int frameBytes = channels * 2;
            long totalFrames = dataLen / frameBytes;
            long firstFrame = Math.min(totalFrames, startMs * rate / 1000L);
            long lastFrame = endMs >= Long.MAX_VALUE / rate ? totalFrames : Math.min(totalFrames, endMs * rate / 1000L);
            if (lastFrame <= firstFrame) return false;
            int outCh = Math.min(2, channels);
            consumer.onFormat(rate, outCh);
            raf.seek(dataStart + firstFrame * frameBytes);
            int blockFrames = 4096;
            byte[] raw = new byte[blockFrames * frameBytes];
            short[] all = new short[blockFrames * channels];
            short[] pcm = new short[blockFrames * outCh];
            long pos = firstFrame;
            while (pos < lastFrame) {
                int frames = (int) Math.min(blockFrames, lastFrame - pos);
                raf.readFully(raw, 0, frames * frameBytes);
                ByteBuffer.wrap(raw, 0, frames * frameBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(all, 0, frames * channels);
                for (int i = 0; i < frames; i++) {
                    for (int c = 0; c < outCh; c++) pcm[i * outCh + c] = all[i * channels + c];
                }
                consumer.onPcm(pcm, frames);
                pos += frames;
                if (cb != null) cb.onProgress((int) (80 * (pos - firstFrame) / (lastFrame - firstFrame)));
            }
            return true;
        }
    }

    private static boolean decodeWithCodec(File in, long startMs, long endMs, PcmConsumer consumer, ProgressCallback cb) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        try {
            extractor.setDataSource(in.getAbsolutePath());
            int track = findTrack(extractor, "audio/");
            if (track < 0) return false;
            extractor.selectTrack(track);
            MediaFormat format = extractor.getTrackFormat(track);
            long durationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0L;
            long startUs = startMs * 1000L;
            long endUs = endMs >= Long.MAX_VALUE / 1000L ? Long.MAX_VALUE : endMs * 1000L;
            if (startUs > 0) extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            long spanUs = Math.max(1L, Math.min(endUs, durationUs > 0 ? durationUs : endUs) - startUs);

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean formatSent = false, inputDone = false, outputDone = false;
            short[] pcm = new short[0];
            while (!outputDone) {
                if (!inputDone) {
                    int inIdx = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (inIdx >= 0) {
                        ByteBuffer inBuf = decoder.getInputBuffer(inIdx);
                        int size = extractor.readSampleData(inBuf, 0);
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
                int outIdx = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outFormat = decoder.getOutputFormat();
                    rate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (outIdx >= 0) {
                    if (info.size > 0 && channels > 0) {
                        ByteBuffer outBuf = decoder.getOutputBuffer(outIdx);
                        outBuf.position(info.offset);
                        outBuf.limit(info.offset + info.size);
                        ShortBuffer samples = outBuf.order(ByteOrder.nativeOrder()).asShortBuffer();
                        int frames = samples.remaining() / channels;
                        long t0 = info.presentationTimeUs;
                        int skip = t0 < startUs ? (int) Math.min(frames, (startUs - t0) * rate / 1000000L) : 0;
                        int keep = endUs == Long.MAX_VALUE ? frames : (int) Math.max(0, Math.min(frames, (endUs - t0) * rate / 1000000L));
                        if (keep > skip) {
                            int outCh = Math.min(2, channels);
                            if (!formatSent) {
                                consumer.onFormat(rate, outCh);
                                formatSent = true;
                            }
                            short[] all = new short[frames * channels];
                            samples.get(all);
                            int n = keep - skip;
                            if (pcm.length < n * outCh) pcm = new short[n * outCh];
                            for (int i = 0; i < n; i++) {
                                for (int c = 0; c < outCh; c++) pcm[i * outCh + c] = all[(skip + i) * channels + c];
                            }
                            consumer.onPcm(pcm, n);
                            if (cb != null) cb.onProgress((int) Math.max(0, Math.min(80, 80 * (t0 - startUs) / spanUs)));
                        }
                    }
                    decoder.releaseOutputBuffer(outIdx, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outputDone = true;
                }
            }
            return formatSent;
        } finally {
            if (decoder != null) {
                try { decoder.stop(); } catch (Throwable ignored) {}
                try { decoder.release(); } catch (Throwable ignored) {}
            }
            extractor.release();
        }
    }

    static int findTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) return i;
        }
        return -1;
    }

    /** Encodes 16-bit little-endian PCM to AAC-LC in an MP4 container. */
    private static boolean encodeAac(File pcmFile, int rate, int channels, File out, int bitrate) throws IOException {
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        MediaMuxer muxer = null;
        boolean muxerStarted = false;
        try (InputStream pcm = new FileInputStream(pcmFile)) {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            if (out.exists()) out.delete();
            muxer = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            int frameBytes = channels * 2;
            byte[] chunk = new byte[8192];
            long framesQueued = 0;
            int track = -1;
            int samplesWritten = 0;
            boolean inputDone = false, outputDone = false;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (!outputDone) {
                if (!inputDone) {
                    int inIdx = encoder.dequeueInputBuffer(TIMEOUT_US);
                    if (inIdx >= 0) {
                        ByteBuffer inBuf = encoder.getInputBuffer(inIdx);
                        inBuf.clear();
                        int want = Math.min(inBuf.remaining(), chunk.length) / frameBytes * frameBytes;
                        int got = readFully(pcm, chunk, want);
                        long pts = framesQueued * 1000000L / rate;
                        if (got <= 0) {
                            encoder.queueInputBuffer(inIdx, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            inBuf.put(chunk, 0, got);
                            encoder.queueInputBuffer(inIdx, 0, got, pts, 0);
                            framesQueued += got / frameBytes;
                        }
                    }
                }
                int outIdx = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                    muxerStarted = true;
                } else if (outIdx >= 0) {
                    ByteBuffer outBuf = encoder.getOutputBuffer(outIdx);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) info.size = 0;
                    if (info.size > 0 && muxerStarted) {
                        outBuf.position(info.offset);
                        outBuf.limit(info.offset + info.size);
                        muxer.writeSampleData(track, outBuf, info);
                        samplesWritten++;
                    }
                    encoder.releaseOutputBuffer(outIdx, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outputDone = true;
                }
            }
            return samplesWritten > 0;
        } finally {
            try { encoder.stop(); } catch (Throwable ignored) {}
            try { encoder.release(); } catch (Throwable ignored) {}
            if (muxer != null) {
                try { if (muxerStarted) muxer.stop(); } catch (Throwable ignored) {}
                try { muxer.release(); } catch (Throwable ignored) {}
            }
        }
    }

    private static int readFully(InputStream in, byte[] buf, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int n = in.read(buf, total, len - total);
            if (n < 0) break;
            total += n;
        }
        return total;
    }

    private static void writeWavHeader(File wav, int rate, int channels, long dataBytes) throws IOException {
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes("US-ASCII")).putInt((int) (36 + dataBytes)).put("WAVE".getBytes("US-ASCII"));
        h.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        h.put("data".getBytes("US-ASCII")).putInt((int) dataBytes);
        try (RandomAccessFile raf = new RandomAccessFile(wav, "rw")) {
            raf.seek(0);
            raf.write(h.array());
        }
    }
}
