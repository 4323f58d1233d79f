/*
 * Turns the app's main JSON configuration into stored settings and decides how startup continues.
 * loadMainJson returns the copy cached in the files directory; if there is none and no database
 * hash has been saved, it falls back to a bundled asset chosen by device language. parseMainJson
 * caches the object again, writes many fields to preferences and pop-up items to shared
 * preferences, then compares the server's sqlite hash with the stored one. From that, the file
 * size, the URL and network state, it opens the main screen, asks the user through a dialog whose
 * buttons are the listener classes, starts a download, or copies the packaged database.
 */
package com.beldario.cityguides1055.start;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.theme.ThemeColorHelper;
import com.beldario.cityguides1055.database.MainMenuDb;
import com.beldario.cityguides1055.helper.MyPreferencesManager;
import com.beldario.cityguides1055.helper.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.json.simple.parser.ParseException;

public class MainJsonHelper {
    final String logTag = "MainJsonHelper";
    /**
     * Owning start activity, used as shared state: its preferences, hash key, maps, version, file
     * size, launch intent and finishing flag are read or written here and by the listeners.
     */
    StartActivity activity;
    EasyTracker tracker;
    /**
     * Set only when the first-install prompt is shown, so DismissAndStartDbDownloadListener and
     * DismissAndEnsureDatabaseListener can close that prompt through this field.
     */
    android.app.AlertDialog dialog;

    public MainJsonHelper(StartActivity activity, EasyTracker tracker) {
        this.activity = activity;
        this.tracker = tracker;
    }

    /**
     * Writes the JSON text to main_json_<appId> in internal storage, the same file readCachedJson
     * reads; a failure is only logged and parsing carries on.
     */
    private void saveJsonToFile(String json) {
        File file = new File(activity.getFilesDir(), "main_json_" + activity.appId);
        try {
            org.apache.commons.io.FileUtils.writeStringToFile(file, json);
        } catch (IOException e) {
            Log.d(logTag, "File write failed: " + e.toString());
        }
    }

    /**
     * Returns the parsed cached JSON, or null when the file cannot be read (for instance before
     * saveJsonToFile has ever written it) or its text does not parse.
     */
    private Object readCachedJson() {
        Object object = null;
        File file = new File(activity.getFilesDir(), "main_json_" + activity.appId);
        String json = null;
        try {
            json = org.apache.commons.io.FileUtils.readFileToString(file);
        } catch (IOException e) {
            Log.d(logTag, "File read failed: " + e.toString());
            return object;
        }
        org.json.simple.parser.JSONParser jsonParser = new org.json.simple.parser.JSONParser();
        try {
            object = jsonParser.parse(json);
        } catch (ParseException ignored) {
        }
        return object;
    }

    /**
     * Makes sure the main menu database has its table, copying the packaged database if it does
     * not; on success it tracks an event and opens the main screen, otherwise it hands over to
     * ensureDatabase.
     */
    final void copyDatabaseIfNeeded() {
        MainMenuDb mainMenuDb = new MainMenuDb(activity, new Settings().getDbFileName(activity));
        if (!mainMenuDb.hasTable()) {
            mainMenuDb.copyMainDatabase();
        }
        // Checked again after the copy, so a copy that did not produce the table routes to
        // ensureDatabase instead of launching without data.
        if (mainMenuDb.hasTable()) {
            tracker.send(MapBuilder.createEvent("start",
                    "main json", "db exist, copied"
                    , null).build()
            );
            activity.launchMainAndFinish();
        } else {
            activity.ensureDatabase();
        }
        // Closed only after launchMainAndFinish or ensureDatabase returns, so both run while the
        // database is still open.
        mainMenuDb.closeDatabase();
    }

    /**
     * True whenever the connectivity service reports an active network; used only to decide
     * whether offering a download makes sense.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Returns the configuration object to parse: the cached copy if it parses; otherwise null when
     * a database hash is already saved; otherwise the bundled asset for the device language. Asset
     * read or parse errors are logged and tracked and also yield null, which parseMainJson turns
     * into an ensureDatabase call.
     */
    public Object loadMainJson() {
        tracker.send(MapBuilder.createEvent("start",
                "main json", "finish download success object==null"
                , null).build()
        );
        Object object = readCachedJson();
        if (object == null) {
            // A non-empty stored hash means a database was set up before, so no bundled JSON is
            // loaded and null is returned.
            if (!activity.preferences.loadStringPreferences(activity.sqliteHashKey).equals("")) {
                tracker.send(MapBuilder.createEvent("start",
                        "main json", "finish download success object==null have data"
                        , null).build()
                );
                Log.d(logTag, "finish download success object==null have data");
            } else {
                tracker.send(MapBuilder.createEvent("start",
                        "main json", "finish download success object==null no data"
                        , null).build()
                );
                BufferedReader jsonTextReader = null;
                try {
                    // getLanguage gives a code such as "de"; only the nine listed languages have
                    // their own asset folder, so "de" opens de/main_json.txt while "nl" falls back
                    // to en/main_json.txt.
                    String language = Locale.getDefault().getLanguage();

                    if (
                            language.equals("ru") || language.equals("de") ||
                                    language.equals("fr") || language.equals("es") ||
                                    language.equals("pt") || language.equals("it") ||
                                    language.equals("ja") || language.equals("zh") ||
                                    language.equals("ko")
                            ) {
                        jsonTextReader = new BufferedReader(
                                new InputStreamReader(activity.getAssets().open(language + "/main_json.txt"),
                                        "UTF-8")
                        );
                    } else {
                        jsonTextReader = new BufferedReader(
                                new InputStreamReader(activity.getAssets().open("en/main_json.txt"),
                                        "UTF-8")
                        );
                    }
                    org.json.simple.parser.JSONParser jsonParser = new org.json.simple.parser.JSONParser();
                    String mLine;
                    StringBuilder stringBuilder = new StringBuilder();
                    // readLine drops line breaks, so the lines are joined with no separator, which
                    // JSON whitespace rules allow.
                    while ((mLine = jsonTextReader.readLine()) != null) {
                        stringBuilder.append(mLine);
                    }
                    String jsonText = stringBuilder.toString();
                    object = jsonParser.parse(jsonText);
                } catch (ParseException ignored) {
                    Log.d(logTag, "ParseException");
                    tracker.send(MapBuilder.createEvent("start",
                            "main json", "finish download success object==null ParseException"
                            , null).build()
                    );

                } catch (IOException ignored) {
                    Log.d(logTag, "IOException");
                    tracker.send(MapBuilder.createEvent("start",
                            "main json", "finish download success object==null IOException"
                            , null).build()
                    );

                } finally {
                    // Closes the asset reader whether parsing worked or not; it is null only when
                    // opening the asset threw.
                    if (jsonTextReader != null) {
                        try {
                            jsonTextReader.close();
                        } catch (IOException ignored) {
                            Log.d(logTag, "IOException 2");
                            tracker.send(MapBuilder.createEvent("start",
                                    "main json", "finish download object==null success IOException 2"
                                    , null).build()
                            );
                        }
                    }
                }
            }
        }
        return object;
    }

    /**
     * Applies the configuration object and picks the next startup step; a null object sends the
     * flow to ensureDatabase.
     */
    public void parseMainJson(Object obj) {
        if (obj != null) {
            Log.d(logTag, "parseMainJson, obj!=null");
            tracker.send(MapBuilder.createEvent("start",
                    "main json", "parse object!=null"
                    , null).build()
            );
            // The cast requires the top-level value to be a JSON object; a top-level array would
            // throw ClassCastException here.
            org.json.simple.JSONObject jsonObject = (org.json.simple.JSONObject) obj;
            String jsonString = (jsonObject).toJSONString();
            // Saving here also covers the bundled-asset case, so on later starts readCachedJson
            // finds this copy and it is stored even if a later step throws.
            saveJsonToFile(jsonString);
            MyPreferencesManager preferences = activity.preferences;
            org.json.simple.JSONArray maps = (org.json.simple.JSONArray) jsonObject.get("maps");
            // The maps array is handed to the activity as read; it is null when the key is
            // missing.
            activity.maps = maps;

            // конфигурируем загрузчик изображений
            ImageLoader imageLoader = ImageLoader.getInstance();
            // The image loader is a process-wide singleton, so it is configured only the first
            // time.
            if (!imageLoader.isInited()) imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheOnDisk(true)
                    .build();
            // Target view for the banner load below, whose options turn on disk caching.
            ImageView logoImageView = new ImageView(activity);

            int appVersionOnClient = preferences.loadIntPreferences("account_version");
            Object accountVersionOnServerObj = jsonObject.get("account_version");

            if (accountVersionOnServerObj != null) {
                // Integer.valueOf throws NumberFormatException for a non-integer value; when the
                // key is absent the activity keeps its earlier version.
                activity.accountVersionOnServer = Integer.valueOf(accountVersionOnServerObj.toString());
            }
            // A stored version of 0 counts as first run: the server version is saved and no update
            // is offered. Later, a server version above the stored one, say 5 against 3, puts
            // update_url and the version into the launch intent; the stored value is not raised
            // here.
            if (appVersionOnClient == 0) {
                preferences.saveIntPreferences("account_version", activity.accountVersionOnServer);
            } else {
                if (activity.accountVersionOnServer > appVersionOnClient) {
                    // update_url must be present whenever the server version is higher, since
                    // toString on a missing key throws NullPointerException.
                    String update_url = jsonObject.get("update_url").toString();
                    activity.launchIntent.putExtra("update_url", update_url);
                    activity.launchIntent.putExtra("account_version", activity.accountVersionOnServer);
                }
            }

            // isset_routers maps to the is_have_guide flag: the string "1" stores 1, any other
            // present value stores 0, and a missing key leaves the earlier flag as it was.
            Object needGuide = jsonObject.get("isset_routers");
            if (needGuide != null) {
                if (needGuide.toString().equals("1")) {
                    preferences.saveIntPreferences("is_have_guide", 1);
                } else {
                    preferences.saveIntPreferences("is_have_guide", 0);
                }
            }

            Object bannerAuthor = jsonObject.get("banner_author");

            if (bannerAuthor != null) {
                preferences.saveStringPreferences("banner_author", bannerAuthor.toString());
            }

            Object bannerImage = jsonObject.get("banner_url");

            // The banner URL is saved and also loaded now through the image loader, with disk
            // caching on.
            if (bannerImage != null) {
                String topBannerUrl = bannerImage.toString();
                preferences.saveStringPreferences("top_banner_url", topBannerUrl);
                imageLoader.displayImage(topBannerUrl, logoImageView, options);
            }

            Object defaultLanguage = jsonObject.get("default_language");
            if (defaultLanguage != null) {
                preferences.saveStringPreferences("start_default_language", defaultLanguage.toString());
            }
            Object mapBorders = jsonObject.get("map_borders");

            // Each corner is stored only when present, with this pairing: left-up to left,
            // left-down to bottom, right-down to right, right-up to top.
            if (mapBorders != null) {
                Object leftUp = ((org.json.simple.JSONObject) mapBorders).get("ca_left_up");
                if (leftUp != null) {
                    preferences.saveStringPreferences("map_border_left", leftUp.toString());
                }
                Object leftDown = ((org.json.simple.JSONObject) mapBorders).get("ca_left_down");
                if (leftDown != null) {
                    preferences.saveStringPreferences("map_border_bottom", leftDown.toString());
                }
                Object rightDown = ((org.json.simple.JSONObject) mapBorders).get("ca_right_down");
                if (rightDown != null) {
                    preferences.saveStringPreferences("map_border_right", rightDown.toString());
                }
                Object rightUp = ((org.json.simple.JSONObject) mapBorders).get("ca_right_up");
                if (rightUp != null) {
                    preferences.saveStringPreferences("map_border_top", rightUp.toString());
                }
            }

            // Every non-null entry becomes a PopUpItem with empty strings for missing text and
            // type 0 when type is missing or not an integer, e.g. "2" gives 2 and "x" gives 0; the
            // whole list, even if empty, overwrites the stored one.
            Object popUpItemsJsonObject = jsonObject.get("pop_up_items");
            if (popUpItemsJsonObject != null) {
                org.json.simple.JSONArray popUpItemsArray = (org.json.simple.JSONArray) popUpItemsJsonObject;
                ArrayList<PopUpItem> popUpItems = new ArrayList<>();
                for (int i = 0; i < popUpItemsArray.size(); i++) {
                    Object currentPopUpItemObj = popUpItemsArray.get(i);
                    if (currentPopUpItemObj != null) {
                        org.json.simple.JSONObject currentPopUpItem = (org.json.simple.JSONObject) currentPopUpItemObj;

                        String title = "";
                        if (currentPopUpItem.get("title") != null) {
                            title = currentPopUpItem.get("title").toString();
                        }

                        String subtitle = "";
                        if (currentPopUpItem.get("subtitle") != null) {
                            subtitle = currentPopUpItem.get("subtitle").toString();
                        }

                        String uri = "";
                        if (currentPopUpItem.get("uri") != null) {
                            uri = currentPopUpItem.get("uri").toString();
                        }

                        int type = 0;
                        if (currentPopUpItem.get("type") != null) {
                            try {
                                type = Integer.valueOf(currentPopUpItem.get("type").toString());
                            } catch (NumberFormatException nfe) {
                            }
                        }
                        popUpItems.add(new PopUpItem(title, subtitle, uri, type));
                    }
                }
                savePopUpItems(popUpItems);
            }

            Object active = jsonObject.get("active");
            Object showMap = jsonObject.get("show_map");
            Object navbarBackground = jsonObject.get("navbar_background");

            // These empty-string defaults are what gets stored when offlineMap is absent or an
            // empty string; otherwise the values come from the offlineMap object.
            Object offlineMap = jsonObject.get("offlineMap");
            Object offlineMapFileSizeV2 = null;
            Object offlineMapUrl = "";
            Object offlineMapName = "";
            Object offlineMapFileSize = "";
            Object offlineMapUrlVector = "";
            Object offlineMapNameVector = "";
            Object offlineMapFileSizeVector = "";
            // An empty string counts as no offline map; any other non-null value must be a JSON
            // object for the casts below.
            if ((offlineMap != null) && (!offlineMap.equals(""))) {
                offlineMapFileSizeV2 = ((org.json.simple.JSONObject) offlineMap).get("fileSize_v2");
                if (offlineMapFileSizeV2 != null) {
                    preferences.saveStringPreferences("offline_map_file_size_v2", offlineMapFileSizeV2.toString());
                }

                offlineMapUrl = ((org.json.simple.JSONObject) offlineMap).get("url");
                offlineMapName = ((org.json.simple.JSONObject) offlineMap).get("name");
                offlineMapFileSize = ((org.json.simple.JSONObject) offlineMap).get("fileSize");
                offlineMapUrlVector = ((org.json.simple.JSONObject) offlineMap).get("vector_url");
                offlineMapNameVector = ((org.json.simple.JSONObject) offlineMap).get("vector_name");
                offlineMapFileSizeVector = ((org.json.simple.JSONObject) offlineMap).get("vector_fileSize");
            }
            // Everything from here, including the database decision, runs only when both active
            // and show_map are present; otherwise parseMainJson returns without launching
            // anything.
            if ((active != null) && (showMap != null)) {
                preferences.saveStringPreferences("active", active.toString());
                preferences.saveStringPreferences("show_map", showMap.toString());
                preferences.saveStringPreferences("offline_map_url", offlineMapUrl.toString());
                preferences.saveStringPreferences("offline_map_name", offlineMapName.toString());
                preferences.saveStringPreferences("offline_map_file_size", offlineMapFileSize.toString());
                preferences.saveStringPreferences("offline_map_url_vector", offlineMapUrlVector.toString());
                preferences.saveStringPreferences("offline_map_name_vector", offlineMapNameVector.toString());
                preferences.saveStringPreferences("offline_map_file_size_vector", offlineMapFileSizeVector.toString());
                // Read without null checks, so whenever active and show_map are present the
                // configuration must also hold latitude_center, longitude_center,
                // is_offline_map_paid, is_show_ads, admob_number, map_setting_type_server,
                // sqlite_hash and sqlite.
                preferences.saveStringPreferences("latitude_center", jsonObject.get("latitude_center").toString());
                preferences.saveStringPreferences("longitude_center", jsonObject.get("longitude_center").toString());
                ThemeColorHelper themeColorHelper = new ThemeColorHelper(activity);
                themeColorHelper.applyNavbarColor(
                        ThemeColorHelper.parseColor(navbarBackground, 255)
                );
                preferences.saveStringPreferences("is_offline_map_paid", jsonObject.get("is_offline_map_paid").toString());
                preferences.saveStringPreferences("is_show_ads", jsonObject.get("is_show_ads").toString());
                preferences.saveStringPreferences("admob_number", jsonObject.get("admob_number").toString());
                Object admobNumberBanner = jsonObject.get("admob_number_banner");
                if (admobNumberBanner != null) {
                    String admobNumberBannerString = admobNumberBanner.toString();
                    preferences.saveStringPreferences("admob_number_banner", admobNumberBannerString);
                }
                // map_setting_type_server must be an integer string such as "2"; anything else
                // throws NumberFormatException.
                preferences.saveIntPreferences("map_setting_type_server", Integer.valueOf(jsonObject.get("map_setting_type_server").toString()));

                Object publicKey = jsonObject.get("public_key");

                if (publicKey != null) {
                    String publicKeyString = publicKey.toString();
                    preferences.saveStringPreferences("public_key", publicKeyString);
                }
                // The previous hash is read first; the new one is only kept on the activity in
                // this method, not saved to preferences.
                String oldSqliteHash = preferences.loadStringPreferences(activity.sqliteHashKey);
                activity.newSqliteHash = jsonObject.get("sqlite_hash").toString();

                Object sqliteFileSize = jsonObject.get("sqlite_size");
                // sqlite_size may be a decimal, e.g. "12.5" becomes 12.5f; a missing or empty
                // value keeps the activity's earlier size, and a size of 0 below means nothing to
                // download.
                if (sqliteFileSize != null && !sqliteFileSize.equals("")) {
                    activity.dbFileSize = Float.valueOf(sqliteFileSize.toString());
                }
                String sqliteUrl = jsonObject.get("sqlite").toString();
                // True when no hash was ever stored or the stored hash differs from the server's;
                // equal hashes mean the local database is current and the main screen opens
                // directly.
                if (
                        (oldSqliteHash.equals(""))
                                ||
                                (
                                        (!oldSqliteHash.equals(""))
                                                &&
                                                (!oldSqliteHash.equals(activity.newSqliteHash))
                                )
                        ) {
                    // Set before any branching, so the update flag is stored even when the
                    // activity is finishing or the user later cancels.
                    preferences.saveIntPreferences("is_db_need_update", 1);
                    // No dialog or navigation is started once the activity is finishing.
                    if (!activity.finishing) {
                        // With no size or no URL there is nothing to download, so the start
                        // activity's own database check takes over.
                        if ((activity.dbFileSize == 0) || (sqliteUrl.equals(""))) {
                            activity.ensureDatabase();
                        } else {
                            // A stored hash means a database already exists: OK starts the
                            // download and cancel opens the main screen with the current data.
                            // This dialog is not kept in the dialog field, and its OK listener
                            // does not dismiss it.
                            if (!oldSqliteHash.equals("")) {
                                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
                                builder.setMessage(activity.getString(R.string.database_available_for_use));
                                builder.setPositiveButton("OK", new StartDbDownloadListener(this, sqliteUrl));
                                builder.setNegativeButton(activity.getString(R.string.default_cancel), new LaunchMainListener(this));
                                builder.setCancelable(false);
                                builder.show();
                            } else {
                                // First install: with a network the user may download now or skip
                                // to the packaged database; without one the packaged database is
                                // copied directly.
                                if (isNetworkAvailable()) {
                                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
                                    builder.setMessage(activity.getString(R.string.download_poi));
                                    builder.setPositiveButton("OK", new DismissAndStartDbDownloadListener(this, sqliteUrl));
                                    builder.setNegativeButton(activity.getString(R.string.start_skip_button), new DismissAndEnsureDatabaseListener(this));
                                    builder.setCancelable(false);
                                    this.dialog = builder.show();
                                } else {
                                    copyDatabaseIfNeeded();
                                }
                            }
                        }
                    }
                } else {
                    if (!activity.finishing) {
                        Log.d(logTag, "Update dont'n need");
                        activity.launchMainAndFinish();
                    }
                }
            }
        } else {
            tracker.send(MapBuilder.createEvent("start",
                    "main json", "parse object==null"
                    , null).build()
            );
            Log.d(logTag, "parseMainJson, obj==null");
            activity.ensureDatabase();
        }
    }

    /**
     * Serializes the list with Gson into a JSON array under pop_up_items in the default shared
     * preferences (an empty list becomes []); apply() writes it in the background.
     */
    public void savePopUpItems(ArrayList<PopUpItem> popUpItems) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor spe = sp.edit();
        Gson gson = new Gson();
        String json = gson.toJson(popUpItems);
        spe.putString("pop_up_items", json);
        spe.apply();
    }
}
