/*
 * Round button view with an icon, drawn as a coloured circle that turns light blue while pressed,
 * and able to slide up or down on screen. setAttrs reads the icon and colour from XML attributes.
 * setCircleBackGround builds the pressed and normal circles into one state list background on the
 * inner layout. The show and hide methods animate the view's bottom margin by 80 dp over 500 ms,
 * and hide ends with the view gone.
 */
package com.beldario.cityguides1055.map_module;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.helper.Helper;

public class CircleSmallView  extends RelativeLayout {

	Context context;
	RelativeLayout circleLayout;
	ImageView icon;
	
	protected CircleSmallView() {
		super(null);
	}

	public CircleSmallView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.circle_small_view, this, true);
		circleLayout = (RelativeLayout) findViewById(R.id.circle_small_view_layout);
		icon = (ImageView) findViewById(R.id.circle_small_view_icon);
		setAttrs(attrs);
	}
	
	private void setAttrs(AttributeSet attrs) {
		if (attrs != null) {
			// Attribute 0 is the icon and attribute 1 the circle colour, blue if absent; the
			// TypedArray is recycled once both are read.
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CircleSmallView, 0, 0 );
			setIcon(a.getDrawable(R.styleable.CircleSmallView_circleIcon));
			setCircleBackGround(a.getColor(R.styleable.CircleSmallView_circleMainColor, Color.BLUE));
			a.recycle();
		}
	}
	
public void setIcon(Drawable dr) {
	icon.setImageDrawable(dr);
}
	
	public void setCircleBackGround(int color) {
		Resources res = context.getResources();
		GradientDrawable normalCircle = (GradientDrawable) res.getDrawable(R.drawable.circle);
		if (normalCircle != null) {
			normalCircle.setColor(color);
			// pressed state uses a light blue copy of the circle
			GradientDrawable pressedCircle = (GradientDrawable) normalCircle.getConstantState().newDrawable();
			pressedCircle.setColor(res.getColor(R.color.LightBlue));
			
			StateListDrawable background = new StateListDrawable();
			// Pressed must be added before WILD_CARD: a state list uses the first matching entry,
			// and WILD_CARD matches every state.
			background.addState(new int[] {android.R.attr.state_pressed}, pressedCircle);
			background.addState(StateSet.WILD_CARD, normalCircle);
			// setBackground exists from API 16; older versions use setBackgroundDrawable.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) circleLayout.setBackground(background);
			else circleLayout.setBackgroundDrawable(background);
		}
		
	}
	public void showCircleWithAnimate() {
		Log.d("CircleSmallView", "showCircleWithAnimate");
		this.setVisibility(View.VISIBLE);
		final int distance = (int) Helper.dipToPixels(context, 80);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
		// The start margin is read once so each frame adds to a fixed base instead of stacking.
		// With start 0, 80 dp at density 2 (160 px) and interpolatedTime 0.5, the margin is 80 px.
		final int startBottomMargin = params.bottomMargin;
		Animation slide = new Animation()
		{
		    @Override
		    protected void applyTransformation(float interpolatedTime, Transformation t) {
		    	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) CircleSmallView.this.getLayoutParams();
		    	params.bottomMargin = startBottomMargin + (int)(distance * interpolatedTime);
		    	CircleSmallView.this.setLayoutParams(params);

		    }
		};

		slide.setDuration(500);
		circleLayout.startAnimation(slide);
				
	}
		
	public void hideCircleWithAnimate() {
		Log.d("CircleSmallView", "hideCircleWithAnimate");
		// The view stays visible while it slides down and is set to GONE only on the last frame,
		// when interpolatedTime reaches 1.
		this.setVisibility(View.VISIBLE);
		final int distance = (int) Helper.dipToPixels(context, 80);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
		final int startBottomMargin = params.bottomMargin;
		Animation slide = new Animation()
		{
		    @Override
		    protected void applyTransformation(float interpolatedTime, Transformation t) {
		    	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) CircleSmallView.this.getLayoutParams();
		    	params.bottomMargin = startBottomMargin - (int)(distance * interpolatedTime);
		    	CircleSmallView.this.setLayoutParams(params);
		    	if (interpolatedTime == 1) {
		    		CircleSmallView.this.setVisibility(View.GONE);
		    	}

		    }
		};

		slide.setDuration(500);
		circleLayout.startAnimation(slide);
				
	}

}
