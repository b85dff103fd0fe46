/*
 * Holds one local capability's settings as a JSON object and publishes them nested under the
 * capability's core type name; subclasses add keys to config through their setters.
 */
package com.quavador.localservice;

import com.quavador.common.JSONUtil;

import org.json.JSONObject;

/**
 * 本地能力的配置父类{@link JSONConvertible}
 *
 */
public class BaseLocalConfig implements JSONConvertible {

    /**
     * 本地功能
     */
    private String coreType;
    /**
     * 配置的json格式
     */
    protected JSONObject config = new JSONObject();

    /**
     * 本地功能
     *
     * @return
     */
    public String getCoreType() {
        return coreType;
    }

    /**
     * 设置本地功能
     *
     * @param coreType
     */
    public void setCoreType(String coreType) {
        this.coreType = coreType;
    }

    /**
     * 设置本地资源文件
     *
     * @param resBinFile
     */
    public void setResBinFile(String resBinFile) {
        JSONUtil.putQuietly(config, "resBinFile", resBinFile);
    }

    /**
     * 设置资源文件夹
     *
     * @param resDir
     */
    public void setResDir(String resDir) {
        // Stored under the key dir, not resDir.
        JSONUtil.putQuietly(config, "dir", resDir);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject root = new JSONObject();

        // For example, core type cn.wakeup with config {"dir": "x"} gives {"cn.wakeup": {"dir":
        // "x"}}.
        JSONUtil.putQuietly(root, coreType, config);

        return root;

    }
}
