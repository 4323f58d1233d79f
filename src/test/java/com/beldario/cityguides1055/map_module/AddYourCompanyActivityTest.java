/*
 * Opens the add-company form from the categories list and submits it three times: with an empty
 * email, with an email lacking an at sign, and with a valid one. Each send fills both fields,
 * presses send and returns the message of the latest alert. serverHas reads what the stub server
 * wrote to companies.json under the stub.data directory, so only the valid submission may add the
 * name there.
 */
package com.beldario.cityguides1055.map_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.beldario.cityguides1055.MainActivity;
import com.beldario.cityguides1055.Phone;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.helper.IntentChooser;
import com.beldario.cityguides1055.helper.IntentChooserTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/** Job 15: the add-company form from the categories list reaches the server; bad input is refused. */
@RunWith(RobolectricTestRunner.class)
public class AddYourCompanyActivityTest {

    final Phone phone = new Phone();
    /**
     * The path comes from the stub.data system property; the file may not exist before the first
     * accepted submission.
     */
    final File received = new File(System.getProperty("stub.data"), "companies.json");

    String send(AddYourCompanyActivity form, String name, String email) {
        ((EditText) form.findViewById(R.id.addyourcompany_name_et)).setText(name);
        ((EditText) form.findViewById(R.id.addyourcompany_edittext)).setText(email);
        form.findViewById(R.id.addyourcompany_send).performClick();
        phone.run();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    String serverHas() throws Exception {
        // A missing file reads as empty text, so contains returns false instead of throwing.
        return received.isFile() ? new String(Files.readAllBytes(received.toPath()), "UTF-8") : "";
    }

    @Test
    public void theFormReachesTheServerAndEmptyFieldsOrABadEmailAreRefused() throws Exception {
        MainActivity main = IntentChooserTest.mainScreen(phone);
        new IntentChooser(main, "categories_list", null, null);
        phone.run();
        shadowOf(phone.top()).clickMenuItem(R.id.categories_add);
        phone.run();
        AddYourCompanyActivity form = (AddYourCompanyActivity) phone.top();
        // nanoTime makes the name unique per run, so text left in companies.json by earlier runs
        // cannot satisfy the check.
        String name = "Harbour Cafe " + System.nanoTime();

        assertEquals(form.getString(R.string.all_fields_required), send(form, name, ""));
        assertEquals("Invalid email", send(form, name, "owner.example"));
        assertFalse(serverHas().contains(name));

        assertEquals(form.getString(R.string.you_are_registered_check_your_email), send(form, name, "owner@cafe.example"));
        assertTrue(serverHas().contains(name));
        // Confirming the success alert is expected to close the form.
        phone.pressOk();
        assertTrue(form.isFinishing());
    }
}
