/*
 * Gesture listener that reports vertical flings with toasts and consumes nothing. onDown claims
 * each touch so the detector goes on to deliver onFling. onFling drops flings that drift too far
 * sideways, then checks the vertical distance and speed against fixed limits.
 */
package com.beldario.cityguides1055.helper;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	final private static String LOG_TAG = "MyGestureDetector";

	/**
	 * Distances are in pixels and the speed limit is in pixels per second, as MotionEvent and
	 * onFling supply them.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	/**
	 * The context this detector was built with, for its toasts.
	 */
	private Context context;

	public MyGestureDetector(Context mainContext) {
		context = mainContext;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true here keeps GestureDetector tracking the gesture, so onFling can be called
		// later.
		return true;
	}

	/*
	 * event 1 - start point event 2 - stop point
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		try {
			Log.d(LOG_TAG, "e1.getY()= " + e1.getY());
			Log.d(LOG_TAG, "e2.getY()= " + e2.getY());

			// Flings that stray more than 250 px sideways are ignored.
			if (Math.abs(e1.getX() - e2.getX()) > SWIPE_MAX_OFF_PATH) {
				return false;
			}

			// upward swipe
			if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
				Toast.makeText(context, "UP Swipe", Toast.LENGTH_SHORT).show();
			} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
				Toast.makeText(context, "Down Swipe", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			// Any exception is logged, and the fling is still reported as unhandled.
			Log.e(LOG_TAG, "onFling", e);
		}
		// Always false, so the fling also reaches other handlers.
		return false;
	}
}
