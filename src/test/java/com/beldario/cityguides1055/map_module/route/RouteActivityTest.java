/*
 * Drives the route-day screens end to end on a simulated phone. Each test opens the "My days" list
 * and fills it, either by creating empty days through the number-picker dialog or by downloading a
 * published route. It then opens a day on its map to add, tap, reorder or delete points, and reads
 * the rendered rows back as text. Every helper wraps one menu action and calls user.phone.run()
 * after each click, so queued work and newly started activities settle before the next step reads
 * the screen. Two tests restore global state in finally blocks: the default locale, and the served
 * routes.json.
 */
package com.beldario.cityguides1055.map_module.route;

import static com.beldario.cityguides1055.map_module.NewUser.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.database.MapListDb;
import com.beldario.cityguides1055.database.RouteDb;
import com.beldario.cityguides1055.database.RoutePointsDb;
import com.beldario.cityguides1055.helper.Settings;
import com.beldario.cityguides1055.map_module.NewUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNumberPicker;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

/** Job 10: route days planned, measured, reordered, deleted, downloaded and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class RouteActivityTest {

    /**
     * JUnit builds a new instance of the class for each test, so every test starts from a fresh
     * NewUser and its phone.
     */
    private final NewUser user = new NewUser();

    @Test
    public void dayPlanWithTwoPointsIsMeasured() {
        // The default locale is global to the JVM, so it is saved here and put back in the finally
        // block; otherwise the UK setting would leak into later tests and change their units.
        Locale locale = Locale.getDefault();
        // Set before any screen opens so that distance formatting picks it up; the day list and
        // the leg distances still show km.
        Locale.setDefault(Locale.UK);
        try {
            // Placing the user this close to the cathedral keeps its distance at a few hundredths
            // of a mile.
            user.phone.isAt(50.01, 10.015);
            Activity days = user.open("My days");
            createDays(days, 2);
            // A new day has no points, so its row shows a count of 0, 0 km, and -:-- for both
            // times.
            assertTrue(rows(days).startsWith("Day 1 | 0 | 0 km | -:-- | -:-- | \nDay 2 | 0 |"));

            RouteMapActivity day = openDay(days, "Day 1");
            // the attractions list gives the distance from the user, in miles in Britain
            assertTrue(addPoint(day, 1, "Beldmouth Cathedral").contains("Beldmouth Cathedral | Sights | 0.02 mi | NO ROUTE"));
            // A second point makes one leg, so the header can show a total and the times by car
            // and on foot.
            addPoint(day, 2, "Maritime Museum");

            day.findViewById(R.id.super_map_switcher_list).performClick();
            // Running the phone after the switch lets the route be measured before the rows are
            // read.
            user.phone.run();
            // the header's total and times by car and on foot, the distance of each leg
            String list = texts(day.lv);
            // The pattern needs a nonzero total under 1 km, a car time under ten minutes and a
            // walking time in minutes; only row 1 has a leg distance, because the last point has
            // no next point.
            assertTrue(list, list.matches("0\\.[1-9]\\d* km\\. \\| 0:0\\d \\| 0:\\d\\d \\| \n"
                    + "1 \\| Beldmouth Cathedral \\| 0\\.\\d+ km \\| \n2 \\| Maritime Museum \\| \n"));

            user.back();
            // Back on the list, Day 1 shows its 2 points with the same measured totals; (?s) lets
            // .* run across the rows that follow.
            assertTrue(rows(days), rows(days).matches("(?s)Day 1 \\| 2 \\| 0\\.\\d+ km \\| 0:0\\d \\| 0:\\d\\d \\| \nDay 2 \\| 0 .*"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aDayOpenedOnItsMapListsItsLegDistances() {
        Activity days = user.open("My days");
        download(days, "Beldmouth in one day");
        RouteMapActivity day = openDay(days, "Day 1");
        day.findViewById(R.id.super_map_switcher_list).performClick();
        user.phone.run();
        // Splitting on "| <number> km |" gives one more piece than there are matches, so length -
        // 1 counts the legs: the downloaded Day 1 has five points, hence four legs.
        assertEquals(texts(day.lv), 4, texts(day.lv).split("\\| \\d+(\\.\\d+)? km \\|").length - 1);
    }

    @Test
    public void pointsOfADayAreReorderedAndDeletedOnItsMap() {
        Activity days = user.open("My days");
        download(days, "Beldmouth in one day");
        RouteMapActivity day = openDay(days, "Day 1");
        // a marker's own id is no key of the day's points: this one lands after the downloaded five
        addPoint(day, 1, "Castle Beld");

        tapMarker(day, 50.0053, 10.012); // Maritime Museum, third
        // Moving the Maritime Museum up from third to second puts it before City History Museum,
        // as the final order shows.
        day.findViewById(R.id.route_day_order_up).performClick();
        user.phone.run();
        tapMarker(day, 50.0047, 10.006); // The Anchor Tavern
        // A long click on the order control asks to delete the selected point, and BUTTON_POSITIVE
        // confirms it.
        day.findViewById(R.id.route_day_order_main).performLongClick();
        user.press(AlertDialog.BUTTON_POSITIVE);

        day.findViewById(R.id.super_map_switcher_list).performClick();
        user.phone.run();
        // Leg distances are stripped and row breaks joined so the order reads as one line: six
        // points less one deleted leaves five, with Castle Beld still last.
        assertTrue(texts(day.lv).replaceAll("\\d+(\\.\\d+)? km \\| ", "").replace(" | \n", " | ").endsWith(
                "| 1 | Beldmouth Cathedral | 2 | Maritime Museum | 3 | City History Museum | 4 | Old Lighthouse | 5 | Castle Beld | "));
        user.back();
        // The day's count on the list follows the deletion.
        assertTrue(rows(days).startsWith("Day 1 | 5 |"));
    }

    @Test
    public void deletingADayRenumbersTheOthersInTheirOrder() {
        Activity days = user.open("My days");
        download(days, "Castle weekend");
        // The picker sets the total number of days, so the two downloaded days stay first and nine
        // empty days follow them.
        createDays(days, 11);

        ListView list = days.findViewById(R.id.route_listview);
        // The long-click listener is called directly for position 0, the first downloaded day, and
        // the deletion is then confirmed.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        user.press(AlertDialog.BUTTON_POSITIVE);

        String[] rows = rows(days).split("\n");
        assertEquals(10, rows.length);
        assertTrue(rows[0].startsWith("Day 1 | 4 |")); // Castle weekend's second day
        // The remaining days are renumbered from 1 with no gaps: the former Day 2 becomes Day 1,
        // and the empty days become Day 2 to Day 10.
        for (int i = 1; i < rows.length; i++) {
            assertTrue(rows[i].startsWith("Day " + (i + 1) + " | 0 |"));
        }
    }

    @Test
    public void downloadedRouteFillsTheDaysAndKeepsTheOtherDaysPoints() {
        // a day of the older guides (app id 0), which the list shows too
        ContentValues oldDay = new ContentValues();
        oldDay.put("name", "Day 1");
        oldDay.put("type", "user");
        oldDay.put("app_id", 0);
        // The point is tied to this day through map_id, which is set to the id of the new row,
        // with my_order 0 as its position.
        long oldDayId = new RouteDb(user.phone.app).insert(oldDay);
        ContentValues lighthouse = new ContentValues();
        lighthouse.put("name", "Old Lighthouse");
        lighthouse.put("server_id", 1002);
        lighthouse.put("latitude", 50.0047);
        lighthouse.put("longitude", 10.0262);
        lighthouse.put("map_id", oldDayId);
        lighthouse.put("my_order", 0);
        new RoutePointsDb(user.phone.app).insert(lighthouse);

        Activity days = user.open("My days");
        download(days, "Castle weekend");
        // The older day with its single point comes first, followed by the downloaded two days
        // with three and four points.
        assertTrue(rows(days), rows(days).startsWith("Day 1 | 1 | 0 km | -:-- | -:-- | \nDay 1 | 3 | 0 km | -:-- | -:-- | \nDay 2 | 4 |"));

        // the attractions list shows the old day's point, which is in no day of this guide
        RouteMapActivity day = openDay(days, "Day 2");
        // Source 1 with no name only reads the attractions list and goes back without adding
        // anything.
        assertTrue(addPoint(day, 1, null).contains("Old Lighthouse"));
    }

    @Test
    public void uploadedDaysComeBackInTheListAndAnEmptyDayBlocksTheUpload() throws Exception {
        // The stub.data system property names the folder the served files come from; the route
        // uploaded below then appears in later downloads, so the original bytes are written back
        // in finally to keep other tests independent.
        File routes = new File(System.getProperty("stub.data"), "routes.json");
        byte[] served = Files.readAllBytes(routes.toPath());
        try {
            Activity days = user.open("My days");
            download(days, "Beldmouth in one day");
            createDays(days, 2);

            Activity upload = upload(days, null);
            // With one of the two days empty, the upload is refused with route_has_empty_days, and
            // confirming that dialog closes the upload screen.
            assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(days.getString(R.string.route_has_empty_days)));
            user.press(AlertDialog.BUTTON_POSITIVE);
            assertTrue(upload.isDestroyed());

            createDays(days, 1);
            // Lowering the count from 2 to 1 drops the empty second day once the question is
            // confirmed.
            user.press(AlertDialog.BUTTON_POSITIVE); // remove the empty day
            // System.nanoTime() makes the title unique, so the check below cannot match an upload
            // left over from an earlier run.
            String title = "Beldmouth at dawn " + System.nanoTime();
            upload(days, title);
            assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(days.getString(R.string.default_thank_you)));
            user.press(AlertDialog.BUTTON_POSITIVE);

            shadowOf(days).clickMenuItem(R.id.route_download);
            user.phone.run();
            // The download row joins the title, the description typed by upload() and the day
            // count.
            assertTrue(texts(user.phone.top().findViewById(R.id.route_download_list)).contains(title + " | Up with the sun | Total days: 1"));
        } finally {
            Files.write(routes.toPath(), served);
        }
    }

    private String rows(Activity days) {
        return texts(days.findViewById(R.id.route_listview));
    }

    /** Menu "Create days", the number of days picked on the wheel, OK. */
    private void createDays(Activity days, int count) {
        shadowOf(days).clickMenuItem(R.id.route_edit);
        user.phone.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker picker = dialog.findViewById(R.id.route_dialog_picker);
        int old = picker.getValue();
        picker.setValue(count);
        ((ShadowNumberPicker) Shadow.extract(picker)).getOnValueChangeListener().onValueChange(picker, old, count);
        dialog.findViewById(R.id.route_dialog_ok).performClick();
        user.phone.run();
    }

    private RouteMapActivity openDay(Activity days, String name) {
        user.click((AdapterView<?>) days.findViewById(R.id.route_listview), name);
        // If anything other than the day's map is on top, one back press closes it so that the
        // cast below succeeds.
        if (!(user.phone.top() instanceof RouteMapActivity)) {
            user.back(); // the tip on adding points
        }
        return (RouteMapActivity) user.phone.top();
    }

    /** Menu "Add", a source, the list of its points, a tap on one (if named); the list's texts. */
    private String addPoint(RouteMapActivity day, int source, String name) {
        shadowOf(day).clickMenuItem(R.id.route_add);
        user.phone.run();
        Activity points = user.choose(source);
        points.findViewById(R.id.super_map_switcher_list).performClick();
        user.phone.run();
        AdapterView<?> list = points.findViewById(R.id.map_listView);
        // The texts are read before the tap, so the caller sees the list as it was at the moment
        // of choosing.
        String shown = texts(list);
        if (name == null) {
            user.back();
        } else {
            user.click(list, name);
        }
        return shown;
    }

    /**
     * Taps the open button of the first row whose text starts with the title; if no row matches,
     * it returns quietly and the later assertions fail instead.
     */
    private void download(Activity days, String title) {
        shadowOf(days).clickMenuItem(R.id.route_download);
        user.phone.run();
        ListView list = user.phone.top().findViewById(R.id.route_download_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no recycled view builds each row fresh, so rows beyond the visible area
            // are reached as well.
            View row = list.getAdapter().getView(i, null, list);
            // Matching on title + " | " keeps a title from matching another title that merely
            // begins with it.
            if (texts(row).startsWith(title + " | ")) {
                row.findViewById(R.id.route_download_item_open).performClick();
                user.phone.run();
                return;
            }
        }
    }

    /** Menu "Upload", the title and description typed (if a title is given), Upload. */
    private Activity upload(Activity days, String title) {
        shadowOf(days).clickMenuItem(R.id.route_upload);
        user.phone.run();
        // The screen is returned so that a caller can check it was destroyed after a refused
        // upload.
        Activity upload = user.phone.top();
        if (title != null) {
            ((EditText) upload.findViewById(R.id.route_upload_title)).setText(title);
            ((EditText) upload.findViewById(R.id.route_upload_description)).setText("Up with the sun");
        }
        upload.findViewById(R.id.route_upload).performClick();
        user.phone.run();
        return upload;
    }

    /** The user taps the marker at this place on the offline map of the day. */
    private void tapMarker(RouteMapActivity day, double latitude, double longitude) {
        // Markers are matched by exact double equality, so the coordinates must be written exactly
        // as stored for the point.
        for (Layer layer : ((MapView) day.findViewById(R.id.map_osm_forge_mapview)).getLayerManager().getLayers()) {
            if (layer instanceof Marker && ((Marker) layer).getLatLong().latitude == latitude
                    && ((Marker) layer).getLatLong().longitude == longitude) {
                // The marker's own position is passed as the tapped place, with zero screen
                // points, and the phone is run so the selection settles.
                layer.onTap(((Marker) layer).getLatLong(), new Point(0, 0), new Point(0, 0));
                user.phone.run();
                return;
            }
        }
        // A wrong coordinate fails here rather than leaving the later clicks acting on no
        // selection.
        throw new AssertionError("no marker at " + latitude + ", " + longitude);
    }

    @Test
    public void theLastPointMovesUpAfterAMiddlePointIsDeleted() {
        Activity days = user.open("My days");
        download(days, "Beldmouth in one day");
        RouteMapActivity day = openDay(days, "Day 1");
        tapMarker(day, 50.0047, 10.006); // The Anchor Tavern, fourth of five
        day.findViewById(R.id.route_day_order_main).performLongClick();
        // Deleting the fourth of five points leaves Old Lighthouse fourth and last.
        user.press(AlertDialog.BUTTON_POSITIVE);
        tapMarker(day, 50.0047, 10.0262); // Old Lighthouse, now the last
        // Moving it up swaps it with Maritime Museum, which then ends the list.
        day.findViewById(R.id.route_day_order_up).performClick();
        user.phone.run();
        day.findViewById(R.id.super_map_switcher_list).performClick();
        user.phone.run();
        assertTrue(texts(day.lv).replaceAll("\\d+(\\.\\d+)? km \\| ", "").replace(" | \n", " | ").endsWith(
                "| 1 | Beldmouth Cathedral | 2 | City History Museum | 3 | Old Lighthouse | 4 | Maritime Museum | "));
    }

    @Test
    public void eachSourceOfTheAddPickerListsItsOwnMapsPoints() {
        // a guide whose database lists its museums before its sights
        new MapListDb(user.phone.app, new Settings().getDbFileName(user.phone.app)).getWritableDatabase()
                .execSQL("UPDATE map_list SET id = 99 WHERE map_name = 'Sights'");
        Activity days = user.open("My days");
        createDays(days, 1);
        String museums = addPoint(openDay(days, "Day 1"), 1, null);
        assertTrue(museums, museums.contains("Maritime Museum | Museums") && !museums.contains("Beldmouth Cathedral"));
    }
}
