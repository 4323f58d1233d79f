package com.beldario.cityguides1055.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.beldario.cityguides1055.Phone;
import com.beldario.cityguides1055.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class TouristOrResidentActivityTest {

    final Phone phone = new Phone();
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(phone.app);

    /** The category switches the answer left, on or off. */
    Map<String, Boolean> categories() {
        Map<String, Boolean> categories = new TreeMap<>();
        for (String category : new String[]{"animals", "beauty", "cars", "cinema", "clothes", "events", "finance",
                "food", "medicine", "tourism", "travels"}) {
            categories.put(category, preferences.getBoolean("invitation_" + category, false));
        }
        return categories;
    }

    @Test
    public void theAnswerPresetsTheOfferCategoriesAndATouristIsAskedForTheDates() {
        phone.launch(TouristOrResidentActivity.class).findViewById(R.id.tourist_or_not_tourist_button).performClick();
        phone.run();
        assertEquals("{animals=false, beauty=false, cars=false, cinema=false, clothes=false, events=true, finance=false, "
                + "food=true, medicine=false, tourism=true, travels=true}", categories().toString());
        assertEquals(1, preferences.getInt("user_status_tourist_or_not", 0));
        assertTrue(preferences.getBoolean("invitation_switch", false));
        assertNotNull(shadowOf((AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        TouristWithDateActivity dates = (TouristWithDateActivity) phone.top();

        phone.launch(TouristOrResidentActivity.class).findViewById(R.id.tourist_or_not_tourist_resident_button).performClick();
        phone.run();
        assertEquals("{animals=true, beauty=true, cars=true, cinema=true, clothes=true, events=true, finance=true, "
                + "food=true, medicine=true, tourism=false, travels=true}", categories().toString());
        assertEquals(2, preferences.getInt("user_status_tourist_or_not", 0));
        assertSame(dates, phone.top()); // a resident is not asked for dates
    }
}
