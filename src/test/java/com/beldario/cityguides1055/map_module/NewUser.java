package com.beldario.cityguides1055.map_module;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.beldario.cityguides1055.MainActivity;
import com.beldario.cityguides1055.Phone;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.start.MainStart;

import org.robolectric.shadows.ShadowDialog;

/**
 * A new user of the guide, for the tests of search, directions and route days: the app started
 * from the launcher as far as its main screen, with the bundled database (the start's download
 * offer skipped) and the offline map archive the start unpacks.
 */
public class NewUser {

    public final Phone phone = new Phone();

    public NewUser() {
        phone.launch(MainStart.class);
        press(AlertDialog.BUTTON_NEGATIVE);
        home(); // the first-run question over the main screen is left for later
    }

    /** Back until the main screen shows. */
    public void home() {
        for (int i = 0; i < 5 && !(phone.top() instanceof MainActivity); i++) {
            back();
        }
    }

    /** Taps the main menu button with this title. */
    public Activity open(String title) {
        click((AdapterView<?>) phone.top().findViewById(R.id.main_activity_grid), title);
        return phone.top();
    }

    public Activity back() {
        return phone.back();
    }

    public void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        phone.run();
    }

    /** Picks an entry of the choice dialog on top. */
    public Activity choose(int item) {
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
        phone.run();
        return phone.top();
    }

    /** Taps the row of a list that shows this text (the row's own click, else the list's). */
    public void click(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, (ViewGroup) list);
            if (texts(row).contains(text)) {
                View clickable = row.findViewById(R.id.search_by_address_adapter_layout);
                if (clickable == null && !row.hasOnClickListeners()) {
                    list.performItemClick(row, i, i);
                } else {
                    (clickable != null ? clickable : row).performClick();
                }
                phone.run();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** The texts a view shows, rows of lists included, joined by " | ". */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        } else if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append(((TextView) view).length() > 0 ? " | " : "");
        } else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                out.append(texts(list.getAdapter().getView(i, null, (ViewGroup) list))).append("\n");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
