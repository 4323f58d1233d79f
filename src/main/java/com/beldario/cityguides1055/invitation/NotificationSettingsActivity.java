/*
 * Presents the coupon notification switches and keeps each one in a boolean preference of its own.
 * onCreate adds the settings layout to the drawer, creates the preferences manager and then binds
 * each switch to its key with setupSwitch. The preferences must exist first, since setupSwitch
 * reads through them at once. Each change is saved immediately, and switching on the main
 * invitation_switch also schedules the next-day alarm.
 */
package com.beldario.cityguides1055.invitation;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.widget.CompoundButton;

import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.helper.MyPreferencesManager;
import com.beldario.cityguides1055.helper.SubActivity;
import com.beldario.cityguides1055.notifications.AlarmHelper;

/**
 * Настройки уведомлений о купонах: общий переключатель и категории, которые читает InvitationService
 */
public class NotificationSettingsActivity extends SubActivity {

    MyPreferencesManager preferences;

    /**
     * Показать и сохранять настройку переключателем
     */
    final void setupSwitch(int id, final String key) {
        CompoundButton button = (CompoundButton) findViewById(id);
        // The stored state is applied before the listener is attached, so restoring it neither
        // saves again nor schedules an alarm.
        button.setChecked(preferences.loadBooleanPreferences(key));
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching off saves false only; nothing here cancels an alarm already set.
                preferences.saveBooleanPreferences(key, isChecked);

                // Включенные уведомления проверяются ежедневным будильником
                if (isChecked && key.equals("invitation_switch")) {
                    new AlarmHelper(NotificationSettingsActivity.this).setNextDayTask();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout must be in the drawer before setupSwitch, which finds each switch by id in
        // the activity's views.
        mDrawer.addView(inflater.inflate(R.layout.notification_settings, null, false), 0);
        preferences = new MyPreferencesManager(this);

        setupSwitch(R.id.notification_settings_switch, "invitation_switch");
        setupSwitch(R.id.notification_settings_cars, "invitation_cars");
        setupSwitch(R.id.notification_settings_events, "invitation_events");
        setupSwitch(R.id.notification_settings_medicine, "invitation_medicine");
        setupSwitch(R.id.notification_settings_travels, "invitation_travels");
        setupSwitch(R.id.notification_settings_finance, "invitation_finance");
        setupSwitch(R.id.notification_settings_animals, "invitation_animals");
        setupSwitch(R.id.notification_settings_cinema, "invitation_cinema");
        setupSwitch(R.id.notification_settings_tourism, "invitation_tourism");
        setupSwitch(R.id.notification_settings_clothes, "invitation_clothes");
        setupSwitch(R.id.notification_settings_food, "invitation_food");
        setupSwitch(R.id.notification_settings_beauty, "invitation_beauty");
    }

    @Override
    public void setActionBarTitle() {
        // The base implementation is not called, so the title is always the fixed coupons_settings
        // string when an action bar exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.coupons_settings));
        }
    }
}
