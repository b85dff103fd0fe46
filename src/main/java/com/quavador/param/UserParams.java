package com.quavador.param;

import com.quavador.common.JSONUtil;

import org.json.JSONObject;

/**
 * 用户参数
 *
 */
public final class UserParams {

    /**
     * 用户识别号
     */
    private String userId;
    /**
     * 配置的json格式
     */
    private JSONObject json = new JSONObject();

    /**
     * @return user id
     */
    public final String getUserId() {
        return userId;
    }

    /**
     * Set the user id to identify a user.
     *
     * @param userId
     */
    public final void setUserId(String userId) {
        // The field and the JSON are kept in step. toString serializes only the JSON.
        this.userId = userId;
        JSONUtil.putQuietly(json, "userId", userId);
    }

    /**
     * @return {@link #json}
     */
    public final JSONObject getJson() {
        return json;
    }

    @Override
    public final String toString() {
        return json.toString();
    }

}
