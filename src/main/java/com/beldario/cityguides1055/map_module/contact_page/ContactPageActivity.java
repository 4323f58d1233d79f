package com.beldario.cityguides1055.map_module.contact_page;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.database.CompactMarkersDb;
import com.beldario.cityguides1055.database.DbManager;
import com.beldario.cityguides1055.database.MarkersDb;
import com.beldario.cityguides1055.helper.MyTaskGet;
import com.beldario.cityguides1055.helper.Settings;
import com.beldario.cityguides1055.helper.SubActivity;
import com.beldario.cityguides1055.images.ImagesGridViewActivity;
import com.beldario.cityguides1055.images.LicenseImageView;
import com.beldario.cityguides1055.map_module.AddUserPointActivity;
import com.beldario.cityguides1055.map_module.FavoriteHelper;
import com.beldario.cityguides1055.map_module.MapGalleryActivity;
import com.beldario.cityguides1055.map_module.route.RouteActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A point's page: pictures, name, address and description, with share, favorite, add to a route
 * day and, for the user's own points, edit. The point comes as the "item" extra (its map of values,
 * at least server_id) and is completed from the main markers table, or else from the user's points
 * in user_db.sqlite. Without "item", the page shows the JSON object found at the "url" extra.
 * After a point was added to a day or edited, the result is RESULT_OK.
 */
public class ContactPageActivity extends SubActivity {

    final int EDIT_POINT = 1;
    final int SAVE_POINT_IN_ROUTE = 5444;

    static final String[] COLUMNS = {"id", "icon_url", "name", "latitude", "longitude", "more_info_url", "description",
            "favorite", "map_name", "map_id", "recommended", "user_point", "server_id", "country", "city", "address",
            "gallery", "gallery_author", "author"};

    final HashMap<String, String> point = new HashMap<String, String>();
    View page;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        page = inflater.inflate(R.layout.contact_page, null, false);
        mDrawer.addView(page, 0);

        String url = getIntent().getStringExtra("url");
        if (url == null) {
            loadMyView(readPoint(), 0);
        } else {
            new MyTaskGet(this, "ContactPageActivity", 0, (ProgressBar) page.findViewById(R.id.contact_page_loader)).execute(url);
        }
    }

    protected HashMap<String, String> readPoint() {
        HashMap<String, String> item = (HashMap<String, String>) getIntent().getSerializableExtra("item");
        return readPoint(item != null ? new HashMap<String, String>(item) : new HashMap<String, String>());
    }

    /**
     * Adds the point's row, found by server_id, to item.
     */
    final HashMap<String, String> readPoint(HashMap<String, String> item) {
        String[] whereArgs = new String[]{item.get("server_id")};
        DbManager db = new MarkersDb(this, new Settings().getDbFileName(this));
        SparseArray<HashMap<String, String>> rows = db.query(COLUMNS, "server_id=?", whereArgs);
        db.closeDatabase();
        if (rows.size() == 0) {
            db = new CompactMarkersDb(this);
            rows = db.query(COLUMNS, "server_id=?", whereArgs);
            db.closeDatabase();
        }
        if (rows.size() > 0) {
            item.putAll(rows.get(0));
        }
        return item;
    }

    /**
     * Shows the point from a map of its values: the database row, or the parsed JSON that
     * MyTaskGet hands over (null when the download failed). There is one page, so itemPosition is
     * always 0.
     */
    public void loadMyView(Object result, int itemPosition) {
        if (result instanceof Map) {
            for (Object key : ((Map) result).keySet()) {
                Object value = ((Map) result).get(key);
                if (value != null) {
                    point.put(key.toString(), value.toString());
                }
            }
        }

        ((TextView) page.findViewById(R.id.contact_page_name)).setText(point.get("name"));
        String address = point.get("address");
        if (address == null || address.equals("")) {
            address = point.get("latitude") + ", " + point.get("longitude");
        }
        ((TextView) page.findViewById(R.id.contact_page_address)).setText(address);
        ((TextView) page.findViewById(R.id.contact_page_description)).setText(point.get("description"));

        // gallery holds the picture urls, separated by commas; gallery_author is their author
        LicenseImageView image = (LicenseImageView) page.findViewById(R.id.contact_page_image);
        String gallery = point.get("gallery");
        if (gallery != null && !gallery.equals("")) {
            final String[] urls = gallery.split(",");
            final String[] authors = new String[urls.length];
            final String[] licenses = new String[urls.length];
            Arrays.fill(authors, point.get("gallery_author") == null ? "" : point.get("gallery_author"));
            Arrays.fill(licenses, "");

            image.setVisibility(View.VISIBLE);
            image.setImageByUrl(urls[0]);
            image.setImageInfo(authors[0], urls[0], licenses[0]);
            image.setImageScaleType(0);
            image.setPhotoAmount(String.valueOf(urls.length));
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ContactPageActivity.this, urls.length > 1 ? ImagesGridViewActivity.class : MapGalleryActivity.class);
                    intent.putExtra("pics_urls", urls);
                    intent.putExtra("pics_authors", authors);
                    intent.putExtra("pics_names", urls);
                    intent.putExtra("pics_licenses", licenses);
                    startActivity(intent);
                }
            });
        } else {
            image.setVisibility(View.GONE);
        }

        page.findViewById(R.id.contact_page_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, point.get("name") + " (" + point.get("latitude") + ", " + point.get("longitude") + ")");
                sharingIntent.setType("text/plain");
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.contact_page_share)));
            }
        });

        // a page without server_id cannot be a favorite or join a day; the user's own points are
        // not in the main table, so they can be edited but not added to a day
        String serverId = point.get("server_id");
        boolean isUserPoint = "1".equals(point.get("user_point"));
        TextView favorite = (TextView) page.findViewById(R.id.contact_page_favorite);
        favorite.setVisibility(serverId != null ? View.VISIBLE : View.GONE);
        page.findViewById(R.id.contact_page_route).setVisibility(serverId != null && !isUserPoint ? View.VISIBLE : View.GONE);
        page.findViewById(R.id.contact_page_edit).setVisibility(isUserPoint ? View.VISIBLE : View.GONE);
        if (serverId != null) {
            FavoriteHelper favoriteHelper = new FavoriteHelper(this);
            favoriteHelper.checkMarker(serverId, favorite, null, null);
            favoriteHelper.setFavoriteClickListener(favorite, point, null, null);
        }

        page.findViewById(R.id.contact_page_route).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ContactPageActivity.this, RouteActivity.class);
                intent.putExtra("is_selectable_action", true);
                intent.putExtra("server_id", point.get("server_id"));
                startActivityForResult(intent, SAVE_POINT_IN_ROUTE);
            }
        });

        page.findViewById(R.id.contact_page_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ContactPageActivity.this, AddUserPointActivity.class);
                intent.putExtra("id", point.get("id"));
                startActivityForResult(intent, EDIT_POINT);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == EDIT_POINT) {
                loadMyView(readPoint(), 0);
            }
            setResult(RESULT_OK);
        }
    }
}
