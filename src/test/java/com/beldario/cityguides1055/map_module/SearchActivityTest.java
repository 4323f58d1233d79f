/*
 * Tests the search screen's three tabs, points, address and coordinates, opened either from the
 * main menu's Search or from Directions' From via searchForTheStartOfARoute. Each step types
 * through type, which also runs the phone so watchers and searches finish, then taps a result with
 * NewUser.click and checks where it went. Picks from the main menu land on a MapActivity, checked
 * by serverId. Picks for a route land on RoutingActivity, checked by assertFrom against its From
 * text and routingHelper coordinates. Two tests change global state, the default Locale and
 * SearchActivity.ADDRESS_SEARCH_WITHOUT_VIRTUAL_TABLE, and restore it in finally so later tests in
 * the same JVM see the defaults.
 */
package com.beldario.cityguides1055.map_module;

import static com.beldario.cityguides1055.map_module.NewUser.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;

import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.database.AddressSearchDb;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 8: each tab of the search screen finds a point and returns it to the screen that asked. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * A new instance per test method, so each test gets its own launched app on the main screen.
     */
    private final NewUser user = new NewUser();

    @Test
    public void pointsTabListsTheMarkersNearestFirstAndReturnsTheTappedOneToTheMap() {
        // Distances in the list are measured from this position, so the park itself shows 0.00 mi.
        user.phone.isAt(50.0167, 10.02); // in the Castle Park
        Activity search = user.open("Search");
        type(search, R.id.search_poi_edit_text, "castle");
        AdapterView<?> list = search.findViewById(R.id.search_poi_listview);
        // Each row is its texts joined by " | " and ended by a newline; rows are ordered by
        // distance: 0.00, 0.14, 0.45 mi.
        assertEquals("Castle Park | Parks | 0.00 mi | \nCastle View Cafe | Restaurants | 0.14 mi | \nCastle Beld | Sights | 0.45 mi | \n",
                texts(list));
        user.click(list, "Castle View Cafe");

        // Tapping a row finishes the search screen, and the map that replaces it holds the tapped
        // marker's server id.
        assertTrue(search.isDestroyed());
        assertEquals("1008", ((MapActivity) user.phone.top()).serverId);
    }

    @Test
    public void pointsTabShowsTheCategoriesAgainWhenTheTextIsClearedBeforeItsSearchEnds() {
        Activity search = user.open("Search");
        AdapterView<?> list = search.findViewById(R.id.search_poi_listview);
        // The list with an empty field shows categories; this is the baseline the list must return
        // to.
        String categories = texts(list);
        EditText field = search.findViewById(R.id.search_poi_edit_text);
        // Both texts are set with no run in between, so the "castle" search is still pending when
        // the field is cleared.
        field.setText("castle");
        field.setText("");
        // After the pending work runs, the categories must still show and the loader be gone, so a
        // late result must not replace them.
        user.phone.run();
        assertEquals(categories, texts(list));
        assertEquals(View.GONE, search.findViewById(R.id.search_poi_loader).getVisibility());
    }

    @Test
    public void addressTabFindsARowOfTheOfflineTables() {
        // Tab 1 of the pager is the address tab.
        Activity search = searchForTheStartOfARoute(1);
        // The offline radio makes the query go to the bundled tables instead of a geocoder.
        search.findViewById(R.id.search_by_address_offline_radio).performClick();
        // the full-text table is asked for every word, in any order
        type(search, R.id.search_by_address_edit_text, "street market").onEditorAction(EditorInfo.IME_ACTION_DONE);
        user.phone.run();
        user.click((AdapterView<?>) search.findViewById(R.id.search_by_address_listview), "Market Street 8, Beldmouth");

        // The pick fills From with the row's text and sets the start coordinates to within 1e-6.
        assertFrom("Market Street 8, Beldmouth", 50.0103, 10.008);
    }

    @Test
    public void addressTabAsksTheOnlineGeocoderAndKeepsThePickAsAUserPoint() {
        Activity search = searchForTheStartOfARoute(1);
        // Without the offline radio the query goes online; the result's country part shows the
        // geocoder's answer.
        type(search, R.id.search_by_address_edit_text, "castle road").onEditorAction(EditorInfo.IME_ACTION_DONE);
        user.phone.run();
        // The loader is hidden again once the answer has arrived.
        assertEquals(View.GONE, search.findViewById(R.id.search_by_address_loader).getVisibility());
        user.click((AdapterView<?>) search.findViewById(R.id.search_by_address_listview), "Castle Road 20, Beldmouth, Beldland");

        assertFrom("Castle Road 20, Beldmouth, Beldland", 50.0147, 10.02);
        // the pick is kept as a user point: the address tab lists it as history next time
        Activity routing = user.phone.top();
        routing.findViewById(R.id.routing_end_point).performClick();
        search = user.choose(1);
        ((ViewPager) search.findViewById(R.id.search_activity_pager)).setCurrentItem(1);
        // The earlier query is listed in lower case, as typed, before anything new is typed.
        assertTrue(texts(search.findViewById(R.id.search_by_address_listview)).contains("castle road"));

        // other languages than Russian and English ask Bing
        Locale locale = Locale.getDefault();
        // Only the typing and its run happen under GERMANY; finally restores the saved default
        // even if they fail.
        Locale.setDefault(Locale.GERMANY);
        try {
            type(search, R.id.search_by_address_edit_text, "station avenue").onEditorAction(EditorInfo.IME_ACTION_DONE);
            user.phone.run();
        } finally {
            Locale.setDefault(locale);
        }
        user.click((AdapterView<?>) search.findViewById(R.id.search_by_address_listview), "Station Avenue 15, Beldmouth, Beldland");
        // The second pick fills To; replace strips the separator that texts adds.
        assertEquals("Station Avenue 15, Beldmouth, Beldland", texts(routing.findViewById(R.id.routing_end_point)).replace(" | ", ""));
    }

    @Test
    public void addressTabWithoutAConnectionSaysSoAndStopsTheLoader() {
        Activity search = searchForTheStartOfARoute(1);
        // The shadow then reports no active network, the case the address tab must catch before
        // asking a geocoder.
        shadowOf((ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type(search, R.id.search_by_address_edit_text, "castle road").onEditorAction(EditorInfo.IME_ACTION_DONE);
        user.phone.run();
        // The message comes as a dialog, and the loader must not be left spinning.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(search.getString(R.string.start_no_internet_connection)));
        assertEquals(View.GONE, search.findViewById(R.id.search_by_address_loader).getVisibility());
    }

    @Test
    public void coordinatesTabReturnsTheTypedPointAndRefusesAnEmptyField() {
        Activity search = searchForTheStartOfARoute(2);
        // All four fields empty: the tab shows a toast and keeps the screen open instead of
        // returning a point.
        search.findViewById(R.id.search_coordinates_search).performClick();
        user.phone.run();
        assertTrue(ShadowToast.showedToast(search.getString(R.string.search_coordinates_wrong)));
        assertFalse(search.isFinishing());

        // Whole part and fractional part are separate fields: 50 and 0047 give 50.0047, and 10 and
        // 0262 give 10.0262, so leading zeros of the fraction count.
        type(search, R.id.search_coordinates_latitude_start1, "50");
        type(search, R.id.search_coordinates_latitude_end1, "0047");
        type(search, R.id.search_coordinates_longitude_start1, "10");
        type(search, R.id.search_coordinates_longitude_end1, "0262");
        search.findViewById(R.id.search_coordinates_search).performClick();
        user.phone.run();

        // A typed point is named by its own coordinates, "latitude, longitude".
        assertFrom("50.0047, 10.0262", 50.0047, 10.0262);
    }

    @Test
    public void fourWordAddressWithoutTheFullTextTableNeedsAllFourWords() {
        // A row of a street of two words: msa_search holds the address's words in lower case with
        // spaces removed.
        ContentValues gate = new ContentValues();
        gate.put("latitude", 50.0051);
        gate.put("longitude", 10.0101);
        gate.put("msa_address", "Old Harbour Gate 7, Beldmouth");
        gate.put("msa_search", "oldharbourgate7");
        new AddressSearchDb(user.phone.app, "main.sqlite").insert(gate); // a street of two words
        // A static flag, set before the search screen opens and reset in finally so no other test
        // sees it.
        SearchActivity.ADDRESS_SEARCH_WITHOUT_VIRTUAL_TABLE = true; // as in a database without addr_search_virtual
        try {
            Activity search = searchForTheStartOfARoute(1);
            search.findViewById(R.id.search_by_address_offline_radio).performClick();
            // House number 9 is not in the row, so even three matching words give an empty list.
            type(search, R.id.search_by_address_edit_text, "Old Harbour Gate 9").onEditorAction(EditorInfo.IME_ACTION_DONE);
            user.phone.run();
            assertEquals("", texts(search.findViewById(R.id.search_by_address_listview)));

            // The same four words in another order, number 7 included, match exactly one row, so
            // order does not matter but every word must match.
            type(search, R.id.search_by_address_edit_text, "Harbour Old Gate 7").onEditorAction(EditorInfo.IME_ACTION_DONE);
            user.phone.run();
            AdapterView<?> list = search.findViewById(R.id.search_by_address_listview);
            assertEquals(1, list.getAdapter().getCount());
            assertTrue(texts(list).startsWith("Old Harbour Gate 7, Beldmouth"));
        } finally {
            SearchActivity.ADDRESS_SEARCH_WITHOUT_VIRTUAL_TABLE = false;
        }
    }

    /** Directions, From, Search: the search screen at the given tab. */
    private Activity searchForTheStartOfARoute(int tab) {
        // Directions, then From, then entry 1 of its dialog, the search screen.
        Activity routing = user.open("Directions");
        routing.findViewById(R.id.routing_start_point).performClick();
        Activity search = user.choose(1);
        ((ViewPager) search.findViewById(R.id.search_activity_pager)).setCurrentItem(tab);
        // The run lets the pager settle on the chosen tab before the caller types.
        user.phone.run();
        return search;
    }

    private void assertFrom(String name, double latitude, double longitude) {
        // The cast fails unless the pick returned to the routing screen.
        RoutingActivity routing = (RoutingActivity) user.phone.top();
        assertEquals(name, texts(routing.findViewById(R.id.routing_start_point)).replace(" | ", ""));
        assertEquals(latitude, routing.routingHelper.startLat, 1e-6);
        assertEquals(longitude, routing.routingHelper.startLng, 1e-6);
    }

    private EditText type(Activity activity, int field, String text) {
        EditText editText = activity.findViewById(field);
        // Runs after setText so text watchers and any search they start finish; the field is
        // returned for onEditorAction.
        editText.setText(text);
        user.phone.run();
        return editText;
    }
}
