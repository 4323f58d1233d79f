/*
 * Tests the map screen from an installed guide. installGuide recreates what the start screens
 * leave behind: the bundled database, the offline map archive copied from the assets and unpacked,
 * and the preferences naming it. openMap presses a grid button of MainActivity. touch sends a down
 * and up pair at a map coordinate converted to screen pixels, and names, text, typeInDialog and
 * find read or fill views. The tests cover the list with its sorting and text filter, the offline
 * and online map types and which one is kept, the info window and contact page reached by tapping
 * a marker, and a long press that adds a user point that can then be renamed.
 */
package com.beldario.cityguides1055.map_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.cityguides1055.MainActivity;
import com.beldario.cityguides1055.Phone;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.database.CompactMarkersDb;
import com.beldario.cityguides1055.database.MainMenuDb;
import com.beldario.cityguides1055.helper.MyPreferencesManager;
import com.beldario.cityguides1055.helper.Settings;
import com.beldario.cityguides1055.images.LicenseImageView;
import com.beldario.cityguides1055.map_module.contact_page.ContactPageActivity;
import com.beldario.cityguides1055.start.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.util.MapViewProjection;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    final Phone phone = new Phone();

    /** What the start screen leaves behind: the bundled database, the unpacked map archive, the start JSON's map settings. */
    static void installGuide(Phone phone) throws Exception {
        // The file name comes from Settings, so the copy lands where the map screens read it.
        new MainMenuDb(phone.app, new Settings().getDbFileName(phone.app)).copyMainDatabase();
        // The archive is copied under Robolectric's external storage, where the app's own unzip
        // method unpacks it in place.
        File zip = new File(Environment.getExternalStorageDirectory(), "mobotex/offlineMap1055.zip");
        zip.getParentFile().mkdirs();
        try (InputStream in = phone.app.getAssets().open("offlineMap1055-v2.zip")) {
            Files.copy(in, zip.toPath());
        }
        // A StartActivity created with new, outside the activity lifecycle, is used only for its
        // unzip method.
        new StartActivity().unzipFile(zip);
        MyPreferencesManager preferences = new MyPreferencesManager(phone.app);
        preferences.saveStringPreferences("offline_map_name", "offlineMap1055.zip");
        // With the archive name stored and server type 1, a new map screen is expected to open on
        // the offline map, as the offline test asserts through tileRendererLayer.
        preferences.saveIntPreferences("map_setting_type_server", 1);
    }

    /** The user presses a button of the main screen's grid (0 Sights, 1 Museums, ...). */
    static MapActivity openMap(Phone phone, int button) {
        // On an empty stack the main screen is started first; otherwise the grid is read from the
        // bottom activity of the stack.
        if (phone.stack.isEmpty()) {
            phone.app.startActivity(new Intent(phone.app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            phone.run();
        }
        GridView grid = phone.stack.get(0).get().findViewById(R.id.main_activity_grid);
        // performItemClick needs a row view as well as the position and id; getView supplies a
        // fresh one.
        grid.performItemClick(grid.getAdapter().getView(button, null, grid), button, button);
        phone.run();
        return (MapActivity) phone.top();
    }

    /** A finger on the map at a place: a tap, or held for a second. */
    static void touch(Phone phone, MapView mapView, LatLong place, boolean hold) {
        // The coordinate becomes a pixel in the map view's current viewport, and the touch lands
        // five pixels above that pixel.
        Point point = new MapViewProjection(mapView).toPixels(place);
        long down = SystemClock.uptimeMillis();
        // down serves as both the down time and the event time of the first event; the last
        // argument is the meta state.
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, (float) point.x, (float) point.y - 5, 0));
        if (hold) {
            // Advancing the main looper by one second lets delayed messages, such as the
            // long-press timeout, run before the finger is lifted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // The up event keeps the same down time, so the two events form one gesture.
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, (float) point.x, (float) point.y - 5, 0));
        phone.run();
    }

    /**
     * Titles are read through getView, which builds each row anew, so rows need not be on screen.
     */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(text(list.getAdapter().getView(i, null, list), R.id.contacts_listview_title));
        }
        return names;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The lookup starts at the decor view, so it covers the whole window.
     */
    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * The first EditText of the latest dialog gets the text, and pressOk then confirms the dialog.
     */
    static void typeInDialog(Phone phone, String text) {
        View view = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) find(view, EditText.class)).setText(text);
        phone.pressOk();
    }

    /**
     * Searches depth-first in child order. It returns the view itself when it matches, otherwise
     * the first matching descendant, or null when nothing matches.
     */
    public static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void listShowsTheMapsPointsRecommendedFirstByDistanceOrNameAndFiltersByText() throws Exception {
        installGuide(phone);
        // The user stands near Castle Beld, so distance order (castle, cathedral, lighthouse)
        // differs from name order (cathedral, castle, lighthouse).
        phone.isAt(50.0150, 10.0105);
        MapActivity map = openMap(phone, 0);
        map.findViewById(R.id.super_map_switcher_list).performClick();
        phone.run();
        ListView list = map.findViewById(R.id.map_listView);
        assertEquals(List.of("Castle Beld", "Beldmouth Cathedral", "Old Lighthouse"), names(list));

        shadowOf(map).clickMenuItem(R.id.map_favorite_list_action_bar_sort_by_name);
        phone.run();
        assertEquals(List.of("Beldmouth Cathedral", "Castle Beld", "Old Lighthouse"), names(list));
        shadowOf(map).clickMenuItem(R.id.map_favorite_list_action_bar_sort_by_distance);
        phone.run();
        assertEquals(List.of("Castle Beld", "Beldmouth Cathedral", "Old Lighthouse"), names(list));

        shadowOf(map).clickMenuItem(R.id.map_favorite_list_action_bar_search);
        // The filter is expected to match part of a name regardless of case: "light" finds "Old
        // Lighthouse", and the query is echoed in the screen's query text.
        typeInDialog(phone, "light");
        assertEquals(List.of("Old Lighthouse"), names(list));
        assertEquals("light", text(map, R.id.super_map_text_query));
    }

    @Test
    public void offlineMapShowsTheMapsPointsAndTheChosenMapTypeIsKept() throws Exception {
        installGuide(phone);
        phone.isAt(50.0110, 10.0200);
        // Button 1 is Museums; its two points are expected as markers at the two given
        // coordinates.
        MapActivity map = openMap(phone, 1);
        Set<LatLong> places = new HashSet<>();
        for (Marker marker : map.mapOsmForgeFragment.markers) {
            places.add(marker.getLatLong());
        }
        assertEquals(Set.of(new LatLong(50.0053, 10.012), new LatLong(50.0097, 10.021)), places);
        assertNotNull(map.mapOsmForgeFragment.tileRendererLayer);

        // The second small circle is expected to centre the map on the phone's position, within
        // 1e-4 degrees.
        map.secondSmallCircle.performClick();
        LatLong centre = map.mapOsmForgeFragment.mapView.getModel().mapViewPosition.getCenter();
        assertEquals(50.0110, centre.latitude, 1e-4);
        assertEquals(10.0200, centre.longitude, 1e-4);

        // Switching to the online map is expected to show the same museum points through
        // myMapFragment.
        map.findViewById(R.id.super_map_switcher_online).performClick();
        phone.run();
        Set<String> shown = new HashSet<>();
        for (Object item : map.myMapFragment.itemsMap.values()) {
            shown.add(((HashMap<?, ?>) item).get("name").toString());
        }
        assertEquals(Set.of("Maritime Museum", "City History Museum"), shown);
        // A position change after the switch must reach the online map, whose camera the circle
        // then centres there.
        phone.isAt(50.0150, 10.0105); // the user walks on; my location, on the online map
        phone.run();
        map.secondSmallCircle.performClick();
        assertEquals(50.0150, map.myMapFragment.map.getCameraPosition().target.latitude, 1e-4);
        map.finish();
        phone.run();

        // A new map screen, even for another button, is expected to open online, so the chosen
        // type outlives the screen.
        map = openMap(phone, 0);
        assertNotNull(map.myMapFragment);
        assertNull(map.mapOsmForgeFragment);
    }

    @Test
    public void tappedMarkerOpensInfoWindowAndContactPageWithPicture() throws Exception {
        installGuide(phone);
        MapActivity map = openMap(phone, 0);
        // A tap at Castle Beld's coordinate is expected to open its info window with title and
        // category.
        touch(phone, map.mapOsmForgeFragment.mapView, new LatLong(50.0155, 10.01), false);
        View window = map.infoWindowHelper.infoWindow;
        assertTrue(window.isShown());
        assertEquals("Castle Beld", text(window, R.id.map_list_title));
        assertEquals("Sights", text(window, R.id.map_list_type));

        window.findViewById(R.id.map_list_item_layout).performClick();
        phone.run();
        ContactPageActivity page = (ContactPageActivity) phone.top();
        assertEquals("Castle Beld", text(page, R.id.contact_page_name));
        assertEquals("Castle Road 10", text(page, R.id.contact_page_address));
        assertEquals("Ruins of the old castle.", text(page, R.id.contact_page_description));

        page.findViewById(R.id.contact_page_share).performClick();
        Intent chooser = shadowOf(phone.app).peekNextStartedActivity();
        // The share intent is wrapped in a chooser; the shared text is the name followed by the
        // coordinates.
        assertEquals("Castle Beld (50.0155, 10.01)", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT));
        phone.run();

        page.findViewById(R.id.contact_page_image).performClick();
        phone.run();
        MapGalleryActivity gallery = (MapGalleryActivity) phone.top();
        LicenseImageView picture = (LicenseImageView) find(gallery.getWindow().getDecorView(), LicenseImageView.class);
        // The picture's info button is expected to open a dialog naming the author and the image
        // source.
        picture.findViewById(R.id.license_imageview_info).performClick();
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("B. Drawer", text(info, R.id.license_imageview_alert_author));
        assertEquals("http://guides.example/img/castle.jpg", text(info, R.id.license_imageview_alert_link));

        gallery.finish();
        page.finish();
        phone.run();
        touch(phone, map.mapOsmForgeFragment.mapView, new LatLong(50.0103, 10.0152), false); // Beldmouth Cathedral
        map.infoWindowHelper.infoWindow.findViewById(R.id.map_list_item_layout).performClick();
        phone.run();
        phone.top().findViewById(R.id.contact_page_image).performClick();
        phone.run();
        // The cathedral's page is expected to open a grid holding two pictures.
        assertEquals(2, ((GridView) phone.top().findViewById(R.id.images_grid_activity_grid)).getCount());
    }

    @Test
    public void longPressOnOfflineMapAddsUserPointThatCanBeNamedAndRenamed() throws Exception {
        installGuide(phone);
        MapActivity map = openMap(phone, 0);
        // Holding the finger is expected to open AddUserPointActivity with the coordinates
        // prefilled as the name, starting with the latitude.
        touch(phone, map.mapOsmForgeFragment.mapView, new LatLong(50.0120, 10.0050), true);
        AddUserPointActivity naming = (AddUserPointActivity) phone.top();
        EditText name = naming.findViewById(R.id.map_add_user_point_name_edittext);
        assertTrue(name.getText().toString().startsWith("50.01"));
        name.setText("Picnic spot");
        naming.findViewById(R.id.map_add_user_point_add).performClick();
        phone.run();

        CompactMarkersDb userDb = new CompactMarkersDb(phone.app);
        // Only rows with user_point "1" are read, and get(0) takes the first of them.
        HashMap<String, String> row = userDb.query(new String[] {"name", "latitude", "user_point"}, "user_point=?", new String[] {"1"}).get(0);
        userDb.closeDatabase();
        assertEquals("Picnic spot", row.get("name"));
        assertEquals(50.012, Double.parseDouble(row.get("latitude")), 1e-3);
        assertEquals(1, map.mapOsmForgeFragment.markers.size());
        // Right after saving, the info window is expected to show the new point under its chosen
        // name.
        View window = map.infoWindowHelper.infoWindow;
        assertEquals("Picnic spot", text(window, R.id.map_list_title));

        window.findViewById(R.id.map_list_item_layout).performClick();
        phone.run();
        ContactPageActivity page = (ContactPageActivity) phone.top();
        // Editing reopens AddUserPointActivity for the same point, and saving updates the page
        // that stays below it.
        page.findViewById(R.id.contact_page_edit).performClick();
        phone.run();
        naming = (AddUserPointActivity) phone.top();
        ((EditText) naming.findViewById(R.id.map_add_user_point_name_edittext)).setText("Beach picnic");
        naming.findViewById(R.id.map_add_user_point_add).performClick();
        phone.run();
        assertEquals("Beach picnic", text(page, R.id.contact_page_name));
        page.finish();
        phone.run();
        // A tap at the same place is expected to show the new name, so the rename reached the
        // map's marker as well as the page.
        touch(phone, map.mapOsmForgeFragment.mapView, new LatLong(50.0120, 10.0050), false);
        assertEquals("Beach picnic", text(map.infoWindowHelper.infoWindow, R.id.map_list_title));
    }
}
