/*
 * Serves as one button that switches between starting a map download, cancelling it and deleting
 * the downloaded file or directory. setType stores the mode and the label. setupClickListener
 * wires a listener that reads that mode on each click, forwards the action to a SettingsActivity
 * owner or a SuperMapActivity host, and then asks that screen to refresh the button. setType must
 * run before the first click, because the listener calls equals on the mode string. setBackGround
 * only changes the colors.
 */
package com.beldario.cityguides1055.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.StateSet;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.analytics.tracking.android.EasyTracker;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.map_module.SuperMapActivity;
import com.beldario.cityguides1055.preferences.SettingsActivity;

import java.io.File;

public class DownloadButton extends Button {

    /**
     * Mode read by the click listener; only "delete", "startDownload" and "cancel" trigger an
     * action, and it stays null until setType runs.
     */
    String type;
    final String logTag = "DownloadButton";

    public DownloadButton(Context context) {
        super(context);
    }

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DownloadButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * owner is checked for SettingsActivity, while activity is checked for SuperMapActivity and
     * also serves as the dialog context; vector chooses the vector calls over the mbtiles ones, on
     * SettingsActivity only.
     */
    public void setupClickListener(final Activity activity, final Object owner, final File file, EasyTracker easyTracker, final boolean vector) {
        setOnClickListener(new OnClickListener() {

            // Held by the listener and filled on click, so once set they stay set for later clicks
            // of this button.
            SettingsActivity settingsActivity;
            SuperMapActivity superMapActivity;

            @Override
            public void onClick(View v) {

                // A SettingsActivity owner wins; the map host is used only when the owner is
                // something else.
                if (owner instanceof SettingsActivity) {
                    settingsActivity = (SettingsActivity) owner;
                } else if (activity instanceof SuperMapActivity) {
                    superMapActivity = (SuperMapActivity) activity;
                }

                if (type.equals("delete")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    // The bar is the dialog's view but stays hidden until OK is pressed.
                    final ProgressBar bar = new ProgressBar(activity);
                    bar.setVisibility(View.GONE);
                    builder.setMessage(activity.getString(R.string.map_delete_offline_map));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            bar.setVisibility(View.VISIBLE);
                            // The delete runs inside the OK callback, before the host is asked to
                            // refresh the button.
                            deleteRecursively(file);

                            if (settingsActivity != null) {
                                if (vector) {
                                    settingsActivity.updateVectorButton();
                                } else {
                                    settingsActivity.updateMbtilesButton();
                                }
                            } else if (superMapActivity != null) {
                                superMapActivity.checkDownloadButton();
                            }
                        }
                    });
                    builder.setView(bar);
                    // Nothing to do on cancel; the dialog dismisses itself after either button.
                    builder.setNegativeButton(activity.getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    builder.show();
                } else if (type.equals("startDownload")) {
                    if (settingsActivity != null) {
                        if (vector) {
                            settingsActivity.startVectorDownload();
                        } else {
                            settingsActivity.startMbtilesDownload();
                        }
                    } else if (superMapActivity != null) {
                        superMapActivity.startDownload();
                    }
                } else if (type.equals("cancel")) {
                    if (settingsActivity != null) {
                        if (vector) {
                            // The settings screen stops download 0 for the vector file and 1
                            // otherwise; the map host stops its own download.
                            settingsActivity.downloadHelper.stopDownload(0);
                        } else {
                            settingsActivity.downloadHelper.stopDownload(1);
                        }
                    } else if (superMapActivity != null) {
                        superMapActivity.stopDownload();
                    }

                    // After stopping, the button is refreshed by the same host calls as after a
                    // delete.
                    if (settingsActivity != null) {
                        if (vector) {
                            settingsActivity.updateVectorButton();
                        } else {
                            settingsActivity.updateMbtilesButton();
                        }
                    } else if (superMapActivity != null) {
                        superMapActivity.checkDownloadButton();
                    }
                }

            }
        });
    }

    /**
     * Deletes children before their directory, because File.delete fails on a non-empty directory;
     * for dir containing sub/b it removes b, then sub, then dir. Failed deletes are not reported.
     */
    void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursively(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Any mode other than startDownload or cancel gets the delete label, though the listener only
     * acts on the exact string delete. For setType("cancel", 42) the text is the cancel string
     * followed by " (42%)"; percent is ignored for the other modes.
     */
    @SuppressLint("NewApi")
    public void setType(String type, int percent) {
        this.type = type;
        Log.d(logTag, "setType= " + this.type);
        if (this.type.equals("startDownload")) {
            this.setText(getResources().getString(R.string.default_download));
        } else if (this.type.equals("cancel")) {
            this.setText(getResources().getString(R.string.default_cancel) + " (" + percent + "%)");
        } else {
            this.setText(getResources().getString(R.string.default_delete));
        }
    }

    @SuppressLint("NewApi")
    public void setBackGround(int color) {
        ColorDrawable colorDrawable = new ColorDrawable(color);
        ColorDrawable colorDrawablePressed = new ColorDrawable(getResources().getColor(R.color.LightBlue));
        StateListDrawable backPress = new StateListDrawable();
        // A StateListDrawable uses the first state that matches, so the pressed light blue must
        // come before the wildcard that shows the given color.
        backPress.addState(new int[]{android.R.attr.state_pressed}, colorDrawablePressed);
        backPress.addState(StateSet.WILD_CARD, colorDrawable);
        // setBackground exists from API 16; older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.setBackground(backPress);
        } else {
            this.setBackgroundDrawable(backPress);
        }
    }
}
