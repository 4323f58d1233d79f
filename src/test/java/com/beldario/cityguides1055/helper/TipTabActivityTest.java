/*
 * Opens favourites twice through IntentChooser from the prepared main screen. The first time, the
 * map tip is expected on top with the map text, and pressing its button should reveal
 * FavoriteMapActivity. After that screen is finished, a second open is expected to go straight to
 * FavoriteMapActivity with no tip.
 */
package com.beldario.cityguides1055.helper;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.beldario.cityguides1055.MainActivity;
import com.beldario.cityguides1055.Phone;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.map_module.FavoriteMapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The map tip shows over the favourites until the user presses its button. */
@RunWith(RobolectricTestRunner.class)
public class TipTabActivityTest {

    @Test
    public void theMapTipShowsUntilItsButtonIsPressed() {
        Phone phone = new Phone();
        MainActivity main = IntentChooserTest.mainScreen(phone);
        new IntentChooser(main, "favorites", null, null);
        phone.run();
        assertEquals(TipTabActivity.class, phone.top().getClass());
        assertEquals(main.getString(R.string.tip_map),
                ((TextView) phone.top().findViewById(R.id.tip_three_tab_text)).getText().toString());
        phone.top().findViewById(R.id.tip_three_tab_button).performClick();
        phone.run();
        assertEquals(FavoriteMapActivity.class, phone.top().getClass());
        phone.top().finish();
        phone.run();

        // The tip's button press is expected to be remembered, so this open skips the tip.
        new IntentChooser(main, "favorites", null, null);
        phone.run();
        assertEquals(FavoriteMapActivity.class, phone.top().getClass());
    }
}
