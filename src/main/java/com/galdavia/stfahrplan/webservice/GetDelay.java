/*
 * Looks up a train's delay by its number through two requests to a public rail information
 * service. The first reply holds an identifier that is reshaped into the path of the second
 * request. The second reply's JSON status is reduced to one integer: a non-negative delay, -1, -2
 * or -3 for the states noted below, or -4 when a request fails or the reply cannot be read as
 * expected.
 */
package com.galdavia.stfahrplan.webservice;

import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDelay extends SFWebservice{
    public static int call(String trainNumber) throws IOException {
        String trainID = "";
        try {
            // The train number is appended to the path as given.
            URL url = new URL("http://www.viaggiatreno.it/infomobilita/resteasy/viaggiatreno/cercaNumeroTrenoTrenoAutocomplete/" + trainNumber);
            URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setRequestProperty("Accept-Charset", charset);
            connection.setConnectTimeout(TIMEOUT_CONNECT);
            connection.setReadTimeout(TIMEOUT_READ);

            InputStream response = connection.getInputStream();

            String jsonString = convertStreamToString(response);

            // If '-S' is absent, indexOf gives -1 and the whole response is kept; an empty
            // response leaves the ID empty.
            if (!TextUtils.isEmpty(jsonString)) {
                // Get the substring of the response including the train ID.
                trainID = jsonString.substring(jsonString.indexOf("-S")+1);
            }

            response.close();

        } catch (IOException e) {
            e.printStackTrace();
            // A failed first request returns -4 before the second request is attempted.
            return -4;
        }

        // Replace the separator dash with a forward slash and add the train number.
        trainID = trainID.replace("-", "/" + trainNumber + "/");

        // At this point each dash in the ID has been replaced by the train number between slashes,
        // so 'S1-2' with train number 9 becomes 'S1/9/2'.
        try {
            URL url = new URL("http://www.viaggiatreno.it/infomobilita/resteasy/viaggiatreno/andamentoTreno/" + trainID);
            URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setRequestProperty("Accept-Charset", charset);
            connection.setConnectTimeout(TIMEOUT_CONNECT);
            connection.setReadTimeout(TIMEOUT_READ);

            InputStream response = connection.getInputStream();
            String jsonString = convertStreamToString(response);

            try {
                JSONObject obj = new JSONObject(jsonString);

                // All stops removed
                if (obj.getJSONArray("fermate").length() == 0 && !obj.isNull("fermateSoppresse")) {
                    // -3 needs an empty stop list, a non-null suppressed-stops field and
                    // provvedimento equal to 1; otherwise the checks go on.
                    if (obj.getInt("provvedimento") == 1) {
                        return -3;
                    }
                }

                // Train has not departed yet or has already arrived
                if (obj.has("fermate") && obj.getJSONArray("fermate").length() > 0) {
                    JSONArray stations = obj.getJSONArray("fermate");
                    // Stops are scanned in order, and the first match wins: a stop of type P with
                    // no actual time gives -1, and a stop of type A with one gives -2.
                    for (int i = 0; i < stations.length(); i++) {
                        JSONObject station = (JSONObject) stations.get(i);

                        if (station.getString("tipoFermata").equals("P") && station.isNull("effettiva")) {
                            return -1;
                        }
                        if (station.getString("tipoFermata").equals("A") && !station.isNull("effettiva")) {
                            return -2;
                        }
                    }
                }

                // Return delay
                int delay = 0;
                if (obj.has("ritardo")) {
                    delay = obj.getInt("ritardo");
                }
                // A negative value is clamped to 0, so negative results always mean status codes.
                if (delay < 0) {
                    delay = 0;
                }

                response.close();
                return delay;

            } catch (IOException | JSONException e) {
                // A missing fermate array or any other JSON error lands here and falls through to
                // the final -4.
                e.printStackTrace();
            }
            response.close();
        } catch (IOException e) {
            e.printStackTrace();
            return -4;
        }

        // Should only occur if JSONException or IOException
        return -4;
    }
}
