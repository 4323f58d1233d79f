/*
 * Lists map settings rows titled from the given string array, but fully binds only the first row,
 * which is the map type choice. That row's subtitle shows the user's saved raster or vector
 * choice, or a server-supplied default when the user has saved none. Tapping the row opens a
 * single-choice dialog that writes the user preference through MyPreferencesManager. Confirming
 * the dialog calls notifyDataSetChanged, so getView reads the preferences again and refreshes the
 * subtitle.
 */
package com.beldario.cityguides1055.map_module;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.helper.MyPreferencesManager;

public class MapSettingsAdapter extends BaseAdapter {

    Context context;
    String[] settingsList;
    MyPreferencesManager myPreferencesManager;


    public MapSettingsAdapter(Context context, String[] settingsList) {
        this.context = context;
        this.settingsList = settingsList;
        // One preferences manager per adapter is shared by row binding and the dialog callbacks.
        myPreferencesManager = new MyPreferencesManager(this.context);
    }

    @Override
    public int getCount() {
        return settingsList.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.map_settings_item, null);
        }

        TextView title = (TextView) convertView.findViewById(R.id.map_settings_item_title);
        TextView subTitle = (TextView) convertView.findViewById(R.id.map_settings_item_subtitle);

        if (position == 0) {

            final int userMapType = myPreferencesManager.loadIntPreferences("map_setting_type_user"); // 1 - raster; 2 - vector

            // User value 1 means raster and 2 means vector. Any other value, such as 0 when
            // nothing is saved, falls through to the server setting, where 0 means raster and
            // anything else means vector.
            if (userMapType == 1)
                subTitle.setText(context.getString(R.string.map_settings_type_raster));
            else if (userMapType == 2)
                subTitle.setText(context.getString(R.string.map_settings_type_vector));
            else {
                final int serverMapType = myPreferencesManager.loadIntPreferences("map_setting_type_server"); // 0 - raster; 1 - vector
                if (serverMapType == 0) {
                    subTitle.setText(context.getString(R.string.map_settings_type_raster));
                } else {
                    subTitle.setText(context.getString(R.string.map_settings_type_vector));
                }
            }
            title.setText(settingsList[position]);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    dialog.setTitle(settingsList[0]);
                    // The checked index is the user value minus one: 1 checks raster at index 0
                    // and 2 checks vector at index 1. An unset 0 gives -1, which leaves no item
                    // checked.
                    dialog
                            .setSingleChoiceItems(new String[]{context.getString(R.string.map_settings_type_raster), context.getString(R.string.map_settings_type_vector)}, userMapType - 1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogint, int i) {
                                    Log.d("", "i= " + i);
                                    // Each tap saves at once, mapping index 0 to 1 and index 1 to
                                    // 2, so the choice is kept even if the dialog closes without
                                    // OK.
                                    if (i == 0) {
                                        myPreferencesManager.saveIntPreferences("map_setting_type_user", 1);
                                    } else if (i == 1) {
                                        myPreferencesManager.saveIntPreferences("map_setting_type_user", 2);
                                    }
                                }
                            })
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogint, int i) {
                                    // Rebinding reads the saved value again, so the subtitle and
                                    // the checked item of the next dialog both follow the new
                                    // choice.
                                    notifyDataSetChanged();
                                }
                            });

                    dialog.show();
                }
            });
        }

        return convertView;
    }
}
