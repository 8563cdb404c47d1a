/*
 * Shared settings and stream reading for the trip-planning web service classes: the base URL, the
 * Accept-Charset value, 30-second connect and read timeouts, and a helper that turns a response
 * stream into text.
 */
package com.galdavia.stfahrplan.webservice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SFWebservice {
    public static String BASE_URL = "https://efa.sta.bz.it/app/";
    static String charset = "UTF-8";

    static int TIMEOUT_CONNECT = 30 * 1000;
    static int TIMEOUT_READ = 30 * 1000;

    /**
     * Reads line by line, rejoins the lines with newlines and trims the result. A read error is
     * printed, and whatever was read so far is returned. The reader decodes with the platform
     * default charset, not with the charset field.
     */
    static String convertStreamToString(InputStream is) {
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader reader = new BufferedReader(isr, 8192);
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                isr.close();
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString().trim();
    }
}
