/*
 * Runs when the slide-down animation ends. It clears the fill-after offset and zeroes all margins,
 * so the bar sits back in its laid-out place, the same state restoreSwitcherLayout sets.
 */
package com.beldario.cityguides1055.map_module;

import android.view.animation.Animation;
import android.widget.RelativeLayout;

class ListViewListener$2 implements Animation.AnimationListener {
    final ListViewListener outer;

    ListViewListener$2(ListViewListener listener) {
        this.outer = listener;
    }

    @Override public void onAnimationEnd(Animation animation) {

		outer.switcherLayout.clearAnimation();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) 
        		outer.switcherLayout.getLayoutParams();
        lp.setMargins(0, 0, 0, 0);
        outer.switcherLayout.setLayoutParams(lp);
       
    }
    @Override public void onAnimationRepeat(Animation animation) {}
    @Override public void onAnimationStart(Animation animation) {}
}
