/*
 * Lets the user edit the name and description of one stored map point, whose key comes from the
 * launching intent's "id" extra. onCreate reads the current values from CompactMarkersDb and fills
 * the two fields. The add button writes the edited text back to the same row and finishes with
 * RESULT_OK, while cancel finishes with RESULT_CANCELED and writes nothing. Analytics events go
 * out when the screen loads and on each button press. In both fields the keyboard's Done action
 * hides the soft keyboard.
 */
package com.beldario.cityguides1055.map_module;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.database.CompactMarkersDb;
import com.beldario.cityguides1055.database.DbManager;
import com.beldario.cityguides1055.helper.SubActivity;

import java.util.HashMap;

public class AddUserPointActivity extends SubActivity{

    /**
     * Created once in onCreate and reused by the click listeners below, so it must be assigned
     * before any button can be pressed.
     */
    EasyTracker easyTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_add_user_point);

        super.loadLeftMenu();

        easyTracker = EasyTracker
                .getInstance(this);

        easyTracker.send(MapBuilder.createEvent("favorites", "edit point",
                "load", null).build());

        // The same key is the selection argument for the initial query and for the later update,
        // so both touch the same row.
        final String markerId = getIntent().getStringExtra("id");

        final EditText nameEditText = (EditText) findViewById(R.id.map_add_user_point_name_edittext);
        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false for any other action lets the framework apply its default
                // handling of that editor action.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard using the window token of whichever view currently has
                    // focus.
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
        final EditText descriptionEditText = (EditText) findViewById(R.id.map_add_user_point_description_edittext);
        descriptionEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
        Button add = (Button) findViewById(R.id.map_add_user_point_add);
        Button cancel = (Button) findViewById(R.id.map_add_user_point_cancel);

        // This instance is only for the initial read; it is closed right after the query, and the
        // save path opens its own.
        CompactMarkersDb markerdb = new CompactMarkersDb(
                AddUserPointActivity.this);

        String[] columns = new String[] { "name", "description" };

        // Load the stored name and description of the point being edited
        SparseArray<HashMap<String, String>> sparseArray = markerdb.query(columns, "id=?",
                new String[] { markerId });
        markerdb.close();
        // With no matching row the fields stay blank and a save still runs the update with
        // whatever text is typed; otherwise the entry stored under key 0 supplies the values.
        if (sparseArray.size() > 0) {
            HashMap<String, String> informationDescription = sparseArray.get(0);
            nameEditText.setText(informationDescription.get("name"));
            descriptionEditText.setText(informationDescription.get("description"));
        }
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                easyTracker.send(MapBuilder
                        .createEvent("contact page",
                                "edit point button", "press", null)
                        .build());

                // A fresh database object is needed here because the one used for loading was
                // already closed.
                DbManager markersDb = new CompactMarkersDb(
                        AddUserPointActivity.this);

                ContentValues values = new ContentValues();
                // Text is stored as typed, with no trimming or emptiness check, so an empty field
                // saves an empty string.
                values.put("name", nameEditText.getText().toString());
                values.put("description", descriptionEditText.getText().toString());

                // Only the name and description columns of the row whose id equals markerId are
                // changed.
                markersDb.update(values, "id=?",
                        new String[] { markerId });
                markersDb.close();
                // The result is set before finish() so the launching activity receives it.
                AddUserPointActivity.this.setResult(RESULT_OK);
                AddUserPointActivity.this.finish();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the edit as abandoned for the caller; the database is not touched on this
                // path.
                AddUserPointActivity.this.setResult(RESULT_CANCELED);
                easyTracker.send(MapBuilder
                        .createEvent("contact page",
                                "cancel point button", "press", null)
                        .build());
                AddUserPointActivity.this.finish();
            }
        });

    }

    /**
     * Implemented as a no-op in this activity.
     */
    @Override
    public void setActionBarTitle() {
    }

}
