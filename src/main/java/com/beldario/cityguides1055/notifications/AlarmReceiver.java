/*
 * Reacts to the reminder alarm broadcast and to the boot-completed broadcast by scheduling the
 * next day's alarm through AlarmHelper (the alarm also starts InvitationService), then reporting a
 * "reminders" event through GoogleAnalytics.
 */
package com.beldario.cityguides1055.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.cityguides1055.invitation.InvitationService;

public class AlarmReceiver extends BroadcastReceiver {

    final String tag = "AlarmReceiver";

    final int requestCode = 45323;

    final int notificationId = 3444;

    AlarmHelper alarmHelper;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (AlarmHelper.ALARM_ACTION.equals(action) || action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            alarmHelper = new AlarmHelper(context);
            // Rescheduling on every delivery chains the alarm day after day; the boot case
            // restores it, because the system drops alarms on reboot.
            alarmHelper.setNextDayTask();
            if (AlarmHelper.ALARM_ACTION.equals(action)) context.startService(new Intent(context, InvitationService.class));

            GoogleAnalytics.getInstance(context).getTracker("UA-00000000-0").send(MapBuilder.createEvent("reminders", "alarm receive", "loads", null).build());
        }
    }

}
