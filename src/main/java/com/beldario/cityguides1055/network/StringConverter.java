/*
 * Retrofit converter that reads response bodies as plain text. fromBody and readBody both go
 * through readStream; fromBody wraps a read failure in ConversionException, while readBody returns
 * null. toBody returns null for every object.
 */
package com.beldario.cityguides1055.network;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public class StringConverter implements Converter {

    /**
     * Reads with the platform default charset and appends the line separator after every line,
     * including the last, so a body "a\r\nb" comes back as "a", separator, "b", separator.
     */
    public static String readStream(InputStream is) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        String separator = System.getProperty("line.separator");
        try {
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append(separator);
            }
        } finally {
            // Closing the reader also closes the stream, so closing both is harmless; both run
            // when a read throws too.
            is.close();
            br.close();
        }
        return sb.toString();
    }

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {

        String text = null;
        try {
            text = readStream(body.in());
        } catch (IOException ex) {
            throw new ConversionException(ex);
        }
        return text;
    }

    public String readBody(TypedInput body) {

        String responseString = null;
        try {
            Log.d("StringConverter", "Point 10");
            responseString = readStream(body.in());
        } catch (IOException ioe) {
        }
        return responseString;
    }

    @Override
    public TypedOutput toBody(Object object) {
        return null;
    }
}
