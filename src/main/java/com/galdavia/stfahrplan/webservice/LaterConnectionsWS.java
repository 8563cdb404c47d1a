/*
 * Requests four further trips for an existing trip-planning session by sending the given session
 * ID with command tripNext to the shared base URL. The raw JSON body is returned, or null after an
 * IOException.
 */
package com.galdavia.stfahrplan.webservice;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class LaterConnectionsWS extends SFWebservice {
    public static String get(String currentSessionID) {
        // The session ID is appended to the query as given, and requestID is fixed at 0.
        String query = BASE_URL + "XML_TRIP_REQUEST2" + "?" + "outputFormat=JSON&language=de&sessionID=" + currentSessionID;
        query += "&requestID=0&calcNumberOfTrips=4&command=tripNext";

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
