/*
 * Holds what is reported when recording becomes ready and flattens it for the binder:
 * writeToParcel writes recordId, timestamp and audioFile in that order, and CREATOR reads them
 * back in the same order into a new instance.
 */
package com.quavador.speech;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 录音就绪信息：the record id, when recording started, and the wav file it is saved to (null when
 * none). It crosses the binder to the client, so it is Parcelable.
 */
public class SpeechReadyInfo implements Parcelable {

    private String recordId;
    private long timestamp;
    private String audioFile;

    public SpeechReadyInfo() {
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getAudioFile() {
        return audioFile;
    }

    public void setAudioFile(String audioFile) {
        this.audioFile = audioFile;
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here and in createFromParcel must match; a new field has to go at the same
     * position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(recordId);
        dest.writeLong(timestamp);
        dest.writeString(audioFile);
    }

    public static final Parcelable.Creator<SpeechReadyInfo> CREATOR = new Parcelable.Creator<SpeechReadyInfo>() {
        @Override
        public SpeechReadyInfo createFromParcel(Parcel source) {
            SpeechReadyInfo info = new SpeechReadyInfo();
            // A null recordId or audioFile written with writeString comes back as null.
            info.recordId = source.readString();
            info.timestamp = source.readLong();
            info.audioFile = source.readString();
            return info;
        }

        @Override
        public SpeechReadyInfo[] newArray(int size) {
            return new SpeechReadyInfo[size];
        }
    };
}
