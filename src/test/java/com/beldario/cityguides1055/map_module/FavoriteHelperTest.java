/*
 * Checks favourites across two stores: the user database, read through CompactMarkersDb, and the
 * guide's main database, read through MarkersDb. The main test marks a point from its contact
 * page. It expects a row copied into the user database and the favourite flag set in the main one,
 * finds the point on the favourites map and in the picker, and removes it again after a confirm.
 * The other tests edit the user database by hand. A dropped markers table or a row without the
 * flag must read as not favourite, and a favourite whose route day no longer exists must still be
 * listed.
 */
package com.beldario.cityguides1055.map_module;

import static com.beldario.cityguides1055.map_module.MapActivityTest.installGuide;
import static com.beldario.cityguides1055.map_module.MapActivityTest.names;
import static com.beldario.cityguides1055.map_module.MapActivityTest.openMap;
import static com.beldario.cityguides1055.map_module.MapActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;
import android.widget.ListView;

import com.beldario.cityguides1055.Phone;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.database.CompactMarkersDb;
import com.beldario.cityguides1055.database.MarkersDb;
import com.beldario.cityguides1055.helper.Settings;
import com.beldario.cityguides1055.map_module.contact_page.ContactPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoriteHelperTest {

    final Phone phone = new Phone();

    /**
     * Returns the user database rows for one server id; an empty result means the point is not
     * stored there.
     */
    SparseArray<HashMap<String, String>> userRows(String serverId) {
        CompactMarkersDb db = new CompactMarkersDb(phone.app);
        SparseArray<HashMap<String, String>> rows = db.query(new String[] {"name", "latitude", "favorite"}, "server_id=?", new String[] {serverId});
        db.closeDatabase();
        return rows;
    }

    String mainFlag(String serverId) {
        // Settings gives the main database file name, the same file installGuide copied.
        MarkersDb db = new MarkersDb(phone.app, new Settings().getDbFileName(phone.app));
        // get(0) expects the point to exist in the main database; favourite comes back as text,
        // "1" or "0".
        String flag = db.query(new String[] {"favorite"}, "server_id=?", new String[] {serverId}).get(0).get("favorite");
        db.closeDatabase();
        return flag;
    }

    /** The page openContactPageActivity opens for a point. */
    Activity openPage(String serverId) {
        // Only server_id is set in the item; the page is expected to load the rest from the
        // databases.
        HashMap<String, String> item = new HashMap<>();
        item.put("server_id", serverId);
        phone.app.startActivity(new Intent(phone.app, ContactPageActivity.class).putExtra("item", item).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        phone.run();
        return phone.top();
    }

    @Test
    public void favouriteFromContactPageIsStoredListedAndPickedThenRemoved() throws Exception {
        installGuide(phone);
        MapActivity map = openMap(phone, 0);
        map.findViewById(R.id.super_map_switcher_list).performClick();
        phone.run();
        ListView list = map.findViewById(R.id.map_listView);
        // The row is located by name because list order depends on the chosen sorting.
        list.getAdapter().getView(names(list).indexOf("Beldmouth Cathedral"), null, list).performClick();
        phone.run();
        Activity page = phone.top();
        page.findViewById(R.id.contact_page_favorite).performClick();
        phone.run();
        assertEquals("In favorites", text(page, R.id.contact_page_favorite));
        assertEquals("Beldmouth Cathedral", userRows("1001").get(0).get("name"));
        // The stored latitude comes back as text, so it is parsed and compared within 1e-6.
        assertEquals(50.0103, Double.parseDouble(userRows("1001").get(0).get("latitude")), 1e-6);
        assertEquals("1", mainFlag("1001"));

        // circleView opens the favourites map. Its list is searched for across the whole stack,
        // keeping the last FavoriteMapActivity found, because a tip screen may sit on top of it.
        map.circleView.performClick();
        phone.run();
        ListView favourites = null;
        for (int i = 0; i < phone.stack.size(); i++) {
            if (phone.stack.get(i).get() instanceof FavoriteMapActivity) {
                favourites = phone.stack.get(i).get().findViewById(R.id.map_listView);
            }
        }
        assertEquals(List.of("Beldmouth Cathedral"), names(favourites));

        phone.app.startActivity(new Intent(phone.app, FavoriteListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        phone.run();
        Activity picker = phone.top();
        ListView picks = picker.findViewById(R.id.map_listView);
        // Clicking the only row is expected to set RESULT_OK with the point's id, name and
        // coordinates as extras.
        picks.getAdapter().getView(0, null, picks).performClick();
        Intent picked = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("1001", picked.getStringExtra("search_server_id"));
        assertEquals("Beldmouth Cathedral", picked.getStringExtra("name"));
        assertEquals(10.0152, picked.getDoubleExtra("longitude", 0), 1e-6);
        // run after reading the result lets the finishing picker complete.
        phone.run();

        page.findViewById(R.id.contact_page_favorite).performClick();
        // Removing asks for confirmation, where adding did not.
        phone.pressOk();
        assertEquals("Add to favorites", text(page, R.id.contact_page_favorite));
        assertEquals(0, userRows("1001").size());
        assertEquals("0", mainFlag("1001"));
    }

    @Test
    public void missingTableOrFlagInUserDbReadsAsNotFavourite() throws Exception {
        installGuide(phone);
        SQLiteDatabase userDb = new CompactMarkersDb(phone.app).getWritableDatabase();
        // With the markers table dropped from the user database, the page must treat the point as
        // not favourite rather than fail.
        userDb.execSQL("DROP TABLE markers");
        Activity page = openPage("1001");
        assertEquals("Add to favorites", text(page, R.id.contact_page_favorite));

        userDb = new CompactMarkersDb(phone.app).getWritableDatabase();
        // The row leaves favorite unset, which must also read as not favourite. Pressing the
        // button then sets it to "1" on that same row, since one row remains.
        userDb.execSQL("INSERT INTO markers (name, latitude, longitude, server_id) VALUES ('Maritime Museum', 50.0053, 10.012, 1004)");
        page = openPage("1004");
        assertEquals("Add to favorites", text(page, R.id.contact_page_favorite));
        page.findViewById(R.id.contact_page_favorite).performClick();
        assertEquals("In favorites", text(page, R.id.contact_page_favorite));
        assertEquals(1, userRows("1004").size());
        assertEquals("1", userRows("1004").get(0).get("favorite"));
    }

    @Test
    public void favouriteInARouteDayThatIsGoneIsStillPinnedOnTheFavouritesMap() throws Exception {
        installGuide(phone);
        SQLiteDatabase userDb = new CompactMarkersDb(phone.app).getWritableDatabase();
        userDb.execSQL("INSERT INTO markers (name, latitude, longitude, server_id, favorite) VALUES ('Maritime Museum', 50.0053, 10.012, 1004, 1)");
        // map_id 99 names a route day that does not exist, yet the favourite must still be listed.
        userDb.execSQL("INSERT INTO route_points (name, latitude, longitude, server_id, map_id) VALUES ('Maritime Museum', 50.0053, 10.012, 1004, 99)");
        phone.app.startActivity(new Intent(phone.app, FavoriteMapActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        phone.run();
        // The favourites screen may open with the tip on top, in which case back returns the
        // screen below it.
        Activity favourites = phone.top() instanceof FavoriteMapActivity ? phone.top() : phone.back(); // the tip
        favourites.findViewById(R.id.super_map_switcher_list).performClick();
        phone.run();
        assertEquals(List.of("Maritime Museum"), names(favourites.findViewById(R.id.map_listView)));
    }
}
