/*
 * Collects a tourist's stay as a start and an end date, storing each as a "yyyy-MM-dd" string in
 * preferences as soon as it is picked. On Next it checks that both dates are present and in order,
 * then stores status 4 and closes. Each date button opens a picker seeded from the shared calendar
 * field: a CalendarView inside an AlertDialog on API 17 and later, a DatePickerDialog before that.
 * Picked values go through setStartDate or setEndDate into the string fields, then into
 * preferences, then back through setCalendarFromString into calendar to build the button label.
 * Because every path reuses that one calendar, each path resets or reseeds it before reading.
 */
package com.beldario.cityguides1055.start;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.theme.ThemeColorHelper;
import com.beldario.cityguides1055.helper.MyPreferencesManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TouristWithDateActivity extends AppCompatActivity {
    final String tag = "TouristWithDateActivity";
    MyPreferencesManager preferences;
    /**
     * Empty means not chosen; otherwise a zero-padded "yyyy-MM-dd" string.
     */
    String startDate = "";
    String endDate = "";
    /**
     * Shared scratch value written by picker seeding and label formatting, so it is meaningful
     * only between a reset and the read that follows.
     */
    Calendar calendar;
    Button startDateButton;
    Button endDateButton;

    /**
     * Formats the day of the month, the short month name in the default locale and the year, e.g.
     * "7 Mar Y". If startDate is empty or does not parse, calendar keeps its previous value and
     * the label shows that.
     */
    final void updateStartDateButton() {
        setCalendarFromString(startDate);
        String month = this.calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
        String result = this.calendar.get(Calendar.DAY_OF_MONTH) + " " + month + " " + this.calendar.get(Calendar.YEAR);
        startDateButton.setText(result);

    }

    /**
     * monthOfYear is zero-based as the pickers give it, hence the +1, and month and day are padded
     * to two digits, so (Y, 2, 7) gives "Y-03-07". Only the field is set; callers save it and
     * relabel.
     */
    final void setStartDate(int year, int monthOfYear, int dayOfMonth) {
        String month = String.valueOf((monthOfYear + 1));
        if (month.length() == 1) {
            month = "0" + month;
        }
        String day = String.valueOf(dayOfMonth);
        if (day.length() == 1) {
            day = "0" + day;
        }
        startDate = year + "-" + month + "-" + day;
    }


    /**
     * Empty input leaves calendar untouched; the pattern matches the strings built by setStartDate
     * and setEndDate.
     */
    final void setCalendarFromString(String date) {
        if (!date.equals("")) {
            try {
                java.util.Date parsedDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(date);
                this.calendar.setTime(parsedDate);
            } catch (ParseException e) {
                onInvalidDate();
            }
        }
    }


    /**
     * Same conversion and padding as setStartDate, written to endDate.
     */
    final void setEndDate(int year, int monthOfYear, int dayOfMonth) {

        String month = String.valueOf((monthOfYear + 1));
        if (month.length() == 1) {
            month = "0" + month;
        }
        String day = String.valueOf(dayOfMonth);
        if (day.length() == 1) {
            day = "0" + day;
        }
        endDate = year + "-" + month + "-" + day;
    }

    /**
     * Same label format as the start button, taken from endDate.
     */
    final void updateEndDateButton() {
        setCalendarFromString(endDate);
        String month = this.calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
        String result = this.calendar.get(Calendar.DAY_OF_MONTH) + " " + month + " " + this.calendar.get(Calendar.YEAR);
        endDateButton.setText(result);

    }

    /**
     * Receives parse failures from setCalendarFromString and from the Next check; the Next handler
     * returns right after it, so no status is saved.
     */
    final void onInvalidDate() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = new MyPreferencesManager(this);
        // Dates picked before this screen was made again (a rotation, a later visit) still count
        startDate = preferences.loadStringPreferences("tourist_with_date_start_date");
        endDate = preferences.loadStringPreferences("tourist_with_date_end_date");
        setContentView(R.layout.tourist_with_date);
        startDateButton = (Button) findViewById(R.id.tourist_with_date_start_date);
        startDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset to now on each click so that a value left by the end-date picker does not
                // seed this one; a stored start date then replaces it.
                calendar = Calendar.getInstance();
                Log.d(tag, "calendar =" + calendar.getTimeInMillis());
                if (!startDate.equals("")) {
                    setCalendarFromString(startDate);
                }
                // API 17 and later get a CalendarView in an AlertDialog, older versions the
                // platform DatePickerDialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                        final FrameLayout dialogContent = (FrameLayout) ((LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                .inflate(R.layout.calendar_dialog, null, false);
                        // The view opens on calendar's day: today, or the stored start date.
                        final CalendarView calendarView = (CalendarView) dialogContent.findViewById(R.id.calendar);
                        calendarView.setDate(calendar.getTimeInMillis());
                        calendarView
                                .setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                                    @Override
                                    public void onSelectedDayChange(
                                            CalendarView view, int year,
                                            int month, int dayOfMonth) {
                                        // Each tap on a day saves and relabels at once, so the
                                        // date is kept even if the dialog is dismissed without OK.
                                        setStartDate(year, month, dayOfMonth);
                                        preferences.saveStringPreferences("tourist_with_date_start_date",
                                                startDate);
                                        updateStartDateButton();

                                    }
                                });

                    final AlertDialog.Builder dialog = new AlertDialog.Builder(
                            TouristWithDateActivity.this);
                    dialog.setView(dialogContent);
                    dialog.setPositiveButton(getResources().getString(R.string.default_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK acts only when no day was tapped and none was stored: it
                                    // then adopts the seeded day, which is today.
                                    if (startDate.equals("")) {
                                        setStartDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                                                calendar.get(Calendar.DAY_OF_MONTH));
                                        preferences.saveStringPreferences("tourist_with_date_start_date",
                                                startDate);
                                        updateStartDateButton();
                                    }
                                }
                            }
                    );
                    dialog.show();
                } else {
                    // On older versions only onDateSet saves, so cancelling the dialog leaves
                    // startDate as it was.
                    DatePickerDialog datePickerDialog = new DatePickerDialog(TouristWithDateActivity.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            Log.d(tag, year + "-" + monthOfYear + "-" + dayOfMonth);
                            setStartDate(year, monthOfYear, dayOfMonth);
                            preferences.saveStringPreferences("tourist_with_date_start_date", startDate);
                            updateStartDateButton();
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.show();
                }

            }
        });

        endDateButton = (Button) findViewById(R.id.tourist_with_date_end_date);
        endDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Defaults to one month from today; Calendar.add clamps the day, so a click on the
                // 31st of January proposes the last day of February.
                calendar = Calendar.getInstance();
                calendar.add(Calendar.MONTH, 1);
                if (!endDate.equals("")) {
                    setCalendarFromString(endDate);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                        final FrameLayout dialogContent = (FrameLayout) ((LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                .inflate(R.layout.calendar_dialog, null, false);
                        final CalendarView calendarView = (CalendarView) dialogContent.findViewById(R.id.calendar);
                        // Opens on the stored end date, or on the day one month ahead.
                        calendarView.setDate(calendar.getTimeInMillis());
                        calendarView
                                .setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                                    @Override
                                    public void onSelectedDayChange(
                                            CalendarView view, int year,
                                            int month, int dayOfMonth) {
                                        // As with the start date, every tap is saved immediately.
                                        setEndDate(year, month, dayOfMonth);
                                        preferences.saveStringPreferences("tourist_with_date_end_date",
                                                endDate);
                                        updateEndDateButton();

                                    }
                                });

                        final AlertDialog.Builder dialog = new AlertDialog.Builder(
                                TouristWithDateActivity.this);
                        dialog.setView(dialogContent);
                        dialog.setPositiveButton(getResources().getString(R.string.default_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // With no day tapped and nothing stored, OK saves the
                                        // seeded day, one month from today.
                                        if (endDate.equals("")) {
                                            setEndDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                                                    calendar.get(Calendar.DAY_OF_MONTH));
                                            preferences.saveStringPreferences("tourist_with_date_end_date",
                                                    endDate);
                                            updateEndDateButton();
                                        }
                                    }
                                }
                        );
                        dialog.show();
                } else {
                    DatePickerDialog datePickerDialog = new DatePickerDialog(TouristWithDateActivity.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // Same flow as the start picker's onDateSet, writing endDate.
                            setEndDate(year, monthOfYear, dayOfMonth);
                            preferences.saveStringPreferences("tourist_with_date_end_date", endDate);
                            updateEndDateButton();
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.show();
                }
            }
        });

        Button nextButton = (Button) findViewById(R.id.tourist_with_date_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start date is checked first, so one tap reports at most one missing field.
                if (startDate == null || startDate.equals("")) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(TouristWithDateActivity.this);
                    dialog.setMessage("\"" + getString(R.string.start_date) + "\" - " + getString(R.string.field_is_required));
                    dialog.setPositiveButton(getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    dialog.show();
                } else if (endDate == null || endDate.equals("")) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(TouristWithDateActivity.this);
                    dialog.setMessage("\"" + getString(R.string.end_date) + "\" - " + getString(R.string.field_is_required));
                    dialog.setPositiveButton(getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    dialog.show();
                } else {
                    // Both strings are parsed into calendars of their own, so the comparison does
                    // not depend on the shared one.
                    Calendar startCalendar = Calendar.getInstance();
                    calendar = Calendar.getInstance();
                    try {
                        java.util.Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(startDate);
                        startCalendar.setTime(date);
                    } catch (ParseException e) {
                        onInvalidDate();
                        return;
                    }
                    Calendar endCalendar = Calendar.getInstance();
                    try {
                        java.util.Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(endDate);
                        endCalendar.setTime(date);
                    } catch (ParseException e) {
                        onInvalidDate();
                        return;
                    }
                    // Positive when the start is later than the end. Equal dates give 0 and pass,
                    // so a one-day stay is accepted, while a start on the 10th and an end on the
                    // 7th of one month gives three days in milliseconds and is refused.
                    long timeDiff = startCalendar.getTimeInMillis() - endCalendar.getTimeInMillis();

                    if (timeDiff > 0) {
                        // The refused end date is dropped, so the stay is not used as it stands
                        endDate = "";
                        preferences.saveStringPreferences("tourist_with_date_end_date", endDate);
                        AlertDialog.Builder dialog = new AlertDialog.Builder(TouristWithDateActivity.this);
                        dialog.setMessage("Invalid date!");
                        dialog.setPositiveButton(
                                getString(R.string.default_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }
                        );
                        dialog.show();
                    } else {
                        // Status 4 replaces the 1 stored by the tourist button; the dates
                        // themselves were saved when they were picked.
                        preferences.saveIntPreferences("user_status_tourist_or_not", 4);
                        finish();
                    }
                }
            }
        });

        TextView skipButton = (TextView) findViewById(R.id.tourist_with_date_skip);
        // The upper-casing uses the default locale, so the label follows the device language.
        skipButton.setText(skipButton.getText().toString().toUpperCase());
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without changing the status or the stored dates, so the status stays as
                // TouristOrResidentActivity left it.
                finish();
            }
        });

        // calendar has to exist before the label updates, which parse into it; a label whose date
        // is empty keeps its layout text.
        calendar = Calendar.getInstance();
        if (!startDate.equals("")) {
            updateStartDateButton();
        }
        if (!endDate.equals("")) {
            updateEndDateButton();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = getSupportActionBar();
        ThemeColorHelper colorHelper = new ThemeColorHelper(this);
        // As on the previous screen, colour and title are applied on every resume, only with an
        // action bar on API 11 or later.
        if (actionBar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            actionBar.setBackgroundDrawable(new ColorDrawable(colorHelper.getColor()));
            actionBar.setTitle(getString(R.string.select_travel_dates));
        }
    }


}
