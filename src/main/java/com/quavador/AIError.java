package com.quavador;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavador.common.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 引擎错误信息。It crosses the binder to the client, so it is Parcelable.
 */
public class AIError implements Parcelable {

    private int errId;
    private String error;
    private String recordId;

    public AIError(int errId, String error) {
        this.errId = errId;
        this.error = error;
    }

    public AIError(int errId, String error, String recordId) {
        this(errId, error);
        this.recordId = recordId;
    }

    /**
     * Reads errId and error from the engine's error message, e.g. {"errId":70001,"error":"..."}.
     * Text that is not JSON is kept whole as the error, with errId -1.
     */
    public AIError(String json, String recordId) {
        this.recordId = recordId;
        try {
            JSONObject js = new JSONObject(json);
            errId = js.optInt("errId", -1);
            error = js.optString("error", null);
        } catch (JSONException e) {
            errId = -1;
            error = json;
        }
    }

    public int getErrId() {
        return errId;
    }

    public String getError() {
        return error;
    }

    public String getRecordId() {
        return recordId;
    }

    /**
     * @return {"errId":N,"error":"...","recordId":"..."}; absent values are left out
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        JSONUtil.putQuietly(json, "errId", errId);
        JSONUtil.putQuietly(json, "error", error);
        JSONUtil.putQuietly(json, "recordId", recordId);
        return json.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the order CREATOR reads them back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(errId);
        dest.writeString(error);
        dest.writeString(recordId);
    }

    public static final Parcelable.Creator<AIError> CREATOR = new Parcelable.Creator<AIError>() {
        @Override
        public AIError createFromParcel(Parcel source) {
            int errId = source.readInt();
            String error = source.readString();
            return new AIError(errId, error, source.readString());
        }

        @Override
        public AIError[] newArray(int size) {
            return new AIError[size];
        }
    };
}
