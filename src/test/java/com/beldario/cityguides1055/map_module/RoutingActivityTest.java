/*
 * Tests directions from the main screen: each test opens Directions, fills From and To through the
 * search screen's points tab with pick, sets car or foot, and calls generate. generate presses Get
 * directions, backs past any screen over the map until FavoriteMapActivity is on top, then runs
 * the phone until a condition given by the caller holds. Route text is read with NewUser.texts, so
 * a distance reads like "2.47 km | ". The second test checks three messages: an empty From, a
 * point typed outside the map, and an archive stripped of every file but the .map one.
 */
package com.beldario.cityguides1055.map_module;

import static com.beldario.cityguides1055.map_module.NewUser.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.AdapterView;
import android.widget.EditText;

import com.beldario.cityguides1055.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Job 9: directions between two points, computed on the offline graph and drawn on the offline map. */
@RunWith(RobolectricTestRunner.class)
public class RoutingActivityTest {

    /**
     * A field initializer, and JUnit makes a new instance per test method, so each test starts
     * with its own freshly launched app on the main screen.
     */
    private final NewUser user = new NewUser();

    @Test
    public void routeBetweenTwoBundledPointsIsDrawnWithItsDistanceByCarAndOnFoot() {
        FavoriteMapActivity map = directions(false, "The Anchor Tavern", "Castle View Cafe");
        String byCar = texts(map.findViewById(R.id.map_osm_forge_routing_text));
        // texts adds " | " after each non-empty TextView, so this pattern accepts exactly one
        // text, a distance with two decimals such as "2.47 km | "; any other text fails with
        // itself as the message.
        assertTrue(byCar, byCar.matches("\\d+\\.\\d\\d km \\| "));
        // Counts Polyline layers on the map; exactly one means the route was drawn once, neither
        // missing nor doubled.
        int lines = 0;
        for (Layer layer : ((MapView) map.findViewById(R.id.map_osm_forge_mapview)).getLayerManager().getLayers()) {
            lines += layer instanceof Polyline ? 1 : 0;
        }
        assertEquals(1, lines);

        // open taps the main grid, which only the main screen has, so the second route must start
        // from home.
        user.home();
        map = directions(true, "The Anchor Tavern", "Castle View Cafe");
        // on foot the Cathedral Walk footpath is open: a shorter way than the car's
        String onFoot = texts(map.findViewById(R.id.map_osm_forge_routing_text));
        assertTrue(onFoot, onFoot.matches("\\d+\\.\\d\\d km \\| "));
        assertNotEquals(byCar, onFoot);
    }

    @Test
    public void missingFromOutsideTheMapAndMissingGraphGiveTheirMessages() {
        // With From empty, Get directions shows a dialog naming the field and the routing screen
        // stays open.
        Activity routing = user.open("Directions");
        routing.findViewById(R.id.routing_generate_route).performClick();
        user.phone.run();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("\"From\" - field is required"));
        assertFalse(routing.isFinishing());
        user.home();

        // a typed point west of the town: the map says so
        routing = user.open("Directions");
        routing.findViewById(R.id.routing_start_point).performClick();
        // Entry 1 of the From dialog opens the search screen; the pager is then moved to its
        // coordinates tab, index 2.
        Activity search = user.choose(1);
        ((ViewPager) search.findViewById(R.id.search_activity_pager)).setCurrentItem(2);
        // Each coordinate is typed as a whole part and a fractional part, as 50 and 0047 make
        // 50.0047 in the search tests.
        type(search, R.id.search_coordinates_latitude_start1, "49");
        type(search, R.id.search_coordinates_latitude_end1, "8");
        type(search, R.id.search_coordinates_longitude_start1, "9");
        type(search, R.id.search_coordinates_longitude_end1, "7");
        search.findViewById(R.id.search_coordinates_search).performClick();
        user.phone.run();
        pick(routing, R.id.routing_end_point, "Old Lighthouse");
        String outside = routing.getString(R.string.location_outside_the_map);
        // generate casts the top screen to FavoriteMapActivity, so this also requires the map
        // screen to open before the toast shows.
        generate(routing, () -> ShadowToast.showedToast(outside));
        user.home();

        // an archive without the car graph: the routing map is missing
        for (File file : new File(Environment.getExternalStorageDirectory(), "mobotex/offlineMap1055-gh").listFiles()) {
            // Directories are checked first and so never deleted; every other file not ending in
            // .map is deleted, and a failed delete fails the test.
            assertTrue(file.isDirectory() || file.getName().endsWith(".map") || file.delete());
        }
        // Read while the old routing screen is still at hand, before the variable is reassigned.
        String noGraph = routing.getString(R.string.routing_map_not_found);
        routing = user.open("Directions");
        pick(routing, R.id.routing_start_point, "The Anchor Tavern");
        pick(routing, R.id.routing_end_point, "Old Lighthouse");
        generate(routing, () -> ShadowToast.showedToast(noGraph));
    }

    /** Directions from the main screen, From and To from the points tab of the search, then Get directions. */
    private FavoriteMapActivity directions(boolean onFoot, String from, String to) {
        Activity routing = user.open("Directions");
        pick(routing, R.id.routing_start_point, from);
        pick(routing, R.id.routing_end_point, to);
        // The mode is set after both points are picked, as the last step before Get directions.
        routing.findViewById(onFoot ? R.id.routing_foot_radio : R.id.routing_car_radio).performClick();
        // Done once the top screen's routing text is non-empty, which is what the distance checks
        // then read.
        return generate(routing, () -> !texts(user.phone.top().findViewById(R.id.map_osm_forge_routing_text)).isEmpty());
    }

    private void pick(Activity routing, int button, String place) {
        // Entry 1 of the point dialog opens the search screen; tapping a row there sends that
        // point back to the routing screen.
        routing.findViewById(button).performClick();
        Activity search = user.choose(1);
        user.click((AdapterView<?>) search.findViewById(R.id.search_poi_listview), place);
    }

    /** Get directions; the map screen (its tip closed) waits for its graph, up to 7 s, and routes. */
    private FavoriteMapActivity generate(Activity routing, java.util.function.BooleanSupplier done) {
        routing.findViewById(R.id.routing_generate_route).performClick();
        user.phone.run();
        // Up to three backs close whatever stands over the map, such as its tip; the loop stops as
        // soon as the map is on top.
        for (int i = 0; i < 3 && !(user.phone.top() instanceof FavoriteMapActivity); i++) {
            user.back();
        }
        // Up to 15 rounds of run, stopping early once the condition holds, since the graph loads
        // over several rounds.
        for (int i = 0; i < 15 && !done.getAsBoolean(); i++) {
            user.phone.run();
        }
        // Asserted again so a timeout fails here with a clear assertion, not later at the cast.
        assertTrue(done.getAsBoolean());
        return (FavoriteMapActivity) user.phone.top();
    }

    /**
     * Unlike the search tests' type, this one does not run the phone; the click that follows and
     * its run handle that.
     */
    private void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }
}
