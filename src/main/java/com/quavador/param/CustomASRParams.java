/*
 * Cloud ASR parameters for a customer grammar. setGrammar stores a hash of the grammar in shared
 * preferences and reports whether it changed. toJSON appends that stored hash to the user id as
 * userkey and, depending on mode, picks either gram.decode with the ebnf grammar or cn.asr.rec.
 */
package com.quavador.param;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quavador.AIEngineConfig;
import com.quavador.common.AIConstant;
import com.quavador.common.JSONUtil;
import com.quavador.common.Log;

import org.json.JSONObject;

/**
 * 客户定制化参数
 */
public class CustomASRParams extends CloudASRParams {
    public static final String TAG = CustomASRParams.class.getCanonicalName();
    /**
     * Opened when the object is created, so AIEngineConfig's context must already be set.
     */
    private SharedPreferences QUAVADOR_SP = AIEngineConfig.getContext()
            .getSharedPreferences("QUAVADOR_PREF", Context.MODE_PRIVATE);
    private static final String QUAVADOR_USERKEY_ID = "QUAVADOR_PREFKEY_USERKEY_ID";
    private int mode;
    private String grammar;

    /**
     * @return {@link #grammar}
     */
    public String getGrammar() {
        return grammar;
    }

    /**
     * @return {@link #mode}
     */
    public int getMode() {
        return mode;
    }

    /**
     * @return true: 语法文件发生变化, false: 语法文件没有变化.
     */
    public boolean setGrammar(String ebnf) {
        // whether the stored grammar hash changed
        boolean isCustomerOutdated = false;
        // An empty or null grammar is logged and ignored: the previous grammar stays and the
        // result is false.
        if (TextUtils.isEmpty(ebnf)) {
            Log.e(TAG, "Invalid grammar");
        } else {
            grammar = ebnf;
            // The key is String.hashCode of the whole text written in decimal, so the same text
            // always gives the same key.
            String nowUserKey = grammar.hashCode() + "";
            String localUserKey = QUAVADOR_SP.getString(QUAVADOR_USERKEY_ID, null);
            Log.i(TAG, "grammar= " + ebnf);
            Log.i(TAG, "local_grammar_hash= " + localUserKey);
            // True on first use or after any change of grammar; the new hash is saved with commit,
            // which writes synchronously.
            if (localUserKey == null || !nowUserKey.equals(localUserKey)){
                SharedPreferences.Editor editor = QUAVADOR_SP.edit();
                editor.putString(QUAVADOR_USERKEY_ID, nowUserKey);
                editor.commit();
                isCustomerOutdated = true;
            }
        }
        return isCustomerOutdated;
    }

    // 0: gram.decode with the grammar
    // 1: cn.asr.rec
    public void setMode(int mode) {
        // Values outside 0 to 1 fall back to the ASR mode instead of being rejected.
        if (mode < 0 || mode > 1) {
            Log.e(TAG, "Invalid mode");
            this.mode = AIConstant.CUSTOMASR_MODE_ASR;
        } else {
            this.mode = mode;
            Log.i(TAG, "set mode = " + mode);
        }
    }

    @Override
    public JSONObject toJSON() {
        // Preferences are read again here, so whatever hash was last saved is used.
        SharedPreferences QUAVADOR_SP = AIEngineConfig.getContext()
                .getSharedPreferences("QUAVADOR_PREF", Context.MODE_PRIVATE);
        String userKey = getUserId();
        String localUserKey = QUAVADOR_SP.getString(QUAVADOR_USERKEY_ID, null);
        // For example, user id u1 and stored hash 12345 give userkey u112345; with no stored hash
        // the text null is appended.
        userKey = userKey + localUserKey;
        JSONUtil.putQuietly(paramsJson, "userkey", userKey);
        // Core type and ebnf are set before delegating to super.toJSON, which builds the returned
        // object; a mode matching neither constant leaves the core type unchanged.
        if (mode == AIConstant.CUSTOMASR_MODE_GENERATE) {
            setCoreType("gram.decode");
            Log.i(TAG, "set core type = gram.decode");
            JSONUtil.putQuietly(paramsJson, "ebnf", grammar);
        }
        if (mode == AIConstant.CUSTOMASR_MODE_ASR) {
            setCoreType("cn.asr.rec");
            Log.i(TAG, "set core type = cn.asr.rec");
        }
        return super.toJSON();
    }

}
