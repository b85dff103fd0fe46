package com.quavador.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.quavador.AISampleRate;
import com.quavador.common.Log;

/**
 * The microphone, over android.media.AudioRecord: mono 16-bit PCM read on a background thread into
 * the listener, 100 ms at a time.
 */
public class AIAudioRecord implements IAudioRecord {

    public final static String TAG = AIAudioRecord.class.getCanonicalName();

    private static int bytesPerSample = 2;

    private static int channelCount = 1;

    private static int readIntervalMs = 100;

    private final AudioRecord audioRecord;

    private final AISampleRate sampleRate;

    private AIRecordListener recordListener;

    private Thread readThread;

    private volatile boolean reading = false;

    private volatile boolean cancelled = false;

    private boolean released = false;

    private AIAudioRecord(AudioRecord audioRecord, AISampleRate sampleRate) {
        this.audioRecord = audioRecord;
        this.sampleRate = sampleRate;
    }

    /**
     * @return the microphone, or null when it cannot be opened
     */
    public static AIAudioRecord create(AISampleRate sampleRate) {
        int rate = sampleRate.getValue();
        int readSize = rate * channelCount * bytesPerSample * readIntervalMs / 1000;
        int minSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        try {
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minSize, readSize * 2));
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord not initialized");
                record.release();
                return null;
            }
            return new AIAudioRecord(record, sampleRate);
        } catch (Exception e) {
            // IllegalArgumentException for bad settings, SecurityException without permission
            Log.e(TAG, "AudioRecord unavailable: " + e.getMessage());
            return null;
        }
    }

    @Override
    public int calcAudioSize(int calcMs) {
        int frames = sampleRate.getValue() * channelCount * bytesPerSample;
        return (int) ((long) frames * calcMs / 1000);
    }

    /**
     * Ends recording like stop(), but without onRecordStopped.
     */
    @Override
    public void cancel() {
        cancelled = true;
        reading = false;
    }

    @Override
    public int getAudioChannel() {
        return channelCount;
    }

    @Override
    public int getAudioEncoding() {
        return bytesPerSample;
    }

    @Override
    public AISampleRate getSampleRate() {
        return sampleRate;
    }

    /**
     * Stops reading without onRecordStopped and frees the AudioRecord; while the read thread is
     * still running, the thread frees it as it ends.
     */
    @Override
    public synchronized void release() {
        cancel();
        if (!released) {
            released = true;
            if (readThread == null) {
                audioRecord.release();
            }
        }
    }

    @Override
    public void setAIRecordListener(AIRecordListener recordListener) {
        this.recordListener = recordListener;
    }

    /**
     * Starts the microphone, calls onRecordStarted, then reads on a new thread until stop().
     */
    @Override
    public synchronized boolean start() {
        if (released || readThread != null) {
            return false;
        }
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            Log.e(TAG, "startRecording: " + e.getMessage());
            return false;
        }
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            return false;
        }
        reading = true;
        cancelled = false;
        if (recordListener != null) {
            recordListener.onRecordStarted();
        }
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        }, "AIAudioRecord");
        readThread.start();
        return true;
    }

    /**
     * Ends reading; the read thread then calls onRecordStopped.
     */
    @Override
    public void stop() {
        reading = false;
    }

    /**
     * Reads until stop, cancel or release. Reads are paced to real time: a microphone blocks
     * until its buffer is full, but a read that returns at once (a short or empty read, or a
     * test's audio source) is followed by a sleep instead of an immediate retry.
     */
    private void readLoop() {
        int speed = sampleRate.getValue() * channelCount * bytesPerSample / 1000; // bytes per ms
        byte[] buffer = new byte[speed * readIntervalMs];
        long total = 0;
        long t1 = System.currentTimeMillis();
        try {
            while (reading) {
                int n = audioRecord.read(buffer, 0, buffer.length);
                if (n < 0) {
                    // the listener is told the error code first
                    if (recordListener != null) {
                        recordListener.onBufferReceived(buffer, n);
                    }
                    throw new IllegalStateException("AudioRecord.read returned " + n);
                }
                if (n > 0 && !cancelled && recordListener != null) {
                    recordListener.onBufferReceived(buffer, n);
                }
                total += n;
                long ahead = total / speed - (System.currentTimeMillis() - t1);
                if (n < buffer.length || ahead > 0) {
                    Thread.sleep(Math.max(10, Math.min(ahead, readIntervalMs)));
                }
            }
            audioRecord.stop();
            if (!cancelled && recordListener != null) {
                recordListener.onRecordStopped();
            }
        } catch (Exception e) {
            if (!cancelled && recordListener != null) {
                recordListener.onException(e);
            }
        } finally {
            synchronized (this) {
                readThread = null;
                if (released) {
                    audioRecord.release();
                }
            }
        }
    }
}
