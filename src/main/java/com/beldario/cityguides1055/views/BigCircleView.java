/*
 * Builds the button's background in code. setPressedBackground makes two copies of the circle
 * drawable, one in the given colour and one in the LightBlue resource colour, and wraps them in a
 * state list. Until it is called, the view keeps its layout background.
 */
package com.beldario.cityguides1055.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.ImageView;

import com.beldario.cityguides1055.R;

/**
 * Round image button: the icon sits on a circle of the given colour, which turns light blue while
 * pressed.
 */
public class BigCircleView extends ImageView {

	public BigCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPressedBackground(int color) {
		Resources res = getResources();
		// mutate() gives each copy its own state, so setting a colour here does not recolour other
		// users of the drawable or the second copy.
		GradientDrawable circle = (GradientDrawable) res.getDrawable(R.drawable.circle).mutate();
		circle.setColor(color);
		GradientDrawable pressedCircle = (GradientDrawable) res.getDrawable(R.drawable.circle).mutate();
		pressedCircle.setColor(res.getColor(R.color.LightBlue));

		StateListDrawable background = new StateListDrawable();
		// The pressed state must come before the wildcard. The wildcard matches every state, and a
		// state list uses the first match.
		background.addState(new int[] {android.R.attr.state_pressed}, pressedCircle);
		background.addState(StateSet.WILD_CARD, circle);
		setBackgroundDrawable(background);
	}
}
