/*
 * A title-less page that renders the HTML in the about_text string into a TextView and closes
 * itself when the back button is tapped; onResume and onPause pass the activity to a_2.
 */
package com.quavador.assistant.wx;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.umeng.a.a_2;

public class AboutUsActivity extends Activity{
	
	private Button back_btn;
	private TextView aboutus_tv;
	   
    @Override
    protected void onCreate(Bundle savedInstanceState){
    	 super.onCreate(savedInstanceState);
    	 // Must run before setContentView, because Android rejects window features requested after
    	 // content has been added.
    	 requestWindowFeature(Window.FEATURE_NO_TITLE);
    	 setContentView(R.layout.aboutus_page);
    	 back_btn = (Button)findViewById(R.id.home_back_btn);
    	 back_btn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				AboutUsActivity.this.finish();
			}
    		 
    	 });
         aboutus_tv = (TextView)findViewById(R.id.about_tv);
         // Html.fromHtml turns the markup in the string into styled text, so tags render instead
         // of showing literally.
         aboutus_tv.setText(Html.fromHtml(getString(R.string.about_text)));
    }  
    
    /**
     * 统计用，界面切换后退时
     */
	@Override
	public void onResume() 
	{
		super.onResume();
		a_2.b(this);
	}
	/**
	 * 统计用，界面切换后退时
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		a_2.a(this);
	}
}
