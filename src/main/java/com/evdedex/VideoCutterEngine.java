package com.evdedex;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.builder.FragmentedMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.googlecode.mp4parser.util.Matrix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.List;

public class VideoCutterEngine {

    private static final String TAG = "VideoCutterEngine";

    public interface OnProgressListener {
        void onProgressUpdate(int progress);
    }

    /**
     * Potong video berbasis milidetik, dengan titik potong disesuaikan ke sync sample (I-Frame).
     * Jika pemotongan gagal, berkas sumber disalin apa adanya ke berkas hasil.
     * @param fileInput Berkas MP4 sumber
     * @param fileOutput Berkas MP4 hasil potongan
     * @param startMs Posisi awal potongan dalam milidetik
     * @param endMs Posisi akhir potongan dalam milidetik
     * @param muteAudio Jika true, menonaktifkan jalur audio (Senyapkan Suara)
     * @param listener Pelacak progres
     * @return true jika berkas hasil ada dan lebih dari 1024 byte, false jika gagal
     */
    public static boolean potongVideoPresisi(File fileInput, File fileOutput, long startMs, long endMs, boolean muteAudio, OnProgressListener listener) {
        // Inputs of 1024 bytes or less are rejected, matching the output size check.
        if (fileInput == null || !fileInput.exists() || fileInput.length() < 1024 || fileOutput == null) {
            Log.e(TAG, "Berkas input video tidak valid atau kosong.");
            return false;
        }
        // An output left from an earlier run could otherwise pass the final size check.
        if (fileOutput.exists()) {
            fileOutput.delete();
        }

        // Ambil rotasi dan durasi video asli
        MediaMetadataRetriever retriever = null;
        FileInputStream fis = null;
        int rotationDegrees = 0;
        long videoDurationFromRetriever = 0;
        try {
            retriever = new MediaMetadataRetriever();
            fis = new FileInputStream(fileInput);
            retriever.setDataSource(fis.getFD());

            String rotationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (rotationStr != null) {
                // If this parse throws, the duration is never read and both values stay 0.
                rotationDegrees = Integer.parseInt(rotationStr);
            }

            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durationStr != null) {
                videoDurationFromRetriever = Long.parseLong(durationStr);
            }
        } catch (Throwable ignored) {
        } finally {
            try {
                if (retriever != null) {
                    retriever.release();
                }
            } catch (Throwable ignored) {}
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Throwable ignored) {}
        }
        // Brings any rotation into 0..359, for example -90 becomes 270.
        final int targetRotation = (rotationDegrees % 360 + 360) % 360;

        FileDataSourceImpl dataSource = null;
        try {
            if (listener != null) {
                listener.onProgressUpdate(10);
            }

            dataSource = new FileDataSourceImpl(fileInput);
            Movie videoAsli = MovieCreator.build(dataSource);
            List<Track> semuaTrek = videoAsli.getTracks();

            if (semuaTrek == null || semuaTrek.isEmpty()) {
                Log.w(TAG, "Tidak ditemukan trek pada MP4, menyalin berkas langsung.");
                ThemeHelper.copyFile(fileInput, fileOutput);
                return fileOutput.exists() && fileOutput.length() > 1024;
            }

            if (listener != null) {
                listener.onProgressUpdate(30);
            }

            Movie videoHasil = new Movie();
            double startSec = Math.max(0.0, startMs / 1000.0);
            // Jika endMs tidak lebih besar dari startMs, pakai durasi dari metadata atau startSec + 60 detik
            double endSec = (endMs > startMs) ? (endMs / 1000.0) : ((videoDurationFromRetriever > startMs) ? (videoDurationFromRetriever / 1000.0) : (startSec + 60.0));

            boolean sudahDikoreksiSinkronisasi = false;

            // Koreksi presisi depan & belakang berdasarkan spasi Sync Sample (I-Frame) pada trek Video Utama
            for (Track trek : semuaTrek) {
                boolean isVideoTrack = "vide".equalsIgnoreCase(trek.getHandler()) ||
                                      (trek.getTrackMetaData() != null && "video".equalsIgnoreCase(trek.getTrackMetaData().getLanguage()));
                if (isVideoTrack && trek.getSyncSamples() != null && trek.getSyncSamples().length > 0) {
                    if (!sudahDikoreksiSinkronisasi) {
                        // The start moves back to a sync sample at or before it, and the end moves
                        // forward to the first sync sample after it. Only the first video track
                        // with sync samples decides this, and every other track is then cut at the
                        // same seconds.
                        startSec = koreksiWaktuKeSyncSample(trek, startSec, false);
                        endSec = koreksiWaktuKeSyncSample(trek, endSec, true);
                        sudahDikoreksiSinkronisasi = true;
                    }
                }
            }

            if (listener != null) {
                listener.onProgressUpdate(50);
            }

            // Lakukan pemotongan pada semua trek dengan rentang waktu yang sama
            for (Track trek : semuaTrek) {
                boolean isAudioTrack = "soun".equalsIgnoreCase(trek.getHandler()) ||
                                      (trek.getTrackMetaData() != null && "sound".equalsIgnoreCase(trek.getTrackMetaData().getLanguage()));
                
                // Jika muteAudio aktif, buang seluruh trek audio
                if (muteAudio && isAudioTrack) {
                    continue;
                }

                long sampleAwal = 0;
                long sampleAkhir = -1;
                long currentSample = 0;
                double timeStamp = 0;
                double lastTimeStamp = -1;

                long[] sampleDurations = trek.getSampleDurations();
                // Durations are in timescale ticks, for example 3000 ticks at 90000 is about
                // 0.0333 s.
                double timescale = trek.getTrackMetaData().getTimescale();

                for (int i = 0; i < sampleDurations.length; i++) {
                    long delta = sampleDurations[i];
                    // The strict > check skips samples with zero duration, so among samples
                    // sharing a timestamp the first one is kept. sampleAwal ends as the last
                    // sample starting at or before startSec.
                    if (timeStamp > lastTimeStamp && timeStamp <= startSec) sampleAwal = currentSample;
                    // sampleAkhir is the last sample starting at or before endSec. CroppedTrack
                    // treats its end index as exclusive, so that sample is not included.
                    if (timeStamp > lastTimeStamp && timeStamp <= endSec) sampleAkhir = currentSample;
                    lastTimeStamp = timeStamp;
                    timeStamp += delta / timescale;
                    currentSample++;
                }

                if (sampleAwal < 0) sampleAwal = 0;
                // -1 means no sample starts at or before endSec. In that case the cut runs to the
                // end of the track.
                if (sampleAkhir < 0 || sampleAkhir > trek.getSamples().size()) sampleAkhir = trek.getSamples().size();

                // Buat trek potongan (CroppedTrack) dari rentang sampel ini
                if (sampleAwal < sampleAkhir) {
                    CroppedTrack trekPotongan = new CroppedTrack(trek, sampleAwal, sampleAkhir);
                    if (trekPotongan.getTrackMetaData() != null) {
                        // The matrix is set on every cropped track, including audio. Only exactly
                        // 90, 180 and 270 rotate; any other value gets ROTATE_0.
                        if (targetRotation == 90) {
                            trekPotongan.getTrackMetaData().setMatrix(Matrix.ROTATE_90);
                        } else if (targetRotation == 180) {
                            trekPotongan.getTrackMetaData().setMatrix(Matrix.ROTATE_180);
                        } else if (targetRotation == 270) {
                            trekPotongan.getTrackMetaData().setMatrix(Matrix.ROTATE_270);
                        } else {
                            trekPotongan.getTrackMetaData().setMatrix(Matrix.ROTATE_0);
                        }
                    }
                    videoHasil.addTrack(trekPotongan);
                } else {
                    Log.w(TAG, "Rentang sampel kosong, trek dilewati.");
                }
            }

            if (listener != null) {
                listener.onProgressUpdate(75);
            }

            // Muxing trek-trek yang sudah dipotong menjadi file MP4 baru
            Container containerBaru;
            try {
                containerBaru = new DefaultMp4Builder().build(videoHasil);
            } catch (Throwable e) {
                // Used only when the default builder throws.
                containerBaru = new FragmentedMp4Builder().build(videoHasil);
            }

            if (listener != null) {
                listener.onProgressUpdate(90);
            }

            try (FileOutputStream fos = new FileOutputStream(fileOutput);
                 FileChannel fc = fos.getChannel()) {
                containerBaru.writeContainer(fc);
            }

            if (listener != null) {
                listener.onProgressUpdate(100);
            }

            return fileOutput.exists() && fileOutput.length() > 1024;

        } catch (Throwable e) {
            Log.e(TAG, "Gagal memotong video lewat MP4Parser: " + e.getMessage());
            try {
                ThemeHelper.copyFile(fileInput, fileOutput);
                return fileOutput.exists() && fileOutput.length() > 1024;
            } catch (Throwable ignored) {
                return false;
            }
        } finally {
            if (dataSource != null) {
                try {
                    dataSource.close();
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Potong video dari Uri (misalnya dari galeri perangkat atau kotak pilihan Android).
     * Akan otomatis membuat berkas cache sementara untuk diproses dengan MP4Parser.
     * @param context Konteks aplikasi
     * @param uriInput Uri video sumber
     * @param fileOutput Berkas MP4 tujuan hasil potong
     * @param startMs Posisi awal potongan dalam milidetik
     * @param endMs Posisi akhir potongan dalam milidetik
     * @param muteAudio Jika true, menonaktifkan jalur audio (Senyapkan Suara)
     * @param listener Pelacak progres
     * @return true jika berhasil dipotong, false jika gagal
     */
    public static boolean potongVideoDariUri(Context context, Uri uriInput, File fileOutput, long startMs, long endMs, boolean muteAudio, OnProgressListener listener) {
        if (context == null || uriInput == null || fileOutput == null) return false;

        // The timestamp keeps concurrent calls from sharing one cache file.
        File fileInputCache = new File(context.getCacheDir(), "temp_input_trim_" + System.currentTimeMillis() + ".mp4");
        if (fileInputCache.exists()) {
            fileInputCache.delete();
        }

        try {
            if (listener != null) {
                listener.onProgressUpdate(5);
            }

            // Alirkan konten Uri ke berkas cache lokal
            try (InputStream is = context.getContentResolver().openInputStream(uriInput);
                 FileOutputStream fos = new FileOutputStream(fileInputCache)) {
                // Returning here still runs the finally block, which removes the empty cache file.
                if (is == null) return false;
                byte[] buffer = new byte[16384];
                int bytesRead;
                while ((bytesRead = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                }
                fos.flush();
            }

            // Proses pemotongan presisi dari berkas cache lokal
            return potongVideoPresisi(fileInputCache, fileOutput, startMs, endMs, muteAudio, listener);

        } catch (Exception e) {
            Log.e(TAG, "Gagal membaca Uri video untuk dipotong: " + e.getMessage());
            return false;
        } finally {
            // Bersihkan berkas cache sementara video dari ruang penyimpanan
            if (fileInputCache.exists()) {
                fileInputCache.delete();
            }
        }
    }

    /**
     * Helper untuk mengoreksi stempel waktu ke posisi Sinkronisasi I-Frame terdekat.
     */
    private static double koreksiWaktuKeSyncSample(Track track, double targetTime, boolean ambilPalingDepan) {
        long[] syncSamples = track.getSyncSamples();
        if (syncSamples == null || syncSamples.length == 0) return targetTime;

        double[] syncTimes = new double[syncSamples.length];
        long currentSample = 0;
        double currentTime = 0;
        long[] sampleDurations = track.getSampleDurations();
        double timescale = track.getTrackMetaData().getTimescale();

        for (int i = 0; i < sampleDurations.length; i++) {
            long delta = sampleDurations[i];
            // Sync sample numbers are 1-based while currentSample counts from 0, hence the +1. The
            // binary search assumes syncSamples is sorted ascending.
            int syncIndex = Arrays.binarySearch(syncSamples, currentSample + 1);
            if (syncIndex >= 0) {
                syncTimes[syncIndex] = currentTime;
            }
            currentTime += delta / timescale;
            currentSample++;
        }

        // Starts at 0, so a start target earlier than the first sync sample snaps to 0 seconds.
        double bestTime = 0;
        // With sync samples at 0, 2 and 4 s, a start of 3.1 s becomes 2.0 and an end of 3.1 s
        // becomes 4.0. An end of 5.0 s stays 5.0, while a start of 5.0 s becomes 4.0.
        for (double syncTime : syncTimes) {
            if (syncTime > targetTime) {
                return ambilPalingDepan ? syncTime : bestTime;
            }
            bestTime = syncTime;
        }
        return ambilPalingDepan ? targetTime : syncTimes[syncTimes.length - 1];
    }
}
