/*
 * Sends a minimal trip request for one trip, with only JSON output set, and returns the raw
 * response, or null after an IOException.
 */
package com.galdavia.stfahrplan.webservice;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ValidityWS extends SFWebservice {
    public static String get() {
        // The query carries no stops and no time, only the output format and the trip count.
        String query = BASE_URL + "XML_TRIP_REQUEST2" + "?" + "outputFormat=JSON&calcNumberOfTrips=1";

        try {
            URL url = new URL(query);
            URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setRequestProperty("Accept-Charset", charset);
            connection.setConnectTimeout(TIMEOUT_CONNECT);
            connection.setReadTimeout(TIMEOUT_READ);

            InputStream response = connection.getInputStream();

            String jsonString = convertStreamToString(response);

            response.close();

            return jsonString;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
