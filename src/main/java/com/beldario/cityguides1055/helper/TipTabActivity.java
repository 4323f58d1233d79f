/*
 * Displays the search or map tab tip picked by the "tip_key" extra and, on its button, records 1
 * under that tip's preference key and closes; the key is read once in onCreate and shared by the
 * text lookup and the click listener.
 */
package com.beldario.cityguides1055.helper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.cityguides1055.R;

public class TipTabActivity extends Activity {

	public static final int SEARCH = 1;
	public static final int MAP = 2;
	MyPreferencesManager myPreferencesManager;
	
	/**
	 * Keys 1 and 2 map to string resources; 0, the -1 used when the extra is absent, or any other
	 * value gives empty text.
	 */
	private String getTipText(int key){
		String text = "";
		switch (key) {
		case SEARCH:
			text = getString(R.string.tip_search);
			break;
		case MAP:
			text = getString(R.string.tip_map);
			break;
		default:
			break;
		}
		
		return text;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tip_three_tab);		
		final int tipKey = getIntent().getIntExtra("tip_key", -1);
		TextView text = (TextView) findViewById(R.id.tip_three_tab_text);
		text.setText(getTipText(tipKey));
		
		myPreferencesManager = new MyPreferencesManager(this);
		
		Button clickButton = (Button) findViewById(R.id.tip_three_tab_button);
		clickButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// With no matching key nothing is saved and the screen still finishes.
				if (tipKey == MAP)
					myPreferencesManager.saveIntPreferences("tip_tab_key_map", 1);
				
				if (tipKey == SEARCH)
					myPreferencesManager.saveIntPreferences("tip_tab_key_search", 1);
				
				finish();
			}
		});

	}

}
