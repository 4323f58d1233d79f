/*
 * Shows the nomoney screen with its root layout painted in the theme color and one button that
 * finishes the activity.
 */
package com.beldario.cityguides1055;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.beldario.cityguides1055.theme.ThemeColorHelper;

public class NoMoneyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nomoney);
        RelativeLayout nomoneyMain = (RelativeLayout) findViewById(R.id.nomoney_main);
        // The color is applied after setContentView because findViewById can only find the root
        // once the layout is inflated.
        nomoneyMain.setBackgroundColor((new ThemeColorHelper(this)).getThemeColor());
        Button close = (Button) findViewById(R.id.nomoney_closeapp);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoMoneyActivity.this.finish();
            }
        });
    }
}
