package com.galdavia.stfahrplan.webservice;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class WTAWebservice {
    private static int TIMEOUT_READ = 30 * 1000;
    private static int TIMEOUT_CONNECT = 30 * 1000;

    /**
     * Returns an unconnected POST connection. The caller writes the body and reads the response.
     * With this https URL the first branch is always taken.
     */
    static HttpURLConnection getConnection(String endpoint) throws IOException {
        HttpURLConnection conn;
        URL url = new URL("https://timetable-api.example/api/" + endpoint + ".php");
        if (url.getProtocol().equalsIgnoreCase("https")) {
            conn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        } else {
            conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        }
        conn.setReadTimeout(TIMEOUT_READ);
        conn.setConnectTimeout(TIMEOUT_CONNECT);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        // Required before getOutputStream can be used for the POST body.
        conn.setDoOutput(true);

        return conn;
    }
}
