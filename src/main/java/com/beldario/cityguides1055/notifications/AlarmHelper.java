/*
 * Schedules a single daily alarm that sends ALARM_ACTION to AlarmReceiver at 16:00 plus a random
 * minute and second on the day after the call. setNextDayTask builds the target time and a
 * PendingIntent, then hands both to the AlarmManager that the constructor gets from the context.
 * The receiver calls setNextDayTask again on each delivery, and that is what makes the alarm
 * repeat.
 */
package com.beldario.cityguides1055.notifications;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.Random;

public class AlarmHelper {

    final String tag = "AlarmHelper";

    /**
     * A fixed request code with FLAG_UPDATE_CURRENT gives back the same PendingIntent each time,
     * so a new schedule replaces the pending alarm instead of adding a second one.
     */
    final int requestCode = 146;
    public static String ALARM_ACTION = "com.beldario.alarm_action";

    AlarmManager alarmManager;
    Context context;

    public AlarmHelper(Context c) {
        Log.d(tag, "Constructor call");
        this.alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        this.context = c;
    }

    /**
     * Inclusive at both ends: randomBetween(0, 45) calls nextInt(46) and so returns 0 to 45.
     */
    private int randomBetween(int min, int max) {
        return new Random().nextInt((max - min) + 1) + min;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setExactAlarm(AlarmManager alarmManager, long time, PendingIntent operation) {
        alarmManager.setExact(AlarmManager.RTC, time, operation);
    }

    private PendingIntent createAlarmIntent() {

        Intent notificationIntent = new Intent(context, AlarmReceiver.class);
        notificationIntent.setAction(AlarmHelper.ALARM_ACTION);

        return PendingIntent.getBroadcast(context,
                requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Calendar createNextDayCalendar() {
        int alarmHour = 16;

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, alarmHour);
        calendar.set(Calendar.MINUTE, randomBetween(0, 45));
        calendar.set(Calendar.SECOND, randomBetween(0, 60));

        // Adding one to DAY_OF_WEEK moves the date forward by a day. A call at 10:00 Monday
        // therefore sets Tuesday 16:MM:SS, even though 16:00 on Monday is still ahead.
        calendar.add(Calendar.DAY_OF_WEEK, 1);

        return calendar;
    }

    public void setNextDayTask() {
        Log.d(tag, "setNextDayTask call");

        Calendar calendar = createNextDayCalendar();
        PendingIntent intent = createAlarmIntent();
        // From API 19 on, plain set() is inexact, so setExact is used there. It uses RTC, while
        // older versions use RTC_WAKEUP.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setExactAlarm(alarmManager, calendar.getTimeInMillis(), intent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), intent);
        }
        Log.d(tag, "Set alarm at: " + calendar.get(Calendar.HOUR_OF_DAY)
                + ":" + calendar.get(Calendar.MINUTE)
                + ", " + calendar.get(Calendar.DAY_OF_WEEK));
    }

}
