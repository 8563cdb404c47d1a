package com.galdavia.stfahrplan.webservice;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ImportantMessageWS extends WTAWebservice{

    /**
     * Returns the body on HTTP 200. Connection refused, unknown host, timeout or a non-200 status
     * give "{response:-2}". Any other exception gives "{response:-1}".
     */
    public static String get(String lang, int version) {
        String response = "{response:-2}";

        Map<String, String> jsonValues = new HashMap<String, String>();
        jsonValues.put("lang", lang);
        jsonValues.put("platform", "Android");
        jsonValues.put("version", String.valueOf(version));

        try {
            HttpURLConnection httpCon = getConnection("getimportantmessage");
            OutputStream os = httpCon.getOutputStream();

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
            // The body is a JSON object with lang, platform and version, the version as a string.
            writer.write(new JSONObject(jsonValues).toString());

            // The body must be written and closed before getResponseCode, which completes the
            // request.
            writer.flush();
            writer.close();
            os.close();

            if (httpCon.getResponseCode() == 200) {
                BufferedReader in = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));

                String responseline;
                String body = "";
                while ((responseline = in.readLine()) != null) {
                    // Line breaks are dropped when the body is rebuilt.
                    body += responseline;
                }
                return body;
            }
        } catch (ConnectException | UnknownHostException | SocketTimeoutException e) {
        } catch (Exception e) {
            response = "{response:-1}";
        }

        return response;
    }
}
