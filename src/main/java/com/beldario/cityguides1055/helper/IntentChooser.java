/*
 * Picks and launches an Intent from a type string, all inside the constructor, so creating an
 * instance is the whole call. Each type sets up its own target with extras, and extra_data serves
 * as URL, package id, mail address or number depending on the type. Two types,
 * routing_from_easy_map and email, launch at once and return. Every other built intent goes
 * through one shared step: it gets the url and title extras and is started only if some activity
 * resolves it. When no intent was built, an alert dialog is shown instead.
 */
package com.beldario.cityguides1055.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.beldario.cityguides1055.MainActivity;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.sale.SaleActivity;
import com.beldario.cityguides1055.binder_module.NewBindActivity;
import com.beldario.cityguides1055.binder_module.RegionBindActivity;
import com.beldario.cityguides1055.images.ImageActivity;
import com.beldario.cityguides1055.invitation.InvitationMapActivity;
import com.beldario.cityguides1055.map_module.CategoriesListActivity;
import com.beldario.cityguides1055.map_module.FavoriteMapActivity;
import com.beldario.cityguides1055.map_module.MapActivity;
import com.beldario.cityguides1055.map_module.RoutingActivity;
import com.beldario.cityguides1055.map_module.contact_page.ContactPageActivity;
import com.beldario.cityguides1055.map_module.route.RouteActivity;
import com.beldario.cityguides1055.preferences.SettingsActivity;
import com.beldario.cityguides1055.web_module.WebActivity;

public class IntentChooser {
    final String LOG_TAG = "IntentChooser";

    /**
     * type must not be null, because it is logged and compared straight away; extra_data and title
     * may be null.
     */
    public IntentChooser(Context context, String type, String extra_data, String title) {
        Log.d(LOG_TAG, type);

        Intent intent = null;

        // With a null extra_data the intent stays null, so the dialog at the end shows.
        if (type.equals("link")) {
            if (extra_data != null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(extra_data));
            }
        }

        // The only case-insensitive match, so "Search" lands here too.
        if (type.equalsIgnoreCase("search")) {
            intent = new Intent(context, MapActivity.class);
            intent.putExtra("isNeedShowSearch", true);
            intent.putExtra("backToMainMenu", true);
        }

        if (type.equals("favorites")) {
            intent = new Intent(context, FavoriteMapActivity.class);
            intent.putExtra("map_trigger", "list");
        }

        if (type.equals("route")) {
            intent = new Intent(context, RouteActivity.class);
            intent.putExtra("map_trigger", "list");
        }

        if (type.equals("map")) {
            intent = new Intent(context, MapActivity.class);
        }

        if (type.equals("picture")) {
            intent = new Intent(context, ImageActivity.class);
        }

        if (type.equals("invitation")) {
            intent = new Intent(context, InvitationMapActivity.class);
        }

        if (type.equals("add_company")) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://guides.example/client/reg"));
        }

        if (type.equals("map_editable")) {
            intent = new Intent(context, FavoriteMapActivity.class);
            intent.putExtra("map_trigger", "online_map");
        }

        if (type.equals("apps_relations")) {
            intent = new Intent(context, NewBindActivity.class);
        }

        if (type.equals("easy_apps_relations")) {
            intent = new Intent(context, RegionBindActivity.class);
        }

        if (type.equals("settings")) {
            intent = new Intent(context, SettingsActivity.class);
        }

        // The context must be an Activity to get a result back; the caller's onActivityResult has
        // to compare with request code 6546. Returning early skips the resolve check and the
        // url/title extras.
        if (type.equals("routing_from_easy_map")) {
            intent = new Intent(context, RoutingActivity.class);
            ((Activity) context).startActivityForResult(intent, 6546);

            return;
        }

        if (type.equals("routing")) {
            intent = new Intent(context, FavoriteMapActivity.class);
            intent.putExtra("map_trigger", "offline_map");
            intent.putExtra("backToMainMenu", true);
            intent.putExtra("isRoutingShow", true);
        }

        if (type.equals("mymap")) {
            intent = new Intent(context, FavoriteMapActivity.class);
        }

        if (type.equals("webview")) {
            intent = new Intent(context, WebActivity.class);
        }

        if (type.equals("categories_list")) {
            intent = new Intent(context, CategoriesListActivity.class);
        }

        if (type.equals("contact")) {
            intent = new Intent(context, ContactPageActivity.class);
        }

        if (type.equals("main")) {
            intent = new Intent(context, MainActivity.class);
            // CLEAR_TOP finishes any activities above an existing MainActivity in the task, so the
            // user returns to it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        if (type.equals("review")) {
            // Opens the store page of this app's own package; if nothing handles market URIs, the
            // resolve check below drops the intent without a dialog.
            String packageName = context.getPackageName();
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                    + packageName));
        }

        if (type.equals("link_to_single_guide")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + extra_data));
        }

        if (type.equals("contact_us")) {
            // extra_data is the recipient address, and the mailto scheme limits the choice to mail
            // apps.
            intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", extra_data, null));
            intent.putExtra(Intent.EXTRA_SUBJECT, "Вопрос по гиду");
        }

        if (type.equals("call")) {
            // ACTION_CALL dials at once and needs the CALL_PHONE permission. A missing "telephone"
            // preference loads as "" and gives the bare URI "tel:".
            intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:"
                    + new MyPreferencesManager(context).loadStringPreferences("telephone")));
            Log.d(LOG_TAG, "Звоноим по номеру: " + new MyPreferencesManager(context).loadStringPreferences("telephone"));
        }

        if (type.equals("tel")) {
            intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + extra_data));
        }

        if (type.equals("email")) {
            // Built apart from the shared intent and returned early, so it gets no url/title
            // extras and no resolve check. The second setType replaces the first, leaving
            // message/rfc822.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {
                extra_data
            });
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Вопрос отправлен из мобильного приложения");
            emailIntent.setType("message/rfc822");
            context.startActivity(Intent.createChooser(emailIntent, "Отправка письма..."));
            return;
        }

        if (type.equals("site")) {
            Uri uri = null;
            // If parsing fails, uri stays null, no intent is built, and the dialog below shows.
            try {
                uri = Uri.parse(extra_data);
            } catch (Exception e) {
                uri = null;
            }
            if (uri != null) {
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }
        }

        if (type.equals("premium_access")) {
            intent = new Intent(context, SaleActivity.class);
        }

        if (intent != null) {
            // An intent that no installed activity resolves is dropped quietly, and no dialog
            // shows, since intent is non-null.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                // Every resolved intent gets these extras, external ACTION_VIEW ones included.
                if (extra_data != null) {
                    intent.putExtra("url", extra_data);
                }

                if (title != null) {
                    intent.putExtra("title", title);
                }

                try {
                    Log.d(LOG_TAG, "Start Activity");
                    context.startActivity(intent);
                } catch (android.content.ActivityNotFoundException ex) {
                    Log.d(LOG_TAG, "ActivityNotFoundException");
                }
            }
        }

        // Covers types that match no branch and branches that built nothing; the OK button just
        // closes the dialog.
        if (intent == null && !type.equals("search")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(R.string.start_update_requited));
            builder.setPositiveButton(context.getResources().getString(R.string.default_ok),
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            builder.show();
        }
    }
}
