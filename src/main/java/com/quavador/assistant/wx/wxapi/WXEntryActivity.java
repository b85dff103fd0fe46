/*
 * Screen the chat app opens in this app. onCreate reads the incoming intent through api: with no
 * request it closes, and with a send result it forwards success or failure to MainActivity.
 * Otherwise it shows the voice dialog and creates an in-process engine. A successful onInit starts
 * recognition, later listener callbacks move the dialog through its states on the UI thread, and
 * the dialog's buttons stop, restart, cancel, or send the text back as the reply to req.
 */
package com.quavador.assistant.wx.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quavador.AIEngineConfig;
import com.quavador.AIEngineErrorCode;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.assistant.wx.MainActivity;
import com.quavador.assistant.wx.ui.CustomizeDialog;
import com.quavador.assistant.wx.ui.CustomizeDialogListener;
import com.quavador.client.QuavaDorEngine;
import com.quavador.common.JSONResultParser;
import com.quavador.param.CloudASRParams;
import com.quavador.speech.BaseSpeechListener;
import com.quavador.speech.SpeechReadyInfo;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.g;

/**
 * The screen the chat app starts in this app. Asked for a message, it shows the voice input
 * dialog, recognizes what is said and sends the text back. Given the result of a share, it opens
 * MainActivity with that result.
 */
public class WXEntryActivity extends Activity implements CustomizeDialogListener {
	private IWXAPI api;
	/** The chat app's request, or its share result. */
	private g.b_2 req;
	/**
	 * Left null on the send-result path, which is why onDestroy checks it.
	 */
	private CustomizeDialog dialog;
	private QuavaDorEngine engine;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
		// An intent that yields no request closes the screen at once.
		req = api.a(getIntent());
		if (req == null) {
			finish();
			return;
		}
		if (req.a == WXAPIFactory.COMMAND_SEND_RESULT) {
			Intent intent = new Intent(this, MainActivity.class);
			// A req.c of 0 shows success; any other value shows failure.
			intent.putExtra(MainActivity.SHARE_RESULT, req.c == 0 ? MainActivity.SHOW_SHARE_OK_ACTION
					: MainActivity.SHOW_SHARE_FAILED_ACTION);
			startActivity(intent);
			finish();
			return;
		}
		// The dialog is built before the engine so that listener callbacks, including onInit,
		// always find it.
		dialog = new CustomizeDialog(this, this);
		dialog.showInit();
		// The config stores this context in a static field that outlives the activity, so the
		// application context is passed rather than this.
		engine = new QuavaDorEngine(new SpeechListenerImpl(), new AIEngineConfig(getApplicationContext(), false));
	}

	private void startASR() {
		// Each start builds fresh params, so a retry does not reuse the previous request's
		// settings.
		CloudASRParams params = new CloudASRParams();
		params.setVadEnable(true);
		engine.start(params);
	}

	/** The engine calls its listener on its own thread; the dialog is changed on the UI thread while the screen is open. */
	private void ui(final Runnable r) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runnables that arrive after finish() are dropped, so late engine callbacks never
				// touch a dismissed dialog.
				if (!isFinishing()) {
					r.run();
				}
			}
		});
	}

	class SpeechListenerImpl extends BaseSpeechListener {
		@Override
		public void onInit(final int status) {
			ui(new Runnable() {
				@Override
				public void run() {
					if (status == AIEngineErrorCode.SUCCESS) {
						// Recognition starts only after a successful init; a failed init leaves
						// the dialog showing the error.
						startASR();
					} else {
						dialog.showInitError();
					}
				}
			});
		}

		@Override
		public void onReadyForSpeech(SpeechReadyInfo info) {
			ui(new Runnable() {
				@Override
				public void run() {
					dialog.showOnBeginRecord();
				}
			});
		}

		/** rmsdB is 0..100; the volume image has levels 0..6. */
		@Override
		public void onRmsChanged(float rmsdB) {
			// For example, rmsdB 50 gives round(3.0) = 3, and 100 gives 6; values outside 0..100
			// are clamped to the ends.
			final int level = Math.min(6, Math.max(0, Math.round(rmsdB * 6 / 100)));
			ui(new Runnable() {
				@Override
				public void run() {
					dialog.showRecording(level);
				}
			});
		}

		@Override
		public void onEndOfSpeech() {
			ui(new Runnable() {
				@Override
				public void run() {
					dialog.showASR();
				}
			});
		}

		@Override
		public void onResults(final AIResult result) {
			ui(new Runnable() {
				@Override
				public void run() {
					// The result is read as JSON text; if it has no result key, getRec yields an
					// empty string.
					dialog.showASRResult(new JSONResultParser((String) result.getResultObject()));
				}
			});
		}

		@Override
		public void onError(final AIError error) {
			ui(new Runnable() {
				@Override
				public void run() {
					dialog.showASRError(error);
				}
			});
		}
	}

	@Override
	public void onEndButtonClick() {
		engine.stop();
	}

	@Override
	public void onAgainButtonClick() {
		// Starts a new recognition on the same engine without creating it again.
		startASR();
	}

	@Override
	public void onCancelButtonClick() {
		engine.cancel();
		finish();
	}

	@Override
	public void onSendButtonClick(String text) {
		// The recognized or edited text goes back as the reply to the stored request, and the
		// screen closes.
		api.a(req, text);
		finish();
	}

	@Override
	public void onConfigButtonClick() {
		startActivity(new Intent(this, MainActivity.class));
	}

	@Override
	protected void onDestroy() {
		// Both fields may be null when the screen only forwarded a share result; the engine is
		// released here in every other case.
		if (dialog != null) {
			dialog.dismiss();
		}
		if (engine != null) {
			engine.release();
		}
		super.onDestroy();
	}
}
