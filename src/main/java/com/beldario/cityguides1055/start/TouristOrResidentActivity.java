/*
 * Asks a new user whether they are a tourist, a resident or neither, and turns the answer into
 * stored preferences: eleven invitation_* flags, a numeric status and two flags marking
 * invitations as set and switched on. Each button first writes its invitation profile and then
 * calls saveStatus. saveStatus schedules the next-day alarm through AlarmHelper, finishes this
 * screen and, for a tourist with no start date stored, opens TouristWithDateActivity. The action
 * bar takes its colour from ThemeColorHelper on each resume.
 */
package com.beldario.cityguides1055.start;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.theme.ThemeColorHelper;
import com.beldario.cityguides1055.helper.MyPreferencesManager;
import com.beldario.cityguides1055.notifications.AlarmHelper;

public class TouristOrResidentActivity extends AppCompatActivity {
    final String tag = "TouristOrResident";
    MyPreferencesManager preferences;
    /**
     * Set only by the tourist button, and before saveStatus reads it, so residents and others
     * never reach the date screen.
     */
    boolean touristSelected = false;

    /**
     * Tourist profile: events, travels, tourism and food on, the other seven flags off.
     */
    final void setDefaultInvitations() {
        preferences.saveBooleanPreferences("invitation_cars", false);
        preferences.saveBooleanPreferences("invitation_events", true);
        preferences.saveBooleanPreferences("invitation_medicine", false);
        preferences.saveBooleanPreferences("invitation_travels", true);
        preferences.saveBooleanPreferences("invitation_finance", false);
        preferences.saveBooleanPreferences("invitation_animals", false);
        preferences.saveBooleanPreferences("invitation_cinema", false);
        preferences.saveBooleanPreferences("invitation_tourism", true);
        preferences.saveBooleanPreferences("invitation_clothes", false);
        preferences.saveBooleanPreferences("invitation_food", true);
        preferences.saveBooleanPreferences("invitation_beauty", false);
    }

    /**
     * Profile for the third button: all eleven flags on.
     */
    final void enableAllInvitations() {
        preferences.saveBooleanPreferences("invitation_cars", true);
        preferences.saveBooleanPreferences("invitation_events", true);
        preferences.saveBooleanPreferences("invitation_medicine", true);
        preferences.saveBooleanPreferences("invitation_travels", true);
        preferences.saveBooleanPreferences("invitation_finance", true);
        preferences.saveBooleanPreferences("invitation_animals", true);
        preferences.saveBooleanPreferences("invitation_cinema", true);
        preferences.saveBooleanPreferences("invitation_tourism", true);
        preferences.saveBooleanPreferences("invitation_clothes", true);
        preferences.saveBooleanPreferences("invitation_food", true);
        preferences.saveBooleanPreferences("invitation_beauty", true);
    }

    /**
     * Resident profile: the same keys as enableAllInvitations, with only invitation_tourism off.
     */
    final void enableAllInvitationsExceptTourism() {
        preferences.saveBooleanPreferences("invitation_cars", true);
        preferences.saveBooleanPreferences("invitation_events", true);
        preferences.saveBooleanPreferences("invitation_medicine", true);
        preferences.saveBooleanPreferences("invitation_travels", true);
        preferences.saveBooleanPreferences("invitation_finance", true);
        preferences.saveBooleanPreferences("invitation_animals", true);
        preferences.saveBooleanPreferences("invitation_cinema", true);
        preferences.saveBooleanPreferences("invitation_tourism", false);
        preferences.saveBooleanPreferences("invitation_clothes", true);
        preferences.saveBooleanPreferences("invitation_food", true);
        preferences.saveBooleanPreferences("invitation_beauty", true);
    }

    /**
     * status is 1 for tourist, 2 for resident and 3 for other, as the buttons pass it;
     * TouristWithDateActivity later overwrites it with 4 when a tourist confirms dates.
     */
    final void saveStatus(int status) {
        preferences.saveIntPreferences("user_status_tourist_or_not", status);
        preferences.saveBooleanPreferences("is_invitation_set", true);
        preferences.saveBooleanPreferences("invitation_switch", true);
        showNotifications();
        // finish only marks this screen to close, so the date screen still starts, and Back from
        // it does not return here.
        finish();
        startDateActivityIfNeeded();
    }

    private void startDateActivityIfNeeded() {
        // Dates are asked for only once: a tourist whose stored start date is not empty skips the
        // screen. For example, the tourist button with nothing stored opens it, while the resident
        // button leaves touristSelected false and opens nothing.
        if (preferences.loadStringPreferences("tourist_with_date_start_date").equals("") && touristSelected) {
            Intent intent = new Intent(this, TouristWithDateActivity.class);
            startActivity(intent);
        }
    }

    private void showNotifications() {
        // The next-day task is scheduled after the flags above are saved, so it runs with
        // invitations switched on.
        new AlarmHelper(this).setNextDayTask();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = new MyPreferencesManager(this);
        setContentView(R.layout.tourist_or_not);
        Button touristButton = (Button) findViewById(R.id.tourist_or_not_tourist_button);
        // Each listener writes its profile before saveStatus, since saveStatus closes the screen.
        touristButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                touristSelected = true;
                setDefaultInvitations();
                saveStatus(1);
            }
        });

        Button residentButton = (Button) findViewById(R.id.tourist_or_not_tourist_resident_button);
        residentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableAllInvitationsExceptTourism();
                saveStatus(2);
            }
        });

        Button otherButton = (Button) findViewById(R.id.tourist_or_not_tourist_other_button);
        otherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableAllInvitations();
                saveStatus(3);
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = getSupportActionBar();
        ThemeColorHelper colorHelper = new ThemeColorHelper(this);
        // Colour and title are set on every resume, and only when an action bar exists on API 11
        // or later.
        if (actionBar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            actionBar.setBackgroundDrawable(new ColorDrawable(colorHelper.getColor()));
            actionBar.setTitle(getString(R.string.how_are_you));
        }
    }


}
