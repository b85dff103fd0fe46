/*
 * A splash screen that reports a home_start event with the user id through a_2, then uses a Timer
 * to open MainActivity and close itself after 1.5 seconds.
 */
package com.quavador.assistant.wx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.quavador.common.Util;
import com.umeng.a.a_2;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class LauncherScreen extends Activity{

	private Timer timer;
	
	@Override
    protected void onCreate(Bundle savedInstanceState){
		 super.onCreate(savedInstanceState);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
         setContentView(R.layout.launcher_page);
         timer = new Timer();
         // A single run after 1500 ms, not a repeating task.
         timer.schedule(new TimerTasker(), 1500);
         
         HashMap<String,String> params = new HashMap<String,String>();
         // Util here is com.quavador.common.Util, not the Util class in the wx.util package.
         params.put("userId",Util.getUserId(LauncherScreen.this));
         a_2.a(LauncherScreen.this, "home_start",params);
	}
	
	@Override
	protected void onDestroy() {
		// A user who leaves the splash before the delay is not taken to MainActivity.
		timer.cancel();
		super.onDestroy();
	}

	class TimerTasker extends TimerTask{
		
		@Override
		public void run(){
			// Runs on the Timer's own thread, not the UI thread.
			Intent intent = new Intent();
			intent.setClass(LauncherScreen.this, MainActivity.class);
			startActivity(intent);
			LauncherScreen.this.finish();
		}
		
	}
	
}
