/*
 * Scroll listener that slides a switcher bar away when the list moves down and brings it back when
 * it moves up. onScroll compares the first visible row with the previous one and uses isShowBar so
 * each direction fires once. It then starts a 200 ms slide by the bar's own height; the
 * animation listeners make the end position permanent through the top margin.
 */
package com.beldario.cityguides1055.map_module;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class ListViewListener implements AbsListView.OnScrollListener {

	final String LOG_TAG = "ListViewListener";
	LinearLayout switcherLayout;
	int lastScrollItem = 0;
	/**
	 * True after slideToUp and false after slideToDown, so a slide is not restarted on every
	 * scroll event in the same direction.
	 */
	boolean isShowBar = false;
	
	public ListViewListener(LinearLayout switcherLayout) {
		this.switcherLayout = switcherLayout;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Example: moving from first row 3 to 4 with isShowBar false slides the bar up; later
		// going from 4 to 2 slides it back.
		if (firstVisibleItem > lastScrollItem && !isShowBar) {
			
			isShowBar = true;
			
			slideToUp();
			
		}else if (firstVisibleItem < lastScrollItem && isShowBar){
			
			isShowBar = false;
			
			slideToDown();
			
		}
		
		lastScrollItem = firstVisibleItem;
	}
	
	public void restoreSwitcherLayout(){
		
		// The cast needs switcherLayout to sit in a RelativeLayout; any other parent throws
		// ClassCastException.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) switcherLayout.getLayoutParams();
    	lp.setMargins(0, 0, 0, 0);
    	switcherLayout.setLayoutParams(lp);
    	
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void slideToUp(){
		
		Animation slide = null;
		
		slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
		
		slide.setDuration(200);
		slide.setFillAfter(true);
		slide.setFillEnabled(true);
		switcherLayout.startAnimation(slide);

		slide.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationEnd(Animation animation) {

				// Clearing first drops the fill-after offset; a top margin of minus the bar's height then
				// moves it up by its full height, e.g. a 48 px bar gets -48.
				switcherLayout.clearAnimation();
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) 
						switcherLayout.getLayoutParams();
				lp.setMargins(0, -switcherLayout.getHeight(), 0, 0);
				switcherLayout.setLayoutParams(lp);

			}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationStart(Animation animation) {}
		});
		
	}
	
	public void slideToDown(){
		
		Animation slide = null;
		slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
		
		slide.setDuration(200);
		slide.setFillAfter(true);
		slide.setFillEnabled(true);
		switcherLayout.startAnimation(slide);

		slide.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationEnd(Animation animation) {

				// Clears the fill-after offset and zeroes all margins, so the bar sits back in its
				// laid-out place, the same state restoreSwitcherLayout sets.
				switcherLayout.clearAnimation();
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) 
						switcherLayout.getLayoutParams();
				lp.setMargins(0, 0, 0, 0);
				switcherLayout.setLayoutParams(lp);

			}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationStart(Animation animation) {}
		});
		
	}
	
}
