/*
 * Runs when the slide-up animation ends and turns its visual offset into a real layout change.
 */
package com.beldario.cityguides1055.map_module;

import android.view.animation.Animation;
import android.widget.RelativeLayout;

class ListViewListener$1 implements Animation.AnimationListener {
    final ListViewListener outer;

    ListViewListener$1(ListViewListener listener) {
        this.outer = listener;
    }

    @Override public void onAnimationEnd(Animation animation) {

		// Clearing first drops the fill-after offset; a top margin of minus the bar's height then
		// moves it up by its full height, e.g. a 48 px bar gets -48.
		outer.switcherLayout.clearAnimation();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) 
        		outer.switcherLayout.getLayoutParams();
        lp.setMargins(0, -outer.switcherLayout.getHeight(), 0, 0);
        outer.switcherLayout.setLayoutParams(lp);
       
    }
    @Override public void onAnimationRepeat(Animation animation) {}
    @Override public void onAnimationStart(Animation animation) {}
}
