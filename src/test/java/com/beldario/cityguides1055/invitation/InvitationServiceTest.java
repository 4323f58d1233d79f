/*
 * Follows the daily offers from a first-run tourist install. startAsTourist runs the start
 * screens; nextDay fires the alarm the app scheduled, opens the single notification and switches
 * the offers screen to its list. The tests compare offer names for the enabled categories, for a
 * category turned off in settings, for the service run directly on a worker thread, and for an
 * offers screen opened before any download. names reads each row through the adapter's getView,
 * and sorted lets the comparison ignore list order.
 */
package com.beldario.cityguides1055.invitation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.cityguides1055.Phone;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.start.MainStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InvitationServiceTest {

    /**
     * Each test starts from a fresh phone, so the first-run flow and the alarm scheduling repeat
     * for every test.
     */
    final Phone phone = new Phone();

    /** A new user installs the guide and answers the first-run question as a tourist, without dates. */
    void startAsTourist() {
        phone.launch(MainStart.class);
        // The loop ends once pressOk returns false, that is, when no dialog is left to confirm.
        while (phone.pressOk()) {
            // the new user lets the start download the database
        }
        phone.top().findViewById(R.id.tourist_or_not_tourist_button).performClick();
        phone.run();
        // Skipping the dates keeps the tourist choice without a travel period.
        phone.top().findViewById(R.id.tourist_with_date_skip).performClick();
        phone.run();
    }

    /** The next day comes: the phone fires the alarm the app set, and the user opens the notification it leaves. */
    InvitationMapActivity nextDay(String notificationTitle) throws Exception {
        // getNextScheduledAlarm gives the first pending alarm; sending its PendingIntent does what
        // the system would do when the alarm fires.
        shadowOf((AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        phone.run();
        List<Notification> notifications = shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification is expected, and its title carries the number of new offers:
        // three offers give "New offers (3)", two give "New offers (2)".
        assertEquals(1, notifications.size());
        assertEquals(notificationTitle, shadowOf(notifications.get(0)).getContentTitle());
        notifications.get(0).contentIntent.send();
        phone.run();
        InvitationMapActivity coupons = (InvitationMapActivity) phone.top();
        // The offers screen opens on the map; the switcher click shows the list that lv holds.
        coupons.findViewById(R.id.super_map_switcher_list).performClick();
        phone.run();
        return coupons;
    }

    @Test
    public void theDailyAlarmStoresTheOffersOfTheEnabledCategoriesAndNotifies() throws Exception {
        startAsTourist();
        InvitationMapActivity coupons = nextDay("New offers (3)");
        // food, tourism and events are a tourist's categories, cars are not; the resident's salon is not asked for
        assertEquals(List.of("Beldmouth Cathedral", "Harbour Festival", "The Anchor Tavern"), sorted(names(coupons.lv)));

        // The row is found by name because the list order is not fixed.
        int cathedral = names(coupons.lv).indexOf("Beldmouth Cathedral");
        // getView with a null convert view builds a fresh row for the cathedral's position, and
        // clicking its favourite star is then checked through the favourites menu.
        coupons.lv.getAdapter().getView(cathedral, null, coupons.lv).findViewById(R.id.invitation_item_favorite).performClick();
        shadowOf(coupons).clickMenuItem(R.id.coupons_favorite);
        phone.run();
        Activity favourites = phone.top();
        favourites.findViewById(R.id.super_map_switcher_list).performClick();
        phone.run();
        // Only the starred offer is expected in the favourites list.
        assertEquals(List.of("Beldmouth Cathedral"), names(((InvitationMapActivity) favourites).lv));
    }

    @Test
    public void aCategoryTheUserSwitchesOffIsFilteredOut() throws Exception {
        startAsTourist();
        ListView menu = phone.top().findViewById(R.id.left_drawer);
        // Position 4 of the drawer is the settings entry; the item click is passed a null view.
        menu.performItemClick(null, 4, 4); // Settings
        phone.run();
        phone.top().findViewById(R.id.settings_notifications).performClick();
        phone.run();
        // One click switches the food category off, and finishing settings returns to the screen
        // below before the alarm fires.
        phone.top().findViewById(R.id.notification_settings_food).performClick();
        phone.top().finish();
        phone.run();

        InvitationMapActivity coupons = nextDay("New offers (2)");
        assertEquals(List.of("Beldmouth Cathedral", "Harbour Festival"), sorted(names(coupons.lv)));
    }

    @Test
    public void theOffersAreStoredAndNotifiedByTheTimeTheServiceHasHandledTheAlarm() throws Exception {
        startAsTourist();
        // buildService(...).create() runs onCreate without starting the service, so onHandleIntent
        // is called by hand.
        InvitationService service = Robolectric.buildService(InvitationService.class).create().get();
        // the service's worker thread handles the alarm's intent; the service stops when it returns
        Thread worker = new Thread(() -> service.onHandleIntent(new Intent(phone.app, InvitationService.class)));
        worker.start();
        // join waits for the handler to return, so the notification check runs only after the
        // offers are stored and notified.
        worker.join();
        List<Notification> notifications = shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("New offers (3)", shadowOf(notifications.get(0)).getContentTitle());
    }

    @Test
    public void theOffersScreenOpenedBeforeAnyOfferListsThemWhenTheUserComesBack() throws Exception {
        startAsTourist();
        ((ListView) phone.top().findViewById(R.id.left_drawer)).performItemClick(null, 3, 3); // Offers
        phone.run();
        InvitationMapActivity empty = (InvitationMapActivity) phone.top();
        empty.findViewById(R.id.super_map_switcher_list).performClick();
        phone.run();
        nextDay("New offers (3)");
        // Going back is expected to return the older offers screen, which must reload its list
        // when the user comes back to it.
        assertEquals(empty, phone.back());
        assertEquals(List.of("Beldmouth Cathedral", "Harbour Festival", "The Anchor Tavern"), sorted(names(empty.lv)));
    }

    /** The coupon names in the list's order (the offers of one download may share a date). */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.invitation_item_name)).getText().toString());
        }
        return names;
    }

    /**
     * Sorts in place by natural order and returns the same list, so the caller's list changes too.
     */
    static List<String> sorted(List<String> list) {
        list.sort(null);
        return list;
    }
}
