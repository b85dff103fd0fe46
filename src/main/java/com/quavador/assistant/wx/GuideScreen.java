/*
 * Shows an eight-page swipeable guide with a row of dot indicators and a caption that follows the
 * current page. onCreate inflates every page up front into list, builds one dot per page, and
 * attaches the pager; MyAdapter then hands pages to the ViewPager by index, and MyListener
 * highlights the matching dot and swaps the caption when a page is selected. The two inner classes
 * share list, imageViews and guide_array through the page index, so guide_text_array needs at
 * least as many entries as there are pages. Tapping the back button closes the activity.
 */
package com.quavador.assistant.wx;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.a.a_2;

import java.util.ArrayList;

public class GuideScreen extends Activity implements View.OnClickListener{

    public final static String Tag = GuideScreen.class.getName();

    ViewGroup main,group ;
    ViewPager viewPager;
    ImageView imageView;
    ImageView[] imageViews;
    
    ArrayList<View> list;
    
    TextView guide_tv;
    String[] guide_array;
    Button back_btn;
   
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater lin = getLayoutInflater();
       
        Log.d(Tag,"begine load list");
        list = new ArrayList<View>();
        list.add(lin.inflate(R.layout.guide_item01, null));
        list.add(lin.inflate(R.layout.guide_item02, null));
        list.add(lin.inflate(R.layout.guide_item03, null));
        list.add(lin.inflate(R.layout.guide_item04, null));
        list.add(lin.inflate(R.layout.guide_item05, null));
        list.add(lin.inflate(R.layout.guide_item06, null));
        list.add(lin.inflate(R.layout.guide_item07, null));
        list.add(lin.inflate(R.layout.guide_item08, null));
        Log.d(Tag,"after load list");
        
        // One dot per page, sized from list, so adding a layout to list also adds a dot.
        imageViews = new ImageView[list.size()];
        
        // The root is inflated by hand, so its children are looked up on main itself; the
        // activity's findViewById only finds them after setContentView(main).
        main = (ViewGroup)lin.inflate(R.layout.guide_page, null);
        group = (ViewGroup)main.findViewById(R.id.viewGroup);
        viewPager =(ViewPager)main.findViewById(R.id.viewPager);

        for (int i = 0; i < list.size(); i++) {
            imageView = new ImageView(GuideScreen.this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(5, 0, 5, 0);
            imageView.setLayoutParams(params);
            imageViews[i] = imageView;
            
            // The first dot starts highlighted, to match setCurrentItem(0) below.
            if (i == 0) {
            	imageViews[i].setBackgroundResource(R.drawable.ic_slide1);
            }else {
            	imageViews[i].setBackgroundResource(R.drawable.ic_slide0);
            }

            // Dots are added in page order, so dot i stands for page i.
            group.addView(imageView);
        }
        
        setContentView(main);
        
        // These lookups go through the activity and only work after setContentView(main) above.
        guide_array = this.getResources().getStringArray(R.array.guide_text_array);
        guide_tv = (TextView)this.findViewById(R.id.guide_tv);
        // Requires guide_text_array to have at least one entry.
        guide_tv.setText(guide_array[0]);
        
        back_btn = (Button)this.findViewById(R.id.home_back_btn);
        back_btn.setOnClickListener(this);
        
        viewPager.setAdapter(new MyAdapter());
        viewPager.setOnPageChangeListener(new MyListener());
        viewPager.setCurrentItem(0, true);
    }

    class MyAdapter extends PagerAdapter {
 
    	@Override
        public int getCount() {
    		return list.size();
        
        }
        
        @Override
        public boolean isViewFromObject(View view, Object object) {
           // Identity comparison works because instantiateItem returns the page View itself as the
           // key object.
           return view==object;
        }

        @Override
        public int getItemPosition(Object object) {
           // The inherited value is POSITION_UNCHANGED, so notifyDataSetChanged would not rebuild
           // pages.
           return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
        	
        	// With getCount equal to list.size(), positions run 0 to 7 and the modulo leaves them
        	// unchanged; for example, position 3 maps to index 3.
        	int index = position % list.size();
        	Log.i(Tag,"remove "+index);
        	((ViewPager) container).removeView(list.get(index));
        	
        }
        @Override
        public Object instantiateItem(View container, int position) {
        	int index = position % list.size();
        	// Any exception from addView, such as the one thrown for a view that already has a
        	// parent, is swallowed, and the page view is still returned.
        	try{
	           ((ViewPager) container).addView(list.get(index));
	           Log.i(Tag,"add "+index);
        	}catch(Exception ee) {
        		
        	}
	        return list.get(index);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
           
        }

        @Override
        public Parcelable saveState() {
           // Together with the empty restoreState, the pager keeps no adapter state across
           // recreation.
           return null;
        }

        @Override
        public void startUpdate(View container) {

        }

        @Override
        public void finishUpdate(View container) {

        }
    }

    class MyListener implements ViewPager.OnPageChangeListener{

    	@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			int index = position;
			
			// Positions above 2 are reduced modulo the page count; with eight pages, positions 0
			// to 7 come out unchanged, for example 5 % 8 = 5.
			if(position>2) 
			{
				//获取真正list的实际position
				index %= list.size();
			}
			
			// The position parameter is reused as the loop counter, while index holds the selected
			// page; for index 2, dot 2 gets ic_slide1 and dots 0, 1 and 3 to 7 get ic_slide0.
			for(position=0; position<imageViews.length; position++){
	            imageViews[index].setBackgroundResource(
	                            R.drawable.ic_slide1);
	            
	            if(index != position){
	            	imageViews[position].setBackgroundResource(
                            R.drawable.ic_slide0);
	            }
          }
			
			// guide_array needs an entry for every page index.
			guide_tv.setText(guide_array[index]);
		}
    	
    }

	@Override
	public void onResume() {
		super.onResume();
		a_2.b(this);	
	}

	@Override
	public void onPause() {
		super.onPause();
		a_2.a(this);
	}

	@Override
	public void onClick(View v) {
		// Only back_btn registers this listener, so any click here closes the guide.
		this.finish();
	}
   
}
