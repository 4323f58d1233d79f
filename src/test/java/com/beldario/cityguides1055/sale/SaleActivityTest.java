/*
 * Follows a purchase attempt from the ad offer to the store and back. It prepares the main
 * database and preferences so the main screen opens under its offer, taps buy, and checks that the
 * sale screen sends a purchase intent. It answers that intent with RESULT_OK but empty data. The
 * sale screen must stay open, and a map opened afterwards must still show ads.
 */
package com.beldario.cityguides1055.sale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.beldario.cityguides1055.MainActivity;
import com.beldario.cityguides1055.Phone;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.database.MainMenuDb;
import com.beldario.cityguides1055.helper.IntentChooser;
import com.beldario.cityguides1055.helper.MyPreferencesManager;
import com.beldario.cityguides1055.map_module.MapActivity;
import com.beldario.cityguides1055.start.PopUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 14: the offer's buy button reaches the purchase screen; the store stand-in keeps the user unpaid. */
@RunWith(RobolectricTestRunner.class)
public class SaleActivityTest {

    @Test
    public void aPurchaseAttemptLeavesTheUserUnpaid() {
        Phone phone = new Phone();
        MainMenuDb db = new MainMenuDb(phone.app, "main.sqlite");
        // The main database is copied into place and closed before MainActivity starts.
        db.copyMainDatabase();
        db.closeDatabase();
        MyPreferencesManager preferences = new MyPreferencesManager(phone.app);
        preferences.saveBooleanPreferences("is_invitation_set", true);
        // These preferences skip the invitation and turn ads on, so the offer appears over the
        // main screen.
        preferences.saveStringPreferences("is_show_ads", "1");
        phone.app.startActivity(new Intent(phone.app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        phone.run();
        // The main screen stays at the bottom of the stack and is used later to open a map.
        Activity main = phone.stack.get(0).get();
        assertEquals(PopUpActivity.class, phone.top().getClass());

        phone.top().findViewById(R.id.pop_up_buy).performClick();
        phone.run();
        Activity sale = phone.top();
        assertEquals(SaleActivity.class, sale.getClass());
        sale.findViewById(R.id.sale_button).performClick();
        phone.run();
        // The store is started for a result, so the shadow records the intent rather than running
        // it.
        ShadowActivity.IntentForResult store = shadowOf(sale).getNextStartedActivityForResult();
        assertEquals(InAppBillingService.ACTION_PURCHASE, store.intent.getAction());
        // the store's screen closes as if bought; only the store's own answer counts
        shadowOf(sale).receiveResult(store.intent, Activity.RESULT_OK, new Intent());
        phone.run();
        assertFalse(sale.isFinishing());

        sale.finish();
        phone.run();
        // Opens the Sights map from the main screen; the map must still show ads.
        new IntentChooser(main, "map", "1", "Sights");
        phone.run();
        assertTrue(((MapActivity) phone.top()).isAdActive());
    }
}
