/*
 * Runs the purchase flow against a billing service set to report the item as bought. The premium
 * menu type must open SaleActivity, and pressing its button must return to the main screen with
 * the thank-you toast. A map opened afterwards must show no ad. The paid flag is reset in finally,
 * so later tests see an unpaid store even when an assertion fails.
 */
package com.android.vending.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.beldario.cityguides1055.MainActivity;
import com.beldario.cityguides1055.Phone;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.helper.IntentChooser;
import com.beldario.cityguides1055.helper.IntentChooserTest;
import com.beldario.cityguides1055.helper.MyPreferencesManager;
import com.beldario.cityguides1055.map_module.MapActivity;
import com.beldario.cityguides1055.sale.SaleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The purchase check itself: when the store says "purchased", the purchase screen and the ads agree. */
@RunWith(RobolectricTestRunner.class)
public class PaidStoreTest {

    @Test
    public void aPaidStoreMakesTheUserPremium() {
        InAppBillingService.setPaid(true);
        try {
            Phone phone = new Phone();
            MainActivity main = IntentChooserTest.mainScreen(phone);
            // "1" is stored under is_show_ads before the purchase, so the last check sees the
            // purchase change the ad state rather than a preference that was never set.
            new MyPreferencesManager(phone.app).saveStringPreferences("is_show_ads", "1");
            // Constructing the chooser is what asks for the screen. run() then lets Phone start it
            // and put it on top.
            new IntentChooser(main, "premium_access", null, null);
            phone.run();
            assertEquals(SaleActivity.class, phone.top().getClass());
            phone.top().findViewById(R.id.sale_button).performClick();
            phone.run();
            assertEquals(main, phone.top());
            assertEquals(main.getString(R.string.default_thank_you), ShadowToast.getTextOfLatestToast());

            new IntentChooser(main, "map", "1", "Sights");
            phone.run();
            // This reads the ad state of the map screen opened after the purchase.
            assertFalse(((MapActivity) phone.top()).isAdActive());
        } finally {
            InAppBillingService.setPaid(false);
        }
    }
}
