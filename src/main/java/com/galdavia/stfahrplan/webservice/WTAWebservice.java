/*
 * Base for JSON POST calls to a second API. getConnection builds an instrumented POST connection
 * to BASE_URL plus the endpoint and '.php'. post serialises a string map as one JSON object,
 * writes it and reads the reply. post never throws: errors come back as small marker strings that
 * the caller must recognise in place of JSON data.
 */
package com.galdavia.stfahrplan.webservice;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class WTAWebservice {
    /**
     * Public and non-final, so other code can point every endpoint at a different host.
     */
    public static String BASE_URL = "https://timetable-api.example/api/";
    private static int TIMEOUT_READ = 30 * 1000;
    private static int TIMEOUT_CONNECT = 30 * 1000;

    /**
     * Returns an unconnected POST connection. The caller writes the body and reads the response.
     * An https BASE_URL takes the first branch.
     */
    static HttpURLConnection getConnection(String endpoint) throws IOException {
        HttpURLConnection conn;
        URL url = new URL(BASE_URL + endpoint + ".php");
        if (url.getProtocol().equalsIgnoreCase("https")) {
            // Both branches wrap the same instrumented connection; the https branch only casts it
            // to the HTTPS subtype.
            conn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        } else {
            conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        }
        conn.setReadTimeout(TIMEOUT_READ);
        conn.setConnectTimeout(TIMEOUT_CONNECT);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);

        return conn;
    }

    /**
     * Posts the values as one JSON object and returns the body on HTTP 200. Connection refused,
     * unknown host, timeout or a non-200 status give "{response:-2}". Any other exception gives
     * "{response:-1}".
     */
    static String post(String endpoint, Map<String, String> jsonValues) {
        String response = "{response:-2}";

        try {
            HttpURLConnection httpCon = getConnection(endpoint);
            OutputStream os = httpCon.getOutputStream();

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
            writer.write(new JSONObject(jsonValues).toString());

            writer.flush();
            writer.close();
            os.close();

            // The status is read only after the body has been fully written and closed, and
            // reading it completes the request.
            if (httpCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));

                String responseline;
                String body = "";
                // Lines are joined with no separator, so line breaks in the reply are lost.
                while ((responseline = in.readLine()) != null) {
                    body += responseline;
                }
                return body;
            }
        } catch (ConnectException | UnknownHostException | SocketTimeoutException e) {
        } catch (Exception e) {
            // Only exceptions outside the three network types reach here, such as a malformed URL
            // or a failure while writing the body.
            response = "{response:-1}";
        }

        return response;
    }
}
