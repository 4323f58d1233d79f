package com.beldario.cityguides1055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.beldario.cityguides1055.database.MainMenuDb;
import com.beldario.cityguides1055.map_module.MapActivity;
import com.beldario.cityguides1055.preferences.SettingsActivity;
import com.beldario.cityguides1055.start.PopUpActivity;
import com.beldario.cityguides1055.start.TouristOrResidentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: the main screen's menu grid and left drawer open their screens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    final Phone phone = new Phone();

    /** The main screen as the start opens it once the bundled database is installed. */
    MainActivity openMainScreen() {
        MainMenuDb db = new MainMenuDb(phone.app, "main.sqlite");
        db.copyMainDatabase();
        db.closeDatabase();
        phone.app.startActivity(new Intent(phone.app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        phone.run();
        return (MainActivity) phone.stack.get(0).get();
    }

    @Test
    public void menuAndDrawerItemsOpenTheirScreens() {
        MainActivity main = openMainScreen();
        phone.top().findViewById(R.id.tourist_or_not_tourist_other_button).performClick();
        phone.run();
        assertEquals(main, phone.top());

        GridView grid = main.findViewById(R.id.main_activity_grid);
        assertEquals(10, grid.getCount());
        grid.performItemClick(null, 1, 0); // Museums
        phone.run();
        assertEquals(MapActivity.class, phone.top().getClass());
        assertEquals("2", phone.top().getIntent().getStringExtra("url")); // its map, by button_id
        assertEquals("Museums", phone.top().getIntent().getStringExtra("title"));
        phone.top().finish();
        phone.run();

        ListView drawer = main.findViewById(R.id.left_drawer);
        assertEquals(7, drawer.getCount());
        drawer.performItemClick(null, 4, 0); // Settings
        phone.run();
        assertEquals(SettingsActivity.class, phone.top().getClass());
    }

    @Test
    public void theOfferShowsOnTheMainScreenUntilTheUserAsksNotToSeeItAgain() {
        openMainScreen();
        assertEquals(TouristOrResidentActivity.class, phone.top().getClass()); // the first run asks this instead
        phone.top().findViewById(R.id.tourist_or_not_tourist_other_button).performClick();
        phone.run();

        phone.app.startActivity(new Intent(phone.app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        phone.run();
        assertEquals(PopUpActivity.class, phone.top().getClass());
        phone.top().findViewById(R.id.pop_up_dont_show).performClick();
        phone.top().findViewById(R.id.pop_up_close).performClick();
        phone.run();
        assertTrue(phone.top() instanceof MainActivity);

        phone.app.startActivity(new Intent(phone.app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        phone.run();
        assertTrue(phone.top() instanceof MainActivity);
    }
}
