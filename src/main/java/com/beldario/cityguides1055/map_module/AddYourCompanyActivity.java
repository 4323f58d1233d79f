/*
 * Collects a company name and e-mail address and submits them to a contact web service. The form
 * is inflated into the inherited mDrawer container, and the send button is tinted with the theme
 * colour. On a press the input is checked first for empty fields and then for an '@' in the
 * e-mail, each failure showing its own dialog. Valid input is logged to analytics and posted as a
 * form on a background AsyncTask along with the app id and the device language. The task's result
 * picks the success dialog, whose OK closes the activity, or the network-error dialog.
 */
package com.beldario.cityguides1055.map_module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.helper.Settings;
import com.beldario.cityguides1055.helper.SubActivity;
import com.beldario.cityguides1055.theme.ThemeColorHelper;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Locale;

public class AddYourCompanyActivity extends SubActivity {
    final String LOG_TAG = "AddYourCompanyActivity";
    /**
     * Assigned in onCreate; the validation helpers and sendRequest read them, so they must only
     * run after onCreate.
     */
    EditText emailEditText, nameEditText;

    /**
     * The only check is that an '@' appears somewhere, so "a@b" passes and "ab" fails.
     */
    final boolean isEmailValid(){
        return emailEditText.getText().toString().contains("@");
    }

    final boolean isFieldsEmpty(){
        // True when either field is exactly empty; whitespace counts as content, so a name of " "
        // passes.
        return (emailEditText.getText().toString().equals("")  || nameEditText.getText().toString().equals(""));
    }

    // Posts the company name and e-mail to the contact service in the background
    final void sendRequest() {
        // All values are read here on the UI thread so the background task never touches the
        // views.
        final String appId = new Settings().getAppId(this);
        final String name = nameEditText.getText().toString();
        final String email = emailEditText.getText().toString();
        // Yields true only when a response arrives and OkHttp reports it successful, meaning a
        // status code from 200 to 299.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                OkHttpClient client = new OkHttpClient();
                Response resp;
                RequestBody requestBody = new FormEncodingBuilder()
                        .add("name", name)
                        .add("email", email)
                        .add("app_id", appId)
                        .add("lang", Locale.getDefault().getLanguage())
                        .build();
                Request request = new Request.Builder()
                        .url("http://contact.example/contactUs/api/contactSender")
                        .post(requestBody)
                        .build();
                try {
                    // execute() blocks until the server answers, which is allowed because
                    // doInBackground runs off the main thread.
                    resp = client.newCall(request).execute();
                    Log.d(LOG_TAG, "response.message() = " + resp.message());
                    Log.d(LOG_TAG, "response.body() = " + resp.body());
                    // Closing the body releases the underlying connection after the response has
                    // been logged.
                    resp.body().close();
                } catch (IOException e) {
                    // Any I/O failure, such as no connectivity or a timeout, maps to false and
                    // leads to the network-error dialog.
                    return false;
                }
                return resp.isSuccessful();
            }

            @Override
            protected void onPostExecute(Boolean sent) {
                // onPostExecute runs on the UI thread, so showing a dialog here is permitted.
                if (sent) showSuccessDialog();
                else showNetworkError();
            }
        }.execute();
    }

    final void showFieldsEmptyDialog(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(getString(R.string.all_fields_required));
        // The listener is empty; AlertDialog dismisses itself when a button is pressed, leaving
        // the form open for correction.
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    /**
     * Unlike the other dialogs, this message is a literal rather than a string resource.
     */
    final void showInvalidEmailDialog(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage("Invalid email");
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    final void showNetworkError() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(getString(R.string.network_error));
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    final void showSuccessDialog(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // The OK listener finishes the activity, so after a successful submission the user leaves
        // this screen.
        alertDialog.setMessage(getString(R.string.you_are_registered_check_your_email));
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                AddYourCompanyActivity.this.finish();
            }
        });
        alertDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent, then inserted at index 0 so it precedes any children mDrawer
        // already holds.
        View contacts = inflater.inflate(R.layout.addyourcompany, null, false);

        mDrawer.addView(contacts, 0);
        // easyTracker is inherited from SubActivity and is used here without being assigned in
        // this class.
        easyTracker.send(MapBuilder
                .createEvent("add your company", "loads counter", "loads",
                        null).build());

        ThemeColorHelper helper = new ThemeColorHelper(this);

        emailEditText = (EditText) findViewById(R.id.addyourcompany_edittext);
        nameEditText = (EditText) findViewById(R.id.addyourcompany_name_et);
        Button send = (Button) findViewById(R.id.addyourcompany_send);
        send.setBackgroundColor(helper.getColor());
        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Emptiness is tested first, so an empty e-mail field produces the required-fields
                // message rather than the invalid-email one.
                if(isFieldsEmpty()) showFieldsEmptyDialog();
                else if(!isEmailValid()) showInvalidEmailDialog();
                else {
                    easyTracker.send(MapBuilder
                            .createEvent("add your company", "send press", emailEditText
                                    .getText().toString(), null).build());
                    sendRequest();
                }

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
