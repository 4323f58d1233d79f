/*
 * Checks the start sequence end to end. A first launch asks once to download the
 * points-of-interest database, installs it and the offline map, and leaves the main screen under
 * the tourist-or-resident question. Further cases run through MainStart: a repeat launch, a
 * changed served database, no network, a removed download provider and a failed download. Each is
 * judged by the main grid's first title and the download manager's request count. Counts are taken
 * relative to requestsBefore, so only requests made by the test itself are counted.
 */
package com.beldario.cityguides1055.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.GridView;

import com.beldario.cityguides1055.MainActivity;
import com.beldario.cityguides1055.Phone;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.database.MarkersDb;
import com.beldario.cityguides1055.map_module.contact_page.ContactPageActivity;
import com.beldario.cityguides1055.map_module.easymap.EasyMapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** Jobs 1 and 2: the first launch installs the database and opens the main screen; updates. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    final Phone phone = new Phone();
    /**
     * Field initializers run in order, so phone exists before downloads() reads its
     * DownloadManager.
     */
    final int requestsBefore = downloads();

    int downloads() {
        // The shadow counts every request enqueued with the download manager.
        return shadowOf((DownloadManager) phone.app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount();
    }

    /** The main screen under the first-run question: the whole stack after a first launch. */
    MainActivity mainScreen() {
        assertEquals(TouristOrResidentActivity.class, phone.top().getClass());
        // Exactly two activities: the main screen at the bottom and the question on top.
        assertEquals(2, phone.stack.size());
        return (MainActivity) phone.stack.get(0).get();
    }

    static String firstMenuTitle(Activity main) {
        GridView grid = main.findViewById(R.id.main_activity_grid);
        // The grid must hold 13 menu items; item 0 is a map whose "title" entry is returned.
        assertEquals(13, grid.getCount());
        return ((Map<?, ?>) grid.getItemAtPosition(0)).get("title").toString();
    }

    @Test
    public void firstLaunchInstallsTheDatabaseAndOpensTheMainScreen() {
        phone.launch(MainStart.class);
        assertTrue(phone.pressOk()); // "Download the points of interest database?"

        assertEquals("Sights", firstMenuTitle(mainScreen()));
        // The whole first launch adds exactly one request.
        assertEquals(requestsBefore + 1, downloads());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "/mobotex/offlineMap1055-gh/offlineMap1055.map").isFile());
        // The map zip is gone after unpacking.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "/mobotex/offlineMap1055.zip").exists());
        // the startup JSON is cached among the app's own files, not on shared storage
        assertTrue(new File(phone.app.getFilesDir(), "main_json_1055").isFile());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "/mobotex/data/main_json_1055").exists());

        // the next launch, same hash: the easy map opens at once, nothing is asked or downloaded
        phone.launch(MainStart.class);
        assertFalse(phone.pressOk());
        assertEquals(EasyMapActivity.class, phone.top().getClass());
        assertEquals(requestsBefore + 1, downloads());
    }

    @Test
    public void aNewDatabaseOnTheServerIsInstalledAndKeepsTheFavourites() throws Exception {
        phone.launch(MainStart.class);
        phone.pressOk();
        // Answering the question reaches the main screen, and a contact page for server id 1001 is
        // opened from it and marked as a favourite.
        phone.top().findViewById(R.id.tourist_or_not_tourist_other_button).performClick();
        phone.run();
        HashMap<String, String> point = new HashMap<>();
        point.put("server_id", "1001");
        phone.top().startActivity(new Intent(phone.app, ContactPageActivity.class).putExtra("item", point));
        phone.run();
        phone.top().findViewById(R.id.contact_page_favorite).performClick();
        phone.top().finish();
        phone.run();

        File served = new File(System.getProperty("stub.data"), "main.sqlite");
        byte[] original = Files.readAllBytes(served.toPath());
        try {
            File changed = new File(phone.app.getCacheDir(), "changed.sqlite");
            // The served main.sqlite is copied, one title is updated in the copy, and the copy is
            // written back, so the next launch sees a different database.
            Files.write(changed.toPath(), original);
            SQLiteDatabase db = SQLiteDatabase.openDatabase(changed.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            db.execSQL("UPDATE main_menu SET title = 'Sights and views' WHERE title = 'Sights'");
            db.close();
            Files.write(served.toPath(), Files.readAllBytes(changed.toPath()));

            phone.launch(MainStart.class);
            assertTrue(phone.pressOk()); // "A new database is available. Download it now?"
        } finally {
            // The original bytes are restored even if the launch fails.
            Files.write(served.toPath(), original);
        }
        assertEquals(PopUpActivity.class, phone.top().getClass()); // the offer, on the main screen
        assertEquals(2, phone.stack.size());
        assertEquals("Sights and views", firstMenuTitle(phone.stack.get(0).get()));
        MarkersDb markers = new MarkersDb(phone.app, "main.sqlite");
        // The favourite flag of point 1001 survives the replacement of the database.
        assertEquals("1", markers.query(new String[]{"favorite"}, "server_id=?", new String[]{"1001"}).get(0).get("favorite"));
        markers.closeDatabase();
    }

    @Test
    public void aPhoneWhoseDownloadServiceHasAnotherPackageNameStarts() {
        // With the usual download-provider package removed, the start must still install the
        // database.
        shadowOf(phone.app.getPackageManager()).removePackage("com.android.providers.downloads");
        phone.launch(MainStart.class);
        assertTrue(phone.pressOk());
        assertEquals("Sights", firstMenuTitle(mainScreen()));
    }

    @Test
    public void withoutNetworkTheBundledDatabaseIsInstalledWithoutAsking() {
        // A null active network means no connection, so nothing is asked and nothing is
        // downloaded.
        shadowOf((ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        phone.launch(MainStart.class);

        assertFalse(phone.pressOk());
        assertEquals("Sights", firstMenuTitle(mainScreen()));
        assertEquals(requestsBefore, downloads());
    }

    @Test
    public void aFailedDownloadFallsBackToTheBundledDatabase() {
        // the download service cannot write the file: a folder is in its place
        assertTrue(new File(Environment.getExternalStorageDirectory(), "/mobotex/main.sqlite/in-the-way").mkdirs());
        phone.launch(MainStart.class);
        assertTrue(phone.pressOk());

        assertEquals("Sights", firstMenuTitle(mainScreen()));
        // The request was made, yet the bundled database was installed anyway.
        assertEquals(requestsBefore + 1, downloads());
    }
}
