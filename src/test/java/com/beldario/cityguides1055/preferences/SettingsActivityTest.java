/*
 * Runs the settings screen end to end on a simulated phone. Each test installs the guide through
 * the first-run flow, opens Settings from the main screen's drawer and changes one setting. It
 * then checks the effect where that setting is used: the offline map file on external storage, the
 * map type the next map opens with, the online map's type and traffic, or a database reset that
 * returns to the start screen. openSettings stores the main activity in a field that openMap and
 * the map-type test reuse, so it must run first.
 */
package com.beldario.cityguides1055.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.beldario.cityguides1055.MainActivity;
import com.beldario.cityguides1055.Phone;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.map_module.SuperMapActivity;
import com.beldario.cityguides1055.start.MainStart;
import com.beldario.cityguides1055.start.StartActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * JUnit builds the class once for each test, so every test gets a new Phone.
     */
    final Phone phone = new Phone();
    /**
     * The offline map's expected location: the tests expect it after a download and its absence
     * after a delete or a failed download.
     */
    final File map = new File(Environment.getExternalStorageDirectory(), "mobotex/offlineMap1055-gh/offlineMap1055.map");
    MainActivity main;

    /** A new user installs the guide, answers the first-run question and opens Settings from the main screen's drawer. */
    SettingsActivity openSettings() {
        phone.launch(MainStart.class);
        // pressOk is called until it returns false, accepting every question the start asks.
        while (phone.pressOk()) {
            // the new user lets the start download the database
        }
        phone.top().findViewById(R.id.tourist_or_not_tourist_other_button).performClick();
        phone.run();
        main = (MainActivity) phone.top();
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 4, 4);
        phone.run();
        return (SettingsActivity) phone.top();
    }

    /** Back on the main screen, the user opens the Sights map and switches to the online or offline map. */
    SuperMapActivity openMap(int switcher) {
        // Finishing the top activity, Settings, returns to the main screen stored in main.
        phone.top().finish();
        phone.run();
        GridView grid = main.findViewById(R.id.main_activity_grid);
        // Grid item 0 is the Sights map.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        phone.run();
        SuperMapActivity sights = (SuperMapActivity) phone.top();
        sights.findViewById(switcher).performClick();
        phone.run();
        return sights;
    }

    /**
     * Clicks a button, runs the phone, and returns the button's label afterwards; the tests read
     * the map's state from it, "Delete" when installed and "Download" when not.
     */
    String press(Activity settings, int button) {
        settings.findViewById(button).performClick();
        phone.run();
        return ((Button) settings.findViewById(button)).getText().toString();
    }

    @Test
    public void theVectorMapDownloadsFromTheServerAndTheOfflineMapShowsIt() {
        SettingsActivity settings = openSettings();
        // The first-run flow has already installed the map, so the button offers Delete.
        assertEquals("Delete", ((Button) settings.findViewById(R.id.settings_vector_button)).getText().toString());
        press(settings, R.id.settings_vector_button);
        phone.pressOk();
        assertFalse(map.exists());

        assertEquals("Delete", press(settings, R.id.settings_vector_button)); // Download
        assertTrue(map.exists());
        // Only the unpacked .map file remains; the zip is removed.
        assertFalse(new File(map.getParentFile().getParentFile(), "offlineMap1055.zip").exists());

        SuperMapActivity sights = openMap(R.id.super_map_switcher_offline);
        boolean shown = false;
        for (Layer layer : ((org.mapsforge.map.android.view.MapView) sights.mapOsmForgeFragment.getView()
                .findViewById(R.id.map_osm_forge_mapview)).getLayerManager().getLayers()) {
            // |= keeps shown true once any layer is a TileRendererLayer.
            shown |= layer instanceof TileRendererLayer;
        }
        assertTrue(shown);
    }

    @Test
    public void aFailedDownloadInstallsNothingAndCanBeTriedAgain() {
        SettingsActivity settings = openSettings();
        press(settings, R.id.settings_vector_button);
        phone.pressOk();
        // With the phone offline the download fails, the label reverts to Download, and not even
        // the map's folder is created.
        phone.offline = true;
        assertEquals("Download", press(settings, R.id.settings_vector_button));
        assertFalse(map.getParentFile().exists());

        phone.offline = false;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Capturing phone.out lets the test count service starts in the log.
        phone.out = new PrintStream(log, true);
        assertEquals("Delete", press(settings, R.id.settings_vector_button));
        assertTrue(map.exists());
        // Splitting on the message gives one more piece than there are matches, so 2 means the
        // unzip service started exactly once, for the retry.
        assertEquals(2, log.toString().split("service UnZipService started").length);
    }

    @Test
    public void theMapTypeChosenInMapSettingsIsTheOneTheNextMapOpensWith() {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.settings_map_type).performClick();
        phone.run();
        ListView rows = phone.top().findViewById(R.id.map_settings_lv);
        rows.getAdapter().getView(0, null, rows).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // Raster
        phone.pressOk();
        phone.back();
        phone.back(); // Settings
        GridView grid = main.findViewById(R.id.main_activity_grid);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        phone.run();
        // The raster choice shows up as myMapFragment being set when the Sights map opens.
        assertTrue(((SuperMapActivity) phone.top()).myMapFragment != null);
    }

    @Test
    public void theMapTypeAndTrafficChosenAreUsedByTheOnlineMap() {
        SettingsActivity settings = openSettings();
        ((Spinner) settings.findViewById(R.id.settings_online_type)).setSelection(2); // Satellite
        // Turns traffic on.
        settings.findViewById(R.id.settings_online_traffic).performClick();
        phone.run();

        SuperMapActivity sights = openMap(R.id.super_map_switcher_online);
        GoogleMap map = ((MapView) sights.myMapFragment.getView().findViewById(R.id.map_fragment_mymap)).getMap();
        // The GoogleMap's fields are read through ReflectionHelpers.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, (int) ReflectionHelpers.getField(map, "mapType"));
        assertTrue(ReflectionHelpers.getField(map, "trafficEnabled"));
    }

    @Test
    public void resettingTheDatabaseLeadsBackToTheStart() {
        SettingsActivity settings = openSettings();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(phone.app);
        // The installed database's hash is kept to compare with the one after reinstalling.
        String hash = preferences.getString("sqlite_hash_1055", "");
        settings.findViewById(R.id.settings_update_db).performClick();
        phone.run();
        assertTrue(phone.top() instanceof StartActivity);
        // The reset clears the hash, so the start treats the database as missing.
        assertEquals("", preferences.getString("sqlite_hash_1055", ""));

        assertTrue(phone.pressOk()); // Download the points of interest database?
        // Accepting the download restores the same hash; -1 is only the default when the key is
        // absent, so 0 means a stored value of no pending update.
        assertEquals(hash, preferences.getString("sqlite_hash_1055", ""));
        assertEquals(0, preferences.getInt("is_db_need_update", -1));
        // MainActivity ends up at the bottom of the stack.
        assertTrue(phone.stack.get(0).get() instanceof MainActivity);
    }
}
