/*
 * Shows a one-screen tip chosen by the int extra "tip_key" and, when its button is pressed, stores
 * 1 under that tip's preference key before closing. onCreate reads the key once, passes it to
 * getTipText for the message and captures the same key in the click listener, so the text shown
 * and the flag written always belong to the same tip.
 */
package com.beldario.cityguides1055.helper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.cityguides1055.R;

public class TipRightCornerActivity extends Activity {
	public static final int GENERATE_NEW_ROUTE = 0;
	public static final int ADD_POINT_FROM_FAVORITE = 1;
	public static final int SHOW_LINES_BTW_POINTS = 2;
	MyPreferencesManager myPreferencesManager;
	
	/**
	 * Maps a tip key to its string resource; any other key, including the -1 used when the extra
	 * is absent, yields an empty string.
	 */
	private String getTipText(int key){
		String text = "";
		switch (key) {
		case GENERATE_NEW_ROUTE:
			text = getString(R.string.generate_new_route);
			break;
		case ADD_POINT_FROM_FAVORITE:
			text = getString(R.string.add_point_from_favorite);
			break;
		case SHOW_LINES_BTW_POINTS:
			text = getString(R.string.show_route_between_points);
			break;
		default:
			break;
		}
		
		return text;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tip_right_coner);		
		final int tipKey = getIntent().getIntExtra("tip_key", -1);
		TextView text = (TextView) findViewById(R.id.tip_right_coner_text);
		text.setText(getTipText(tipKey));
		
		myPreferencesManager = new MyPreferencesManager(this);
		
		Button clickButton = (Button) findViewById(R.id.tip_right_coner_button);
		clickButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only the three known keys write a flag; for an unknown key the button just
				// closes the screen.
				if (tipKey == GENERATE_NEW_ROUTE)
					myPreferencesManager.saveIntPreferences("tip_routes_key_generate", 1);
				if (tipKey == ADD_POINT_FROM_FAVORITE)
					myPreferencesManager.saveIntPreferences("tip_routes_key_add_point", 1);
				if (tipKey == SHOW_LINES_BTW_POINTS)
					myPreferencesManager.saveIntPreferences("tip_routes_draw_offline", 1);
				finish();
			}
		});

	}

}
