package com.quavador;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavador.common.AIConstant;
import com.quavador.common.JSONUtil;

import org.json.JSONObject;

/**
 * 引擎返回的一条结果。resultObject is a String for a JSON message and a byte[] for a binary one,
 * as resultType says. It crosses the binder to the client, so it is Parcelable.
 */
public class AIResult implements Parcelable {

    private Object resultObject;
    private String recordId;
    private long timestamp;
    private int responseType;
    private int resultType;
    private boolean last;

    public AIResult() {
    }

    public Object getResultObject() {
        return resultObject;
    }

    public void setResultObject(Object resultObject) {
        this.resultObject = resultObject;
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

    /**
     * @return the callback type of the request, e.g. 5 for wakeup
     */
    public int getResponseType() {
        return responseType;
    }

    public void setResponseType(int responseType) {
        this.responseType = responseType;
    }

    /**
     * @return {@link AIConstant#AIENGINE_MESSAGE_TYPE_JSON} or {@link AIConstant#AIENGINE_MESSAGE_TYPE_BIN}
     */
    public int getResultType() {
        return resultType;
    }

    public void setResultType(int resultType) {
        this.resultType = resultType;
    }

    /**
     * @return true for the last result of a record
     */
    public boolean isLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    /**
     * A JSON summary; a binary result shows only its length.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        JSONUtil.putQuietly(json, "recordId", recordId);
        JSONUtil.putQuietly(json, "timestamp", timestamp);
        JSONUtil.putQuietly(json, "responseType", responseType);
        JSONUtil.putQuietly(json, "resultType", resultType);
        JSONUtil.putQuietly(json, "last", last);
        if (resultObject instanceof byte[]) {
            JSONUtil.putQuietly(json, "resultObject", "<" + ((byte[]) resultObject).length + " bytes>");
        } else {
            JSONUtil.putQuietly(json, "resultObject", resultObject);
        }
        return json.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The result object goes last, after a marker: 1 for a String, 2 for a byte[], 0 for none.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(recordId);
        dest.writeLong(timestamp);
        dest.writeInt(responseType);
        dest.writeInt(resultType);
        dest.writeInt(last ? 1 : 0);
        if (resultObject instanceof String) {
            dest.writeInt(1);
            dest.writeString((String) resultObject);
        } else if (resultObject instanceof byte[]) {
            dest.writeInt(2);
            dest.writeByteArray((byte[]) resultObject);
        } else {
            dest.writeInt(0);
        }
    }

    public static final Parcelable.Creator<AIResult> CREATOR = new Parcelable.Creator<AIResult>() {
        @Override
        public AIResult createFromParcel(Parcel source) {
            AIResult result = new AIResult();
            result.recordId = source.readString();
            result.timestamp = source.readLong();
            result.responseType = source.readInt();
            result.resultType = source.readInt();
            result.last = source.readInt() != 0;
            int kind = source.readInt();
            if (kind == 1) {
                result.resultObject = source.readString();
            } else if (kind == 2) {
                result.resultObject = source.createByteArray();
            }
            return result;
        }

        @Override
        public AIResult[] newArray(int size) {
            return new AIResult[size];
        }
    };
}
