/*
 * Fetches additional-information messages as JSON from the shared base URL. Repeated
 * AIXMLReduction parameters ask the server to strip several parts of each record. The body is
 * returned as text, or null when the connection or the read throws an IOException.
 */
package com.galdavia.stfahrplan.webservice;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class NotesWS extends SFWebservice {
    public static String get() {
        String query = BASE_URL + "XML_ADDINFO_REQUEST" + "?";
        query += "AIXMLReduction=removeGenericParams&AIXMLReduction=removePublication&AIXMLReduction=removeSourceSystem&AIXMLReduction=removeITIncident&outputFormat=JSON";

        try {
            URL url = new URL(query);
            URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setRequestProperty("Accept-Charset", charset);
            connection.setConnectTimeout(TIMEOUT_CONNECT);
            connection.setReadTimeout(TIMEOUT_READ);

            // The parent's 30-second connect and read timeouts apply; exceeding either raises an
            // IOException that the catch below handles.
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
