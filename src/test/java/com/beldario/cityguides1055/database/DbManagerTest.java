/*
 * Checks the database helpers against a Robolectric app context. It checks four things: opening
 * the user database creates every helper's table, a query on an absent file returns an empty
 * result, an insert, update, select, delete and count round trip works through RouteDb, and a
 * version 3 user database is upgraded to version 4 when it is opened. All helpers share one
 * context, so a test that writes a database file by hand must do so before any helper opens that
 * file.
 */
package com.beldario.cityguides1055.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DbManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void firstOpenOfUserDbCreatesEveryHelpersTable() {
        // Opening RouteDb first creates the shared user database, and the loop then expects each
        // other helper to find its table already there.
        new RouteDb(context);
        for (DbManager helper : new DbManager[] {new CompactMarkersDb(context), new CouponsDb(context),
                new EasySearchDb(context), new EasySearchHistoryDb(context), new RoutePointsDb(context)}) {
            // The table name is the assertion message, so a failure names the helper whose table
            // is missing.
            assertTrue(helper.tableName(), helper.hasTable());
        }
    }

    @Test
    public void queryOfMissingTableGivesNoRows() {
        // main.sqlite is never copied in this test, so the file is absent.
        MainMenuDb menu = new MainMenuDb(context, "main.sqlite");
        assertFalse(menu.isDatabaseExist());
        assertEquals(0, menu.query(new String[] {"title"}).size());
    }

    @Test
    public void insertUpdateDeleteThroughDbManager() {
        RouteDb route = new RouteDb(context);
        ContentValues values = new ContentValues();
        values.put("name", "Day 1");
        values.put("type", "user");
        values.put("app_id", 1055);
        long id = route.insert(values);
        assertTrue(id > 0);

        values.put("name", "Day 2");
        route.update(values, "id=?", new String[] {String.valueOf(id)});
        // select keys its rows by position in a SparseArray; a single matching row shows the
        // update changed the name in place rather than adding a row.
        SparseArray<HashMap<String, String>> rows = route.select(new String[] {"name"}, "app_id=?", new String[] {"1055"});
        assertEquals(1, rows.size());
        assertEquals("Day 2", rows.valueAt(0).get("name"));

        assertEquals(1, route.delete("id=?", new String[] {String.valueOf(id)}));
        assertEquals(0, route.count());
    }

    @Test
    public void upgradeFromVersionThreeDropsCouponsAndAddsRouteAppId() {
        // The old-version file is written by hand before any helper touches user_db.sqlite, so the
        // helper's open sees version 3 and runs its upgrade.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("user_db.sqlite"), null);
        old.execSQL("CREATE TABLE coupons (_id INTEGER PRIMARY KEY, text TEXT)");
        old.execSQL("INSERT INTO coupons (text) VALUES ('old offer')");
        old.execSQL("CREATE TABLE route (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, type TEXT NOT NULL)");
        old.setVersion(3);
        old.close();

        CouponsDb coupons = new CouponsDb(context);
        assertEquals(4, coupons.getVersion());
        assertEquals(0, coupons.count());
        assertTrue(new EasySearchDb(context).hasTable());

        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("user_db.sqlite").getPath(), null, 0);
        // No row is read: rawQuery fails if either column is missing, so reaching close shows the
        // upgrade added app_id to route and pic_url_crop to coupons.
        Cursor cursor = db.rawQuery("SELECT app_id, pic_url_crop FROM route, coupons", null);
        cursor.close();
        db.close();
    }
}
