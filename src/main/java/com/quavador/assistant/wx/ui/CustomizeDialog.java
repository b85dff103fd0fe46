/*
 * Shows a translucent, title-less dialog that steps a voice-input session through its screens:
 * initialising, waiting for speech, volume while recording, waiting for recognition, the
 * recognised text, and errors. Callers move it along by calling the show methods in that order;
 * all but showInit and showError change nothing unless the dialog is already visible. The label on
 * end_btn carries the current stage, and onClick compares that label with string resources to pick
 * which CustomizeDialogListener callback to fire.
 */
package com.quavador.assistant.wx.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavador.AIError;
import com.quavador.assistant.wx.R;
import com.quavador.assistant.wx.util.Util;
import com.quavador.common.JSONResultParser;

public class CustomizeDialog extends Dialog implements View.OnClickListener {

    Context context;
    CustomizeDialogListener listener;

    Button config_btn;
    Button share_btn;
    Button end_btn;
    Button cancel_btn;
    TextView title_tv;
    TextView error_tv;
    EditText result_et;
    ImageView quavador_logo;
    TextView support_tv;
    ImageView volume_logo;
    ProgressBar asr_progress;

    /**
     * 构造方法
     * @param listener 用户行为的回调
     */
    public CustomizeDialog(Context context, CustomizeDialogListener listener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.context = context;
        this.listener = listener;
        // requestWindowFeature has to come before setContentView, as Android requires; the layout
        // then depends on Util.isWxVersionAbove45.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 4.5 版本及以上使用结束按钮在右边的布局
        if (Util.isWxVersionAbove45(context)) {
            setContentView(R.layout.custom_dialog_end_right);
        } else {
            setContentView(R.layout.custom_dialog_end_left);
        }

        initUI();

    }

    /**
     * 初始化UI
     */
    private void initUI() {
        // Views come from whichever of the two layouts the constructor set.
        config_btn = (Button) findViewById(R.id.config_btn);
        share_btn = (Button) findViewById(R.id.share_btn);
        end_btn = (Button) findViewById(R.id.end_btn);
        cancel_btn = (Button) findViewById(R.id.cancel_btn);

        config_btn.setOnClickListener(this);
        cancel_btn.setOnClickListener(this);
        share_btn.setOnClickListener(this);
        end_btn.setOnClickListener(this);

        title_tv = (TextView) findViewById(R.id.asr_title_tv);
        support_tv = (TextView) findViewById(R.id.support_text);
        if (support_tv != null) {
            // LinkMovementMethod makes links inside support_tv's text respond to taps.
            support_tv.setMovementMethod(LinkMovementMethod.getInstance());
        }

        error_tv = (TextView) findViewById(R.id.error_tv);
        result_et = (EditText) findViewById(R.id.result_et);
        quavador_logo = (ImageView) findViewById(R.id.quavador_logo);
        volume_logo = (ImageView) findViewById(R.id.volume_logo);
        asr_progress = (ProgressBar) findViewById(R.id.asr_progress);

    }

    /**
     * Replaces the callback target; passing null makes onClick ignore every click.
     */
    public void setListener(CustomizeDialogListener listener) {
        this.listener = listener;
    }

    /**
     * 显示 初始化界面
     */
    public void showInit() {
        // The title is set even while hidden, and show runs only when the dialog is not already
        // showing.
        title_tv.setText(context.getString(R.string.init_engine));
        if (!super.isShowing()) {
            show();
        }
    }

    /**
     * 等待语音录入
     */
    public void showOnBeginRecord() {
        if (super.isShowing()) {
            title_tv.setText(context.getString(R.string.speech_now));
            quavador_logo.setVisibility(View.VISIBLE);
            support_tv.setVisibility(View.VISIBLE);
            volume_logo.setVisibility(View.VISIBLE);
            asr_progress.setVisibility(View.INVISIBLE);
            result_et.setVisibility(View.INVISIBLE);
            error_tv.setVisibility(View.INVISIBLE);
            // The speak_over label is what onClick maps to onEndButtonClick.
            end_btn.setText(context.getString(R.string.speak_over));
            end_btn.setEnabled(true);
        }
    }

    /**
     * 对于用户说的话，会出现声音波纹
     * @param soundLevel 音量图片的级别
     */
    public void showRecording(int soundLevel) {
        if (super.isShowing()) {
            // The level picks what volume_logo's drawable displays; calls while hidden are
            // dropped.
            volume_logo.setImageLevel(soundLevel);
        }
    }

    /**
     * 语音录入结束以后，等语音识别返回结果
     */
    public void showASR() {
        if (super.isShowing()) {
            title_tv.setText(context.getString(R.string.asr_wait_info));
            quavador_logo.setVisibility(View.INVISIBLE);
            volume_logo.setVisibility(View.INVISIBLE);
            asr_progress.setVisibility(View.VISIBLE);
            support_tv.setVisibility(View.INVISIBLE);
            // end_btn stays disabled while waiting, so no stage callback fires until a result or
            // an error re-enables it.
            end_btn.setEnabled(false);
        }
    }

    /**
     * 用户说的话 经过语音识别处理以后的结果
     */
    public void showASRResult(JSONResultParser result) {
        if (super.isShowing()) {
            title_tv.setText(context.getString(R.string.asr_result_info));
            asr_progress.setVisibility(View.INVISIBLE);
            result_et.setVisibility(View.VISIBLE);
            // Recognised text goes into an editable field, and the send click passes whatever the
            // field holds at that moment, so user edits are what gets sent.
            result_et.setText(result.getRec());
            end_btn.setText(context.getString(R.string.send));
            end_btn.setEnabled(true);
        }
    }


    public void showInitError() {
        showError(context.getString(R.string.init_error_info));
    }

    public void showASRError(AIError error) {
        // The error id is turned into readable text by Util.getReadableErrorInfo.
        showError(Util.getReadableErrorInfo(error.getErrId()));
    }

    /**
     * Unlike the other stage methods, this applies its changes first and then shows the dialog if
     * hidden, so errors appear even before showInit; the again_text label routes the next end
     * click to onAgainButtonClick.
     */
    private void showError(String error) {
        title_tv.setText(context.getString(R.string.opps));
        error_tv.setText(error);

        quavador_logo.setVisibility(View.INVISIBLE);
        volume_logo.setVisibility(View.INVISIBLE);
        error_tv.setVisibility(View.VISIBLE);
        asr_progress.setVisibility(View.INVISIBLE);
        end_btn.setText(context.getString(R.string.again_text));

        end_btn.setEnabled(true);

        if (!super.isShowing()) {
            show();
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            if(v == cancel_btn) {
                listener.onCancelButtonClick();
            } else if (v == end_btn) {
                // The label is compared with the current string resources; a label matching none
                // of the three fires nothing.
                if (((Button) v).getText().toString().equals(context.getString(R.string.again_text))) {
                    listener.onAgainButtonClick();
                } else if (((Button) v).getText().toString().equals(context.getString(R.string.speak_over))) {
                    listener.onEndButtonClick();
                } else if (((Button) v).getText().toString()
                        .equals(context.getString(R.string.send))) {
                    listener.onSendButtonClick(result_et.getText().toString());
                }
            } else if (v == config_btn) {
                listener.onConfigButtonClick();
            }
        }

    }


}
