/*
 * Tests the easy map screen a returning user reaches. openEasyMap launches the start, confirms
 * every dialog so the database downloads, then launches again to land on EasyMapActivity. The
 * tests drive it through its package fields, lv, upButton, data, searchResultsContainer, mDrawer
 * and mapOsmForgeFragment. They read it back with helpers: rows for the first text of each list
 * row, names for the points in data, results for the toolbar search's result rows, and texts for
 * every visible non-empty text in view order. Unlike NewUser.texts, this texts returns a list and
 * adds no separators.
 */
package com.beldario.cityguides1055.map_module.easymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.location.LocationManager;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.cityguides1055.Phone;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.map_module.SearchActivity;
import com.beldario.cityguides1055.start.MainStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class EasyMapActivityTest {

    /**
     * A field, so each test instance, one per test method, gets its own phone.
     */
    final Phone phone = new Phone();

    /** A returning user: the first launch installs the guide, the next one opens the easy map. */
    EasyMapActivity openEasyMap() {
        phone.launch(MainStart.class);
        // pressOk returns true while it confirmed a dialog, so the loop confirms every question of
        // the first start.
        while (phone.pressOk()) {
            // the new user lets the start download the database
        }
        // The second launch finds the guide installed and opens the easy map on top.
        phone.launch(MainStart.class);
        return (EasyMapActivity) phone.top();
    }

    @Test
    public void theCatalogueListsTheBundledMapsAndATapShowsThatMapsMarkers() {
        EasyMapActivity easy = openEasyMap();
        // The list switcher shows the catalogue of maps in easy.lv.
        easy.findViewById(R.id.super_map_switcher_list).performClick();
        phone.run();
        assertEquals(List.of("Eat and stay", "See and do"), rows(easy.lv));

        // Tapping a map lists its categories, and a category lists its markers.
        tap(easy.lv, "See and do");
        assertEquals(List.of("Museums", "Parks", "Sights"), rows(easy.lv));
        tap(easy.lv, "Sights");
        // Sorted, so the check does not depend on the order of the markers.
        assertEquals(List.of("Beldmouth Cathedral", "Castle Beld", "Old Lighthouse"), sorted(rows(easy.lv)));

        // Up from a category's markers goes straight back to the top of the catalogue.
        easy.upButton.performClick();
        phone.run();
        assertEquals(List.of("Eat and stay", "See and do"), rows(easy.lv));
    }

    @Test
    public void theToolbarSearchFindsMapsMarkersCoordinatesAndAddresses() {
        EasyMapActivity easy = openEasyMap();
        EditText field = openSearch(easy);
        // containsAll, since the results mix categories and markers and may hold more.
        assertTrue(search(easy, field, "Muse").containsAll(List.of("Museums", "Maritime Museum", "City History Museum")));
        // Tapping a category result hides the search field and puts that category's markers in
        // data.
        tapResult(easy, "Museums");
        assertEquals(View.GONE, field.getVisibility());
        assertEquals(List.of("City History Museum", "Maritime Museum"), sorted(names(easy)));

        openSearch(easy);
        assertEquals(List.of("Old Lighthouse"), search(easy, field, "Lighthouse"));
        // Text in coordinate form comes back as a single result, itself.
        assertEquals(List.of("50.0103, 10.0152"), search(easy, field, "50.0103, 10.0152"));
        // online the stub's geocoder answers (Yandex for English, Bing for other languages), offline the bundled table
        assertEquals(List.of("Church Street 5, Beldmouth, Beldland"), search(easy, field, "Church Street"));
        Locale english = Locale.getDefault();
        // GERMANY only around this search; finally restores the saved default.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(List.of("Market Street 8, Beldmouth, Beldland"), search(easy, field, "Market Street 8"));
        } finally {
            Locale.setDefault(english);
        }
        // With no active network the same query is answered from the bundled table, without the
        // country part.
        shadowOf((ConnectivityManager) easy.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(List.of("Church Street 5, Beldmouth"), search(easy, field, "Church Street"));

        tapResult(easy, "Church Street 5, Beldmouth");
        assertEquals(List.of("Church Street 5, Beldmouth"), names(easy));
        // The first point's latitude is kept as a string.
        assertEquals("50.0125", easy.data.get(0).get("latitude"));

        // a query under three characters is refused; a longer one shows its results on the map
        openSearch(easy);
        // Two characters: the search action is refused with a toast and data keeps the previous
        // point.
        field.setText("Mu");
        phone.run();
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        phone.run();
        assertEquals("The search query is too short (min 3)", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Church Street 5, Beldmouth"), names(easy));
        // With the search action, all matches, points and addresses alike, replace the points on
        // the map.
        field.setText("Castle");
        phone.run();
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        phone.run();
        assertEquals(List.of("Castle Beld", "Castle Park", "Castle Road 10, Beldmouth", "Castle Road 20, Beldmouth",
                "Castle View Cafe"), sorted(names(easy)));
        // the list's up button leaves the search results for the catalogue
        easy.findViewById(R.id.super_map_switcher_list).performClick();
        phone.run();
        // Up from the search results leaves them for the catalogue's top.
        easy.upButton.performClick();
        phone.run();
        assertEquals(List.of("Eat and stay", "See and do"), rows(easy.lv));
    }

    @Test
    public void theDrawerDownloadsAMapDeletedMeanwhileAndTheOfflineMapShowsIt() {
        EasyMapActivity easy = openEasyMap();
        ((ListView) easy.findViewById(R.id.left_drawer)).performItemClick(null, 4, 4); // Settings
        phone.run();
        // Settings' Delete asks for confirmation; after OK the settings screen is finished to
        // return to the easy map.
        phone.top().findViewById(R.id.settings_vector_button).performClick(); // Delete
        phone.run();
        phone.pressOk();
        phone.top().finish();
        phone.run();
        // The download toolbar shows once the map file is gone.
        assertEquals(View.VISIBLE, easy.findViewById(R.id.get_directions_drawer_toolbar).getVisibility());
        // Kept so the check below can tell that the downloaded map got a new layer.
        Layer deleted = mapLayer(easy);

        easy.mDrawer.openDrawer(Gravity.RIGHT);
        easy.findViewById(R.id.get_directions_drawer_toolbar_download).performClick();
        phone.run();
        // The download writes the map file back to the archive directory within the runs.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "mobotex/offlineMap1055-gh/offlineMap1055.map").exists());
        assertEquals(View.VISIBLE, easy.findViewById(R.id.get_directions_drawer_have_map).getVisibility());
        // A different layer instance means the map view rebuilt its map layer from the new file.
        assertNotSame(deleted, mapLayer(easy));
    }

    @Test
    public void directionsFromTheDrawerDrawARoute() {
        EasyMapActivity easy = openEasyMap();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.0050);
        here.setLongitude(10.0050);
        // A current time, so the location set here is a recent last known position for "my
        // location".
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) easy.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        easy.mDrawer.openDrawer(Gravity.RIGHT);
        easy.findViewById(R.id.get_directions_drawer_walk).performClick();
        // Item 0 of From is my location; item 1 of To opens the search screen.
        choose(easy, R.id.get_directions_drawer_from, 0); // my location
        choose(easy, R.id.get_directions_drawer_to, 1); // search
        SearchActivity search = (SearchActivity) phone.top();
        ListView found = search.findViewById(R.id.search_poi_listview);
        // Tapping a row returns the point to the drawer, which shows its name in To.
        tap(found, "Station Inn");
        assertEquals("Station Inn", ((TextView) easy.findViewById(R.id.get_directions_drawer_to)).getText().toString());

        easy.findViewById(R.id.get_directions_drawer_generate).performClick();
        String length = null;
        // Up to five rounds of run; each round scans all visible texts and keeps the last one
        // ending in " km".
        for (int i = 0; i < 5 && length == null; i++) {
            phone.run();
            for (String text : texts(easy.getWindow().getDecorView())) {
                length = text.endsWith(" km") ? text : length;
            }
        }
        // the walk takes Cathedral Walk, a footway cars can't use
        assertEquals("1.84 km", length);
        // Drawing a route closes the right drawer.
        assertFalse(easy.mDrawer.isDrawerOpen(Gravity.RIGHT));
    }

    /** The user presses a drawer button and picks an item of the dialog it shows. */
    void choose(EasyMapActivity easy, int button, int item) {
        easy.findViewById(button).performClick();
        phone.run();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        phone.run();
    }

    EditText openSearch(EasyMapActivity easy) {
        ((Toolbar) easy.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_bar_search, 0);
        phone.run();
        // The search field becomes visible in the toolbar once the menu action has run.
        return easy.easyMapToolbarSearch.toolbarSearchView;
    }

    void tapResult(EasyMapActivity easy, String name) {
        // name must be among the results; its index in results is the index of its row in the
        // container.
        easy.searchResultsContainer.getChildAt(results(easy).indexOf(name)).performClick();
        phone.run();
    }

    /** The names of the points the map and the list show. */
    static List<String> names(EasyMapActivity easy) {
        List<String> names = new ArrayList<>();
        // Walks data by index with valueAt, so every point is read, in data's own order.
        for (int i = 0; i < easy.data.size(); i++) {
            names.add(easy.data.valueAt(i).get("name"));
        }
        return names;
    }

    /** The layer that draws the offline map file. */
    static Layer mapLayer(EasyMapActivity easy) {
        // The first TileRendererLayer of the fragment's map view, or null if it has none.
        for (Layer layer : ((MapView) easy.mapOsmForgeFragment.getView().findViewById(R.id.map_osm_forge_mapview)).getLayerManager().getLayers()) {
            if (layer instanceof TileRendererLayer) {
                return layer;
            }
        }
        return null;
    }

    List<String> search(EasyMapActivity easy, EditText field, String query) {
        // No search action is sent: the results appear from the text alone once the phone runs.
        field.setText(query);
        phone.run();
        return results(easy);
    }

    static List<String> results(EasyMapActivity easy) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < easy.searchResultsContainer.getChildCount(); i++) {
            // Each result row's name view gives the text that tapResult looks up.
            names.add(((TextView) easy.searchResultsContainer.getChildAt(i).findViewById(R.id.easy_map_search_item_name)).getText().toString());
        }
        return names;
    }

    /** The first text of each row of a list, headers left out. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Starts after the header views; get(0) requires each row to show at least one text.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)).get(0));
        }
        return rows;
    }

    void tap(ListView list, String row) {
        // The row's index in rows plus the header count gives its adapter position.
        int i = list.getHeaderViewsCount() + rows(list).indexOf(row);
        View view = list.getAdapter().getView(i, null, list);
        // performClick returns false when the row has no click listener of its own; then the
        // list's item click is used.
        if (!view.performClick()) {
            list.performItemClick(view, i, i);
        }
        phone.run();
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // An invisible view hides its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // A TextView with empty text adds nothing; a ViewGroup adds its children's texts in child
        // order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    static List<String> sorted(List<String> list) {
        // Sorts in place by natural order, so the caller's list is changed too, then returns it.
        list.sort(null);
        return list;
    }
}
