/*
 * Replays a byte array from SpeechParams as if it were live microphone input. start() calls
 * onRecordStarted, then a background thread cuts the data into 100 ms frames. If the data begins
 * with RIFF, the first 44 bytes are skipped. Each frame goes to onBufferReceived, with sleeps so
 * delivery keeps pace with real time, and the thread ends with onRecordStopped. With simulateSpeed
 * false, all the data goes out in one callback. The listener is read on that thread, so it should
 * be set before start(); instances come only from create().
 */
package com.quavador.audio;

import com.quavador.AISampleRate;
import com.quavador.common.Log;
import com.quavador.speech.SpeechParams;

public  class MockAudioRecord implements IAudioRecord {

    public final static String TAG = MockAudioRecord.class.getCanonicalName();

    private byte[] audioData;

    private AIRecordListener recordListener;

    private AISampleRate sampleRate;

    /**
     * Mono at two bytes per sample; calcAudioSize, the frame size in start and getAudioEncoding
     * all read these two fields.
     */
    private static int bytesPerSample = 2;//per sample use 2 byte.

    private static int channelCount = 1;

    private boolean simulateSpeed = true;// 是否模拟发送速度，true:模拟，false:高速发送

    private int feedIntervalMs = 100; // 发送时间间隔 毫秒 默认100ms

    private MockAudioRecord(SpeechParams params) {
        this.simulateSpeed = params.isSimulateSpeed();
        audioData = params.getData();
        sampleRate = params.getSampleRate();
    }


    public static IAudioRecord create(SpeechParams params) {
        return new MockAudioRecord(params);
    }

    @Override
    public int calcAudioSize(int calcMs) {
        // This is rate * channels * bytes per sample, times calcMs / 1000, in long so a minute
        // doesn't overflow; at 16000 Hz 100 ms gives 3200.
        int frames = sampleRate.getValue() * channelCount * bytesPerSample;
        return (int) ((long) frames * calcMs / 1000);
    }


    @Override
    public void cancel() {
        stop();
    }


    @Override
    public int getAudioChannel() {
        return channelCount;
    }


    /**
     * Returns the sample width in bytes (2) from bytesPerSample.
     */
    @Override
    public int getAudioEncoding() {
        return bytesPerSample;
    }


    @Override
    public AISampleRate getSampleRate() {
        return sampleRate;
    }

    @Override
    public void release() {

    }

    @Override
    public void setAIRecordListener(AIRecordListener recordListener) {
        this.recordListener = recordListener;
    }

    /**
     * Calls onRecordStarted on the caller's thread, then starts a new playback thread and returns
     * true without waiting. It returns false only if something throws before the thread starts,
     * and each call starts another thread over the same data.
     */
    @Override
    public synchronized boolean start() {
        try {

            if (recordListener != null) {
                recordListener.onRecordStarted();
            }
            new Thread() {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                    int totalFeedSize = 0;
                    assert audioData != null : "data is null";
                    int speed = channelCount * sampleRate.getValue() * bytesPerSample / 1000; // speed:16000*2*1/1000=32 bytes/ms
                    int frameSize = speed * feedIntervalMs;// // 每帧大小：32bytes/ms * 100ms = 3200 bytes
                    int segmentSize = simulateSpeed ? frameSize : audioData.length;
                    // One buffer is reused for every callback, so its contents are overwritten on
                    // the next pass; in fast mode it is sized to the whole data.
                    byte[] bytes = new byte[segmentSize];
                    int start = 0;
                    int end =0;
                    //wav 文件需要把前44字节去掉
                    if (audioData != null && audioData.length >= 4 && audioData[0] == 'R' && audioData[1] == 'I' && audioData[2] == 'F' && audioData[3] == 'F') {
                    	// Only the four RIFF bytes are checked; the header is then taken as a
                    	// fixed 44 bytes.
                    	start = end =44;
                    }
                    long t1 = System.currentTimeMillis();
                    try {
                        while (true) {
                            // Advances one frame while more than a full frame remains, otherwise
                            // takes the rest. If the data after the header is an exact multiple of
                            // frameSize, the last full frame is followed by one more pass with
                            // segmentSize 0. That empty buffer still reaches onBufferReceived
                            // before the loop ends.
                            if(end + frameSize < audioData.length && simulateSpeed){
                                end = end + frameSize;
                            }else{
                                end = audioData.length;
                            }
                            segmentSize = end - start ;
                            System.arraycopy(audioData,start,bytes,0,segmentSize);
                            totalFeedSize = totalFeedSize +segmentSize ;//发送的总字节数

                            if (recordListener != null) {
                                recordListener.onBufferReceived(bytes, segmentSize);
                            }
                            //==============模拟真实录音 尽量按真实的帧大小去发送doa==================
                            long curTime = System.currentTimeMillis();
                            // 1.如果segmentSize < 3200  ,说明已经发送到文件尾部了，直接发送并退出
                            if(segmentSize != frameSize || !simulateSpeed){
                                break;
                            }
                            // 2.模拟按3200byte(100ms)的帧长发送，发送n帧时应该耗时n*100ms，如果发送帧的耗时小于真实的耗时，
                            // 说明发送太快了，需要进行休眠
                            if((totalFeedSize/speed)-(curTime-t1) > 0  ){
                                // totalFeedSize/speed is the playback time already sent, in ms.
                                // For example, three 3200-byte frames at 32 bytes/ms make 300 ms;
                                // if 120 ms have passed since t1, the thread sleeps 180 ms.
                                Thread.sleep((totalFeedSize/speed)-(curTime-t1));
                            }
                            start = end ;
                        }
                        long t2 = System.currentTimeMillis();
                        Log.i(TAG, "tital cost time:" + (t2 - t1)  + ", totalFeedSize = " + totalFeedSize + " , dataSize = " + audioData.length);
                        if (recordListener != null) {
                            recordListener.onRecordStopped();
                        }
                    } catch (Exception e) {
                        // Any failure in the loop, including an interrupted sleep, ends playback
                        // with onException instead of onRecordStopped.
                        recordListener.onException(new RuntimeException("模拟录音异常停止"));
                        e.printStackTrace();
                    }
                }
            }.start();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Does nothing, as do cancel and release, so a playback thread runs until the data ends or an
     * exception stops it.
     */
    @Override
    public void stop() {

    }
}
