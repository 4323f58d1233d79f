/*
 * Drives the real main screen under Robolectric through Phone. Each test copies the bundled main
 * database, starts MainActivity as a new task and runs until quiet. On the first start
 * TouristOrResidentActivity covers the main screen, so the tests dismiss it before using the grid
 * or drawer. Clicks on fixed grid positions and drawer rows are then checked against the screen
 * Phone reports on top, its intent extras and its views. The fixed positions and counts (13 grid
 * items, 9 drawer rows, 5 categories) assume the menu the app shows after that copy.
 */
package com.beldario.cityguides1055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.beldario.cityguides1055.database.MainMenuDb;
import com.beldario.cityguides1055.map_module.MapActivity;
import com.beldario.cityguides1055.map_module.MapActivityTest;
import com.beldario.cityguides1055.preferences.SettingsActivity;
import com.beldario.cityguides1055.start.PopUpActivity;
import com.beldario.cityguides1055.start.TouristOrResidentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 3: the main screen's menu grid and left drawer open their screens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    final Phone phone = new Phone();

    /** The main screen as the start opens it once the bundled database is installed. */
    MainActivity openMainScreen() {
        MainMenuDb db = new MainMenuDb(phone.app, "main.sqlite");
        // The helper is closed right after the copy, so its handle is released before MainActivity
        // starts.
        db.copyMainDatabase();
        db.closeDatabase();
        // NEW_TASK is required because the start comes from the application context, not from an
        // activity.
        phone.app.startActivity(new Intent(phone.app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        phone.run();
        // Index 0 is the first activity Phone built, the main screen, even while another screen
        // sits on top of it.
        return (MainActivity) phone.stack.get(0).get();
    }

    @Test
    public void menuAndDrawerItemsOpenTheirScreens() {
        MainActivity main = openMainScreen();
        // This dismisses the first-run question, after which the main screen is on top again.
        phone.top().findViewById(R.id.tourist_or_not_tourist_other_button).performClick();
        phone.run();
        assertEquals(main, phone.top());

        GridView grid = main.findViewById(R.id.main_activity_grid);
        assertEquals(13, grid.getCount());
        // With a null view, performItemClick goes straight to the grid's item listener. Position 1
        // is the second menu item.
        grid.performItemClick(null, 1, 0); // Museums
        phone.run();
        assertEquals(MapActivity.class, phone.top().getClass());
        assertEquals("2", phone.top().getIntent().getStringExtra("url")); // its map, by button_id
        assertEquals("Museums", phone.top().getIntent().getStringExtra("title"));
        // finish() followed by run() lets Phone close the map and resume the main screen before
        // the drawer is used.
        phone.top().finish();
        phone.run();

        ListView drawer = main.findViewById(R.id.left_drawer);
        assertEquals(9, drawer.getCount());
        // Drawer rows are clicked the same way; row 4 is the fifth entry.
        drawer.performItemClick(null, 4, 0); // Settings
        phone.run();
        assertEquals(SettingsActivity.class, phone.top().getClass());
    }

    @Test
    public void menuRowsOpenAPageTheCategoriesAPictureAndTheRelatedGuides() {
        MainActivity main = openMainScreen();
        phone.top().findViewById(R.id.tourist_or_not_tourist_other_button).performClick();
        phone.run();
        GridView grid = main.findViewById(R.id.main_activity_grid);
        grid.performItemClick(null, 10, 0); // About Beldmouth
        phone.run();
        // The WebView is looked up by class in the decor view tree rather than by an id.
        WebView page = (WebView) MapActivityTest.find(phone.top().getWindow().getDecorView(), WebView.class);
        // The last loaded URL shows that the row's url extra reached loadUrl.
        assertEquals("http://guides.example/about/", shadowOf(page).getLastLoadedUrl());
        // back() finishes the top screen and runs, so the grid is on top again for the next click.
        phone.back();
        grid.performItemClick(null, 11, 0); // All categories
        phone.run();
        // The categories list must hold one row per category, five here.
        assertEquals(5, ((ListView) phone.top().findViewById(R.id.categories_list_listview)).getCount());
        phone.back();
        grid.performItemClick(null, 12, 0); // Harbour view
        phone.run();
        assertNotNull(((ImageView) phone.top().findViewById(R.id.image_image)).getDrawable());
        phone.back();

        ListView drawer = main.findViewById(R.id.left_drawer);
        // Both drawer rows must open a list of the same related guides, and each list is closed
        // before the next row is clicked.
        for (int item : new int[] {7, 8}) { // Guides nearby, More guides
            drawer.performItemClick(null, item, 0);
            phone.run();
            Adapter guides = ((ListView) phone.top().findViewById(R.id.bind_list)).getAdapter();
            // Only the first two rows are compared, in order.
            assertEquals(List.of("Beldport Guide", "Beld Valley Guide"), List.of(guides.getItem(0), guides.getItem(1)));
            phone.back();
        }
    }

    @Test
    public void theOfferShowsOnTheMainScreenUntilTheUserAsksNotToSeeItAgain() {
        openMainScreen();
        assertEquals(TouristOrResidentActivity.class, phone.top().getClass()); // the first run asks this instead
        phone.top().findViewById(R.id.tourist_or_not_tourist_other_button).performClick();
        phone.run();

        // The offer appears on the second start of the main screen, once the first-run question is
        // out of the way.
        phone.app.startActivity(new Intent(phone.app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        phone.run();
        assertEquals(PopUpActivity.class, phone.top().getClass());
        // The don't-show choice has to be made before closing, since it is what keeps the offer
        // away on the next start.
        phone.top().findViewById(R.id.pop_up_dont_show).performClick();
        phone.top().findViewById(R.id.pop_up_close).performClick();
        phone.run();
        assertTrue(phone.top() instanceof MainActivity);

        phone.app.startActivity(new Intent(phone.app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        phone.run();
        // The third start leaves the main screen on top, so the choice lasted across starts.
        assertTrue(phone.top() instanceof MainActivity);
    }
}
