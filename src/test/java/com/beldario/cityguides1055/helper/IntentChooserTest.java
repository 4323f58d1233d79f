/*
 * Drives IntentChooser from a prepared main screen and checks which screen each type string opens.
 * mainScreen installs the bundled database, marks the invitation and pop-up questions as answered
 * and starts MainActivity, so no first-run screen comes between the chooser and the screen it
 * opens; other tests reuse it. The test walks a table of type, extra value and expected screen,
 * and pops back to the main screen after each row, so every check starts from the same stack. An
 * unknown type is expected to leave the main screen on top and show the update-required alert.
 */
package com.beldario.cityguides1055.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.beldario.cityguides1055.MainActivity;
import com.beldario.cityguides1055.Phone;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.binder_module.NewBindActivity;
import com.beldario.cityguides1055.binder_module.RegionBindActivity;
import com.beldario.cityguides1055.database.MainMenuDb;
import com.beldario.cityguides1055.images.ImageActivity;
import com.beldario.cityguides1055.invitation.InvitationMapActivity;
import com.beldario.cityguides1055.map_module.CategoriesListActivity;
import com.beldario.cityguides1055.map_module.FavoriteMapActivity;
import com.beldario.cityguides1055.map_module.MapActivity;
import com.beldario.cityguides1055.map_module.RoutingActivity;
import com.beldario.cityguides1055.map_module.SearchActivity;
import com.beldario.cityguides1055.map_module.contact_page.ContactPageActivity;
import com.beldario.cityguides1055.map_module.route.RouteActivity;
import com.beldario.cityguides1055.preferences.SettingsActivity;
import com.beldario.cityguides1055.sale.SaleActivity;
import com.beldario.cityguides1055.start.PopUpActivity;
import com.beldario.cityguides1055.web_module.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 3 and 15: every screen type of IntentChooser opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class IntentChooserTest {

    /**
     * One simulated phone per test instance; its stack holds the activities started on it.
     */
    final Phone phone = new Phone();

    /** The main screen of a user who answered its first-run questions, bundled database installed. */
    public static MainActivity mainScreen(Phone phone) {
        // The bundled main.sqlite is copied and the helper closed before the launch, so
        // MainActivity opens the database itself.
        MainMenuDb db = new MainMenuDb(phone.app, "main.sqlite");
        db.copyMainDatabase();
        db.closeDatabase();
        MyPreferencesManager preferences = new MyPreferencesManager(phone.app);
        // Both flags set to true skip the invitation and pop-up screens that would otherwise cover
        // MainActivity.
        preferences.saveBooleanPreferences("is_invitation_set", true);
        preferences.saveBooleanPreferences(PopUpActivity.DONT_SHOW_KEY, true);
        phone.app.startActivity(new Intent(phone.app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // run lets the queued start go through, so top returns the created MainActivity.
        phone.run();
        return (MainActivity) phone.top();
    }

    /**
     * Screens are matched by exact class, so a subclass does not count. Excluding main lets the
     * "main" type pass only when a second MainActivity was started, and finishing screens are
     * skipped.
     */
    boolean isOpen(Class<?> screen, Activity not) {
        for (int i = 0; i < phone.stack.size(); i++) {
            Activity activity = phone.stack.get(i).get();
            if (activity.getClass() == screen && activity != not && !activity.isFinishing()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void everyScreenTypeOpensItsScreen() {
        MainActivity main = mainScreen(phone);
        // Each row holds the type string, the value passed as the second argument (a map id, a
        // page address, or null), and the screen class expected on the stack; several types share
        // FavoriteMapActivity.
        Object[][] types = {
                {"map", "1", MapActivity.class}, {"search", null, SearchActivity.class},
                {"favorites", null, FavoriteMapActivity.class}, {"route", null, RouteActivity.class},
                {"routing", null, FavoriteMapActivity.class}, {"picture", null, ImageActivity.class},
                {"invitation", null, InvitationMapActivity.class}, {"map_editable", null, FavoriteMapActivity.class},
                {"mymap", null, FavoriteMapActivity.class}, {"apps_relations", null, NewBindActivity.class},
                {"easy_apps_relations", null, RegionBindActivity.class}, {"settings", null, SettingsActivity.class},
                {"webview", "http://guides.example/client/reg/index.html", WebActivity.class},
                {"categories_list", null, CategoriesListActivity.class}, {"contact", null, ContactPageActivity.class},
                {"main", null, MainActivity.class}, {"premium_access", null, SaleActivity.class},
                {"routing_from_easy_map", null, RoutingActivity.class}};
        for (Object[] type : types) {
            new IntentChooser(main, (String) type[0], (String) type[1], "Title");
            phone.run();
            // isOpen searches the whole stack, not just the top, so a screen that starts another
            // above itself still passes.
            assertTrue(type[0] + " opens " + type[2], isOpen((Class<?>) type[2], main));
            if (type[2] == WebActivity.class) {
                WebActivity web = (WebActivity) phone.top();
                // The WebView is expected as the first child of mDrawer, loaded with the row's
                // address and titled with the chooser's title.
                assertEquals(type[1], ((WebView) web.mDrawer.getChildAt(0)).getUrl());
                assertEquals("Title", web.getSupportActionBar().getTitle());
            }
            // Finishing down to main keeps the next row's check from matching a screen left over
            // by the one before.
            while (phone.top() != main) {
                phone.top().finish();
                phone.run();
            }
        }

        new IntentChooser(main, "no_such_type", null, null);
        phone.run();
        // For an unknown type nothing is started; the update message is read from the last alert
        // dialog shown.
        assertEquals(main, phone.top());
        assertEquals(main.getString(R.string.start_update_requited),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
