/*
 * The home page: it wires six buttons and a toggle to one click handler and one checked-change
 * handler, sets up the WX API and the umeng components, and keeps WakeupService in step with a
 * saved on/off preference. On creation it starts the service if the preference is on but no
 * instance is running, then sets the toggle from the live service list. The update callback stores
 * its response in a field that a later tap on the update button reads. A share result passed as an
 * intent extra selects a toast.
 */
package com.quavador.assistant.wx;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.openapi.g;
import com.umeng.a.a_2;
import com.umeng.b.c;
import com.umeng.fb.c.b;
import com.umeng.fb.c_2;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	/**
	 * Extra key read in onCreate; its value is compared with the two action strings below to
	 * choose a toast.
	 */
	public static final String SHARE_RESULT = "share_result";
	public static final String SHOW_SHARE_OK_ACTION = "show_share_ok";
	public static final String SHOW_SHARE_FAILED_ACTION = "show_share_failed";

	protected static final String TAG = MainActivity.class.getName();
	private Button howtouse_btn, try_btn;
	private Button aboutus_btn, feedback_btn;
	private Button checkupdate_btn, sharegroup_btn;
	private ToggleButton wakeup_btn;

	private IWXAPI api = null;
	/**
	 * Set only by the update callback when the status is 0; while it is null, the update button
	 * reports that the app is the latest version.
	 */
	com.umeng.b.d response;

	/**
	 * The same string names both the preferences file and the boolean key inside it.
	 */
	private static final String WAKEUP_CONFIG = "wakeup_config";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_page);

		// initUI must run before setListener and before wakeup_btn is used below, or those would
		// dereference null fields.
		initUI();
		setListener();

		// api has to exist before regToWx, which dereferences it.
		api = WXAPIFactory.createWXAPI(this,
				"YOUR_WX_APP_ID", false);

		// 注册到微信
		regToWx();

		if (isWakeupConfigOpened() && !isWakeupServiceRunning()) {
			startService(new Intent(MainActivity.this, WakeupService.class));
			Log.i(TAG, "start service");
		}
		// The listener is already attached, so if this call changes the toggle's state,
		// onCheckedChanged runs, writing the preference and calling startService again.
		wakeup_btn.setChecked(isWakeupServiceRunning());

		initUmengCompent();
		// With no extra, logType is null and no toast is shown.
		String logType = getIntent().getStringExtra(SHARE_RESULT);
		if (logType != null) {
			if (logType.equals(SHOW_SHARE_OK_ACTION)) {
				Toast.makeText(this, getString(R.string.share_success),
						Toast.LENGTH_SHORT).show();
			}
			if (logType.equals(SHOW_SHARE_FAILED_ACTION)) {
				Toast.makeText(this, getString(R.string.share_failed),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void initUmengCompent() {
		// start statics
		a_2.c(this);
		// end

		// start feedback
		c_2.a(this,
				com.umeng.fb.a_2.NotificationBar);
		c_2.a(new b() {
			public void onSubmitFB(Activity activity) {
				Spinner spinner = (Spinner) activity
						.findViewById(R.id.quavador_fb_all_spinner);
				Map<String, String> map = new HashMap<String, String>();
				map.put("feedback", spinner.getSelectedItem().toString());
				c_2.a(map);
			}

			public void onResetFB(Activity activity,
					Map<String, String> oldValues, Map<String, String> newValues) {
			}
		});
		// end

		// start check update
		com.umeng.b.b.a(this);
		com.umeng.b.b.a(false);
		com.umeng.b.b.a(new c() {

			public void onUpdateReturned(int updateStatus,
					com.umeng.b.d response) {
				Log.i(TAG, "update callback");
				// 0: a new version is available
				if (updateStatus == 0) {
					// Kept for onClick, which uses a non-null response to decide between showing
					// the update text and saying the app is up to date.
					MainActivity.this.response = response;
					checkupdate_btn
							.setCompoundDrawablesWithIntrinsicBounds(
									null,
									null,
									getResources().getDrawable(R.drawable.ic_new),
									null);
				}
			}
		});
		// end check update
	}

	private void initUI() {
		howtouse_btn = (Button) findViewById(R.id.howtouse_btn);
		try_btn = (Button) findViewById(R.id.try_btn);
		aboutus_btn = (Button) findViewById(R.id.aboutus_btn);
		feedback_btn = (Button) findViewById(R.id.feedback_btn);
		checkupdate_btn = (Button) findViewById(R.id.checkupdate_btn);
		sharegroup_btn = (Button) findViewById(R.id.sharegroup_btn);
		wakeup_btn = (ToggleButton) findViewById(R.id.wakeup_btn);
	}

	private void setListener() {
		howtouse_btn.setOnClickListener(this);
		try_btn.setOnClickListener(this);
		aboutus_btn.setOnClickListener(this);
		feedback_btn.setOnClickListener(this);
		checkupdate_btn.setOnClickListener(this);
		sharegroup_btn.setOnClickListener(this);
		wakeup_btn.setOnCheckedChangeListener(this);
	}

	private void regToWx() {
		// Registration is only attempted when both api.a() and api.b() return true; otherwise only
		// a warning is logged.
		if (api.a() && api.b()) {
			if (api.a("YOUR_WX_APP_ID")) {
				Log.i(TAG, "register ok");
			} else {
				Log.w(TAG, "register failed");
			}
		} else {
			Log.w(TAG, "wx set incorrect");
		}
	}

	private void shareToGroup() {
		if (this.isGroupSupport()) {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = getString(R.string.download_page_url);
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = getString(R.string.share_to_group_title);
			msg.description = getString(R.string.share_to_group_text);
			Bitmap thumb = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_108);
			msg.thumbData = com.tencent.mm.sdk.b.c
					.a(thumb, true);
			g.a_2 req = new g.a_2();
			// The transaction id is the type followed by the current millis; for example, "web" at
			// 1234567 ms gives "web1234567".
			req.a = buildTransaction("web");
			req.b = msg;
			req.c = 1;
			api.a(req);
		} else {
			Toast.makeText(this, getString(R.string.timeline_not_support),
					Toast.LENGTH_SHORT).show();
		}
	}

	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	private boolean isGroupSupport() {
		// Compares the value from api.c() against a fixed threshold; below it, shareToGroup shows
		// the timeline_not_support toast instead of sending.
		return api.c() >= 0x21020001;
	}

	private boolean isWakeupConfigOpened() {
		SharedPreferences config = getSharedPreferences(WAKEUP_CONFIG,
				MainActivity.MODE_PRIVATE);
		// Defaults to false when nothing has been saved, so the service is not started on a first
		// launch.
		return config.getBoolean(WAKEUP_CONFIG, false);
	}

	private void setWakeupConfig(boolean isOpened) {
		SharedPreferences config = getSharedPreferences(WAKEUP_CONFIG,
				MainActivity.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putBoolean(WAKEUP_CONFIG, isOpened);
		// commit writes synchronously on the calling UI thread; its boolean result is not checked.
		editor.commit();
	}

	private boolean isWakeupServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (WakeupService.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onClick(View view) {
		// The branches are separate ifs rather than else-ifs, but the view is a single object, so
		// at most one of them matches.
		if (view == howtouse_btn) {
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, GuideScreen.class);
			startActivity(intent);

			a_2.a(this, "home_howtouse");
		}

		if (view == aboutus_btn) {
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, AboutUsActivity.class);
			startActivity(intent);

			a_2.a(this, "home_about_us");
		}

		if (view == feedback_btn) {
			c_2.b();
			c_2.a(this);
		}

		if (view == checkupdate_btn) {
			// A non-null response clears the new-version badge, shows response.b in a toast, and
			// passes response.c to a_2.a under the key version.
			if (response != null) {
				checkupdate_btn.setCompoundDrawablesWithIntrinsicBounds(null,
						null, null, null);
				Toast.makeText(
						this,
						getString(R.string.update_log) + response.b + "\n"
								+ getString(R.string.go_to_shop_update),
						Toast.LENGTH_SHORT).show();
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("version", response.c);
				a_2.a(this, "home_update", params);
			} else {
				Toast.makeText(this, getString(R.string.lastest_version),
						Toast.LENGTH_SHORT).show();
			}
		}

		if (view == sharegroup_btn) {
			a_2.a(this, "home_share_group");
			shareToGroup();
		}

		if (view == try_btn) {
			a_2.a(this, "home_start_wx");
			// The activity finishes right after calling api.d(), so it leaves the back stack.
			api.d();
			finish();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The preference is written before the service is started or stopped, so the next onCreate
		// follows the user's last choice.
		if (buttonView == wakeup_btn) {
			if (isChecked) {
				setWakeupConfig(true);
				Intent wakeupService = new Intent(MainActivity.this,
						WakeupService.class);
				startService(wakeupService);

				a_2.a(this, "wakeup_start");
				Log.i(TAG, "start service");
			} else {
				setWakeupConfig(false);
				stopService(new Intent(MainActivity.this, WakeupService.class));
				Log.i(TAG, "stop service");
			}
		}
	}

	/**
	 * 统计用，界面切换后退时
	 */
	@Override
	public void onResume() {
		super.onResume();
		a_2.b(this);
	}

	/**
	 * 统计用，界面切换后退时
	 */
	@Override
	public void onPause() {
		super.onPause();
		a_2.a(this);
	}
}
