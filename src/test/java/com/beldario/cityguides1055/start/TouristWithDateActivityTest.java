package com.beldario.cityguides1055.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CalendarView;
import android.widget.TextView;

import com.beldario.cityguides1055.Phone;
import com.beldario.cityguides1055.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TouristWithDateActivityTest {

    final Phone phone = new Phone();
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(phone.app);

    /** The user opens a date's calendar, taps a day (month from 0) and presses OK. */
    void pick(TouristWithDateActivity dates, int button, int year, int month, int day) {
        dates.findViewById(button).performClick();
        phone.run();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CalendarView calendar = dialog.findViewById(R.id.calendar);
        CalendarView.OnDateChangeListener tap = ReflectionHelpers.getField(ReflectionHelpers.getField(calendar, "mDelegate"), "mOnDateChangeListener");
        tap.onSelectedDayChange(calendar, year, month, day);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.run();
    }

    @Test
    public void anEndDateBeforeTheStartDateIsRefused() {
        phone.launch(TouristOrResidentActivity.class).findViewById(R.id.tourist_or_not_tourist_button).performClick();
        phone.run();
        TouristWithDateActivity dates = (TouristWithDateActivity) phone.top();
        pick(dates, R.id.tourist_with_date_start_date, 2027, 4, 10);
        pick(dates, R.id.tourist_with_date_end_date, 2027, 4, 1);
        dates.findViewById(R.id.tourist_with_date_next).performClick();
        phone.run();
        assertEquals("Invalid date!", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(dates.isFinishing());
        assertEquals(1, preferences.getInt("user_status_tourist_or_not", 0));
        assertEquals("", preferences.getString("tourist_with_date_end_date", ""));

        pick(dates, R.id.tourist_with_date_end_date, 2027, 4, 20);
        dates.findViewById(R.id.tourist_with_date_next).performClick();
        assertTrue(dates.isFinishing());
        assertEquals(4, preferences.getInt("user_status_tourist_or_not", 0));
        assertEquals("2027-05-10 2027-05-20", preferences.getString("tourist_with_date_start_date", "") + " "
                + preferences.getString("tourist_with_date_end_date", ""));
    }
}
