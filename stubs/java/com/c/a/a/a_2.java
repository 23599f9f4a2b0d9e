// Stand-in for the audio-recorder library's recorder (the code names it com.c.a.a.a_2; not served): records through android.media.MediaRecorder into the given file; start and pause report on the main Looper.
package com.c.a.a;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class a_2 {
    private static final String TAG = "AudioRecorder";

    /** Recording settings; a is MPEG-4 / AAC mono from the microphone. */
    public static final class a_3 {
        public static final a_3 a = new a_3(MediaRecorder.AudioSource.MIC, MediaRecorder.OutputFormat.MPEG_4,
                MediaRecorder.AudioEncoder.AAC, 44100, 64000, 1);

        final int audioSource;
        final int outputFormat;
        final int audioEncoder;
        final int samplingRate;
        final int bitRate;
        final int channels;

        private a_3(int audioSource, int outputFormat, int audioEncoder, int samplingRate, int bitRate, int channels) {
            this.audioSource = audioSource;
            this.outputFormat = outputFormat;
            this.audioEncoder = audioEncoder;
            this.samplingRate = samplingRate;
            this.bitRate = bitRate;
            this.channels = channels;
        }
    }

    /** Told when recording has started or could not start. */
    public interface d {
        void onStarted();

        void onException(Exception e);
    }

    /** Told when recording has been paused (the file is complete) or could not be. */
    public interface c {
        void onPaused(String fileName);

        void onException(Exception e);
    }

    private final String fileName;
    private final a_3 config;
    private final boolean loggable;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MediaRecorder mediaRecorder;
    private RandomAccessFile output;

    a_2(String fileName, a_3 config, boolean loggable) {
        this.fileName = fileName;
        this.config = config;
        this.loggable = loggable;
    }

    public synchronized void start(final d listener) {
        Exception failure = null;
        try {
            if (mediaRecorder != null) {
                throw new IllegalStateException("already recording " + fileName);
            }
            File file = new File(fileName);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            output = new RandomAccessFile(file, "rw");
            output.setLength(0);
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(config.audioSource);
            mediaRecorder.setOutputFormat(config.outputFormat);
            mediaRecorder.setAudioEncoder(config.audioEncoder);
            mediaRecorder.setAudioSamplingRate(config.samplingRate);
            mediaRecorder.setAudioEncodingBitRate(config.bitRate);
            mediaRecorder.setAudioChannels(config.channels);
            mediaRecorder.setOutputFile(output.getFD());
            mediaRecorder.prepare();
            mediaRecorder.start();
            log("started " + fileName);
        } catch (Exception e) {
            log("start failed: " + e);
            release();
            failure = e;
        }
        final Exception result = failure;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (result == null) {
                    listener.onStarted();
                } else {
                    listener.onException(result);
                }
            }
        });
    }

    /** Stops recording and completes the file. */
    public synchronized void pause(final c listener) {
        Exception failure = null;
        try {
            if (mediaRecorder == null) {
                throw new IllegalStateException("not recording " + fileName);
            }
            mediaRecorder.stop();
            log("paused " + fileName);
        } catch (Exception e) {
            log("pause failed: " + e);
            failure = e;
        }
        release();
        final Exception result = failure;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (result == null) {
                    listener.onPaused(fileName);
                } else {
                    listener.onException(result);
                }
            }
        });
    }

    private void release() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException ignored) {
            }
            output = null;
        }
    }

    private void log(String message) {
        if (loggable) {
            Log.d(TAG, message);
        }
    }
}
