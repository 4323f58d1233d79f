/*
 * Keeps a point's favorite flag consistent between the compact markers store and the main markers
 * table, and keeps favorite buttons, star icons and the counter circles in step with that flag.
 * Click listeners read the point's current state through checkObjectIdInDB at tap time, then
 * insert a new row, set the flag on an existing row, or delete the row after a confirmation
 * dialog. Every write goes to CompactMarkersDb first and then mirrors the flag into MarkersDb
 * through updateFavoriteInMarkersTable. After a write, checkMarker reads the state back to redraw
 * the tapped view and may refresh the map, and updateCircle recounts favorites for the circle
 * widgets.
 */
package com.beldario.cityguides1055.map_module;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.database.CompactMarkersDb;
import com.beldario.cityguides1055.database.DbManager;
import com.beldario.cityguides1055.database.MarkersDb;
import com.beldario.cityguides1055.helper.Settings;
import com.beldario.cityguides1055.helper.SubActivity;

import java.util.HashMap;

import org.mapsforge.map.android.view.MapView;

public class FavoriteHelper {

    /**
     * Used for every database helper, dialog and resource lookup. checkMarker and the contact-page
     * listener also cast it to SuperMapActivity, so it must be one whenever a map view or
     * GoogleMap is passed in.
     */
    Context context;
    final String LOG_TAG = "FavoriteHelper";

    /**
     * Set only when the context is a SubActivity. Every tracking call below is skipped while it is
     * null, but the database work still runs.
     */
    SubActivity subActivity = null;

    public FavoriteHelper(Context context) {
        this.context = context;

        if(context instanceof SubActivity) {
            this.subActivity = (SubActivity) context;
        }
    }

    /**
     * Deletes the compact-store row whose server_id matches the point's, then writes 0 into the
     * favorite column for the same server_id in the markers table.
     */
    final void deleteFavoritePointFromDB(HashMap<String, String> coords) {
        String server_id = coords.get("server_id");
        DbManager dbManager = new CompactMarkersDb(context);

        //delete from this service
        String where = "server_id=?";
        String[] whereArgs = new String[]{server_id};
        dbManager.delete(where, whereArgs);

        dbManager.closeDatabase();


        //update favorite row in markers table
        updateFavoriteInMarkersTable(server_id, 0);
    }

    /**
     * Called for state 2, when the point has no compact-store row yet, so the new row is built
     * from the point's whole map of values.
     */
    final void insertFavorite(HashMap<String, String> coords) {

        String server_id = coords.get("server_id");

        //Create ContentValues from HashMap
        // Every key in coords becomes a column unless it is removed below.
        ContentValues contentValues = new ContentValues();
        for (String key : coords.keySet()) {
            contentValues.put(key, coords.get(key));
        }
        // The new row is stored already flagged 1, the value that getFavoriteCount and both list
        // queries filter on.
        contentValues.put("favorite", 1);

        // These detail keys are dropped so that only the remaining keys of coords are written into
        // the compact row, which also takes its own id rather than the main table's.
        contentValues.remove("id");
        contentValues.remove("tel_ext");
        contentValues.remove("website");
        contentValues.remove("email");
        contentValues.remove("opening_hours");
        contentValues.remove("descriptionUrl");
        contentValues.remove("descriptionAuthor");
        contentValues.remove("ratingPlus");
        contentValues.remove("ratingMinus");
        contentValues.remove("description");



        DbManager dbManager = new CompactMarkersDb(context);
        dbManager.insert(contentValues);
        dbManager.closeDatabase();

        //update favorite row in markers table
        updateFavoriteInMarkersTable(server_id, 1);
    }

    /**
     * Show Dialog for deleting favorite points
     * @param coordsHashMap
     */
    final void showDeleteDialog(final HashMap<String, String> coordsHashMap, final View icon, final CircleView circleView, final CircleSmallView circleSmallView, final boolean isHaveRoutes) {

        // The OK button deletes and refreshes; the Cancel listener is empty, so cancelling only
        // closes the dialog and leaves the row untouched.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(context.getString(R.string.default_are_you_sure));
        dialog.setPositiveButton(context.getString(R.string.default_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The row is deleted before checkMarker reads the state back, so the icon switches
                // to the outline star. The null map arguments make checkMarker skip the map
                // refresh.
                deleteFavoritePointFromDB(coordsHashMap);
                String server_id = coordsHashMap.get("server_id");
                checkMarker(server_id, icon, null, null);
                //update circle
                updateCircle(circleView, circleSmallView, isHaveRoutes);
            }
        });
        dialog.setNegativeButton(context.getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    /**
     * Recounts favorites after any change. Example: a first insert with no routes makes the count
     * 1, so a hidden small circle is shown. A delete down to 0 brings the big circle to the front
     * and hides the small one. Other counts, such as 2, only update the big circle's number.
     */
    final void updateCircle(CircleView circleView, CircleSmallView circleSmallView, boolean isHaveRoutes) {
        //update circle
        if (circleView != null) {
            // Nothing is recounted when circleView is null, so callers without circles may pass
            // nulls.
            int countFavorites = getFavoriteCount();
            circleView.setCircleTextWithAnimate(countFavorites + "");
            //update small circle
            if (countFavorites == 1 && !isHaveRoutes) {
                if (circleSmallView != null && circleSmallView.getVisibility() == View.GONE) {
                    circleSmallView.showCircleWithAnimate();
                }
            } else {
                if (countFavorites == 0 && circleSmallView != null) {
                    circleView.bringToFront();
                    circleSmallView.hideCircleWithAnimate();
                }
            }
        }
    }

    /**
     * Used for state 1, where a row exists but its flag is not "1". It sets only favorite to 1 on
     * the row matched by server_id, leaves the other stored columns as they are, and then mirrors
     * 1 into the markers table.
     */
    final void updateFavorite(HashMap<String, String> coords) {

        String server_id = coords.get("server_id");

        ContentValues contentValues = new ContentValues();
        contentValues.put("favorite", 1);

        contentValues.remove("tel_ext");
        contentValues.remove("website");
        contentValues.remove("email");
        contentValues.remove("opening_hours");
        contentValues.remove("descriptionUrl");
        contentValues.remove("descriptionAuthor");
        contentValues.remove("ratingPlus");
        contentValues.remove("ratingMinus");


        DbManager db = new CompactMarkersDb(context);
        String where = "server_id=?";
        String[] whereArgs = new String[]{server_id};
        db.update(contentValues, where, whereArgs);
        db.closeDatabase();

        //update favorite row in markers table
        updateFavoriteInMarkersTable(server_id, 1);
    }

    /**
     * Mirrors the flag into the main markers database, so markers read from that table show the
     * same favorite state as the compact store. All three write paths call it after their
     * compact-store change.
     */
    private void updateFavoriteInMarkersTable(String server_id, int favorite) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("favorite", favorite);
        // The database file name is resolved through Settings for the current context on every
        // call.
        MarkersDb markersDb = new MarkersDb(context, new Settings().getDbFileName(context));
        String where = "server_id=?";
        String[] whereArgs = new String[]{server_id};
        markersDb.update(contentValues, where, whereArgs);
        markersDb.closeDatabase();
    }

    /**
     * Refreshes the map only when a map is passed: a mapsforge MapView has priority, otherwise a
     * non-null GoogleMap is used. Each branch saves the last coordinate, reloads all markers and
     * re-centres, in that order.
     */
    public void checkMarker(String server_id, View favoriteView, View mapView, GoogleMap googleMap) {
        int favoriteStatus;

        //update coordinates
        if(mapView instanceof MapView) {
            ((SuperMapActivity) context).mapOsmForgeFragment.saveLastCoordinate();
            ((SuperMapActivity) context).mapOsmForgeFragment.refreshAllMarkers();
            ((SuperMapActivity) context).mapOsmForgeFragment.chooseMapCenter();
        } else {
            // When both map arguments are null, as from the marker list and the delete dialog, no
            // map work runs.
            if(googleMap != null) {
                Log.d(LOG_TAG, "googleMap!=null");
                ((SuperMapActivity) context).myMapFragment.saveLastCoordinate();
                ((SuperMapActivity) context).myMapFragment.refreshAllMarkers();
                ((SuperMapActivity) context).myMapFragment.chooseMapCenter();
            }
        }


        // Read after any map refresh, so the view is drawn from the stored state rather than from
        // the action just taken.
        favoriteStatus = checkObjectIdInDB(server_id);

        ImageView imageView = null;
        TextView textView = null;

        if(favoriteView instanceof ImageView) {
            imageView = (ImageView)favoriteView;
        }

        if(favoriteView instanceof TextView) {
            textView = (TextView) favoriteView;
        }

        // State 0 shows the in-favorite text or the filled star. States 1 and 2 both show the
        // add-to-favorite text or the outline star. A view that is neither a TextView nor an
        // ImageView is left unchanged.
        if(favoriteStatus == 0) {
            if(textView != null) {
                textView.setText(context.getResources().getString(R.string.contact_page_in_favorite));
            } else if(imageView != null) {
                imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_grey600_24dp));
            }
        } else {
            if(textView != null) {
                textView.setText(context.getResources().getString(R.string.contact_page_to_favorite_button));
            } else if(imageView != null) {
                imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
            }
        }

    }

    /**
     * @return 0 if the point is a favorite, 1 if it is saved but not a favorite, 2 if it is not saved
     */
    public int checkObjectIdInDB(String server_id) {
        // Every call opens its own CompactMarkersDb, and this runs on each tap, on the UI thread.
        CompactMarkersDb db = new CompactMarkersDb(context);
        int favorite = 2;
        // If ensureTable returns false, the table has just been made, so the point is not saved.
        if (db.ensureTable()) {
            //check favorite flag of the point
            String[] columnsToReturn = new String[]{
                    "favorite"
            };
            String where = "server_id=?";
            Log.d(LOG_TAG, "server_id= " + server_id);
            String[] whereArgs = new String[]{server_id};
            SparseArray<HashMap<String, String>> data = db.query(columnsToReturn, where, whereArgs);
            db.closeDatabase();
            // Only the first matching row is read. A stored favorite of "1" gives 0, and any other
            // value, for example "0", gives 1.
            if (data.size() > 0) {
                HashMap<String, String> resultMap = data.get(0);
                //Возможное значение равно "1", если это избранное
                favorite = ("1".equals(resultMap.get("favorite")))?0:1;
            } else {
                //point is not saved yet
                favorite = 2;
            }
        }
        db.closeDatabase();
        return favorite;
    }


    /**
     * Counts favorites by fetching the id of every row flagged "1" and taking the size of the
     * result, so an empty table gives 0.
     */
    protected int getFavoriteCount() {
        CompactMarkersDb db = new CompactMarkersDb(context);
        db.ensureTableExists();
        String[] nodesArray = new String[]{
                "id"
        };
        String where = "favorite=?";
        String[] whereArgs = new String[]{"1"};
        SparseArray<HashMap<String, String>> parsedData = db.query(nodesArray, where, whereArgs);
        int count = parsedData.size();
        db.closeDatabase();
        return count;
    }

    /**
     * Установка нажатия для фаворита
     * @param favoriteView TextView с фаворитом
     * @param coordsHashMap Координаты
     * @param mapView
     */
    public void setFavoriteClickListener(final View favoriteView, final HashMap<String, String> coordsHashMap, final View mapView, final GoogleMap googleMap) {
        // server_id is captured once at setup, but the state is read again on every tap, so
        // repeated taps alternate between adding and removing the favorite.
        final String server_id = coordsHashMap.get("server_id");
        favoriteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(subActivity != null) {
                    subActivity.easyTracker.send(MapBuilder.createEvent("favorites", "contact page", "loads", null).build());
                }
                // Each of the three branches reports its own press event to easyTracker before
                // writing.
                int favoriteStatus = checkObjectIdInDB(server_id);
                if(favoriteStatus == 0) {
                    if(subActivity != null) {
                        subActivity.easyTracker.send(MapBuilder.createEvent("favorites", "contact page", "delete press", null).build());
                    }
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    dialog.setMessage(context.getString(R.string.default_are_you_sure));
                    dialog.setPositiveButton(context.getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteFavoritePointFromDB(coordsHashMap);
                            // After the delete, the tapped view and the map are refreshed. An open
                            // info window is then closed when the context is a SuperMapActivity.
                            checkMarker(server_id, v, mapView, googleMap);
                            if(context instanceof SuperMapActivity) {
                                SuperMapActivity superActivity = (SuperMapActivity) context;
                                if(superActivity.infoWindowHelper != null) {
                                    superActivity.infoWindowHelper.hideInfoWindow();
                                }
                            }
                        }
                    });
                    dialog.setNegativeButton(context.getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dialog.show();
                } else if(favoriteStatus == 2){
                    if(subActivity != null) {
                        subActivity.easyTracker.send(MapBuilder.createEvent("favorites", "contact page", "insert press", null).build());
                    }
                    // A first save inserts the full row; the view is then redrawn from the stored
                    // state, which is now 0.
                    insertFavorite(coordsHashMap);
                    checkMarker(server_id, v, mapView, googleMap);
                } else {
                    if(subActivity != null) {
                        subActivity.easyTracker.send(MapBuilder.createEvent("favorites", "contact page", "update press", null).build());
                    }
                    // The row already exists, so only its flag is raised to 1 before the view is
                    // redrawn.
                    updateFavorite(coordsHashMap);
                    checkMarker(server_id, v, mapView, googleMap);
                }
            }
        });
    }

    /**
     * Установка нажатия для иконки фаворита в маркеры
     * @param imageView ImageView с фаворитом
     * @param coordsHashMap Координаты
     */
    public void setOnClickListenerFromMarkers(final ImageView imageView, final HashMap<String, String> coordsHashMap, final CircleView circleView, final CircleSmallView circleSmallView, final boolean isHaveRoutes) {
        // Same three-way decision as the contact-page listener, but it never touches the map.
        // Deletion goes through showDeleteDialog, which updates the circles after confirmation,
        // while insert and update refresh the icon and the circles at once.
        final String server_id = coordsHashMap.get("server_id");
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (subActivity != null) {
                    subActivity.easyTracker.send(MapBuilder.createEvent("favorites", "map list", "loads", null).build());
                }
                int favoriteStatus = checkObjectIdInDB(server_id);
                if (favoriteStatus == 0) {
                    if(subActivity != null) {
                        subActivity.easyTracker.send(MapBuilder.createEvent("favorites", "map list", "delete press", null).build());
                    }
                    // The circles are not updated here; that happens only if the user confirms in
                    // the dialog.
                    showDeleteDialog(coordsHashMap, imageView, circleView, circleSmallView, isHaveRoutes);
                } else if (favoriteStatus == 2) {
                    if(subActivity != null) {
                        subActivity.easyTracker.send(MapBuilder.createEvent("favorites", "map list", "insert press", null).build());
                    }
                    insertFavorite(coordsHashMap);
                    checkMarker(server_id, imageView, null, null);
                    updateCircle(circleView, circleSmallView, isHaveRoutes);
                } else {
                    if(subActivity != null) {
                        subActivity.easyTracker.send(MapBuilder.createEvent("favorites", "map list", "update press", null).build());
                    }
                    updateFavorite(coordsHashMap);
                    checkMarker(server_id, imageView, null, null);
                    updateCircle(circleView, circleSmallView, isHaveRoutes);
                }
            }
        });
    }




}
