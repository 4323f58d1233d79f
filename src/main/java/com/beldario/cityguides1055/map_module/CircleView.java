/*
 * Round labelled button: a circle background that turns light blue when pressed, with an icon and
 * a text on top, plus short rotation and vibrate animations on the circle. setAttrs applies the
 * XML icon, circle colour and text colour. setCircleBackGround combines the normal and pressed
 * circles into a state list background. setCircleTextWithAnimate pairs a text change with the
 * rotation animations.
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
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldario.cityguides1055.R;

public class CircleView  extends LinearLayout {

	Context context;
	RelativeLayout circleLayout;
	TextView textView;
	ImageView icon;
	
	protected CircleView() {
		super(null);
	}

	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.circle_view, this, true);
		circleLayout = (RelativeLayout) findViewById(R.id.circle_view_layout);
		textView = (TextView) findViewById(R.id.circle_view_text);
		icon = (ImageView) findViewById(R.id.circle_view_icon);
		setAttrs(attrs);
	}
	
	private void setAttrs(AttributeSet attrs) {
		
        if (attrs != null) {
            // Attribute 0 is the icon, 1 the circle colour (blue by default) and 2 the text colour
            // (white by default).
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CircleView,0, 0 );
            setIcon(a.getDrawable(R.styleable.CircleView_circleIcon));
            setCircleBackGround(a.getColor(R.styleable.CircleView_circleMainColor, Color.BLUE));
            setCircleTextColor(a.getColor(R.styleable.CircleView_circleTextColor, Color.WHITE));
           a.recycle();
       }
	}
	
public void setIcon(Drawable dr) {
	icon.setImageDrawable(dr);
}

	public void setCircleText(String text) {
		textView.setText(text);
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
			// Pressed is registered before WILD_CARD because the first matching state wins and
			// WILD_CARD matches everything.
			background.addState(new int[] {android.R.attr.state_pressed}, pressedCircle);
			background.addState(StateSet.WILD_CARD, normalCircle);
			// setBackground is available from API 16; older versions fall back to
			// setBackgroundDrawable.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) circleLayout.setBackground(background);
			else circleLayout.setBackgroundDrawable(background);
		}
		
	}
	
	private void startRotateTo180(){
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.rotate_around_center_point_180);
		circleLayout.startAnimation(animation);
		
	}
	
	private void startRotateTo360(){
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.rotate_around_center_point_360);
		circleLayout.startAnimation(animation);
	}
	
	public void startVibration() {
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.vibrate);
		circleLayout.startAnimation(animation);
	}
	
	public void setCircleTextColor(int color) {
		textView.setTextColor(color);
	}
	
	public void setCircleTextWithAnimate(String text) {
		// Both rotations start on the same layout within this call, and the text is set between
		// them without waiting for the first one to finish.
		startRotateTo180();
		textView.setText(text);
		startRotateTo360();
	}
}
