/*
 * Turns a Retrofit Response into its body text through StringConverter.readBody, logging each
 * step. It returns null when the response or its body is null, and also when readBody hits an
 * IOException, since readBody returns null then.
 */
package com.beldario.cityguides1055.network;

import android.util.Log;

import java.io.IOException;

import retrofit.client.Response;
import retrofit.mime.TypedInput;

public class ResponseHelper {

    public String responseToString(Response response) throws IOException {
        String body = null;

        if (response != null) {
            Log.d("Network Helper", "response = " + response);
            StringConverter stringConverter = new StringConverter();
            Log.d("Network Helper", "stringConverter = " + stringConverter);

            TypedInput typedInput = response.getBody();
            Log.d("Network Helper", "typedInput = " + typedInput);
            if (typedInput != null) {
                body = stringConverter.readBody(typedInput);
                Log.d("Network Helper", "body = " + body);
            }
        }

        return body;
    }

}
