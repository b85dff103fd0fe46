// Stand-in for the feedback SDK (Umeng feedback): its feedback screen, showing the app's layout
// umeng_fb_send_feedback. A submitted text is kept by c_2 instead of being sent.
package com.umeng.fb;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.quavador.assistant.wx.R;
import com.umeng.fb.c.b;

public class FeedbackActivity extends Activity {
    private EditText content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.umeng_fb_send_feedback);
        content = (EditText) findViewById(R.id.umeng_fb_content);
        findViewById(R.id.umeng_fb_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        String text = content.getText().toString().trim();
        if (text.length() == 0) {
            Toast.makeText(this, getString(R.string.UMEmptyFbNotAllowed), Toast.LENGTH_SHORT).show();
            return;
        }
        b listener = c_2.getListener();
        if (listener != null) {
            listener.onSubmitFB(this);
        }
        c_2.submit(text);
        Log.i("umeng", "feedback " + text);
        finish();
    }
}
