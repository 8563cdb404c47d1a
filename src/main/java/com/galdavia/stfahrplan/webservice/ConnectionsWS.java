/*
 * Builds a trip-planning query on the shared base URL from two stop IDs, a time, a
 * departure-or-arrival flag, a routing mode and a change limit. It sends the query over an
 * instrumented connection and returns the response body as a JSON string. Timeouts, charset and
 * stream reading come from the SFWebservice parent. Any IOException is printed and null is
 * returned, so callers must check for null.
 */
package com.galdavia.stfahrplan.webservice;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.GregorianCalendar;

public class ConnectionsWS extends SFWebservice {
    public static String get(long startID, long destinationID, boolean departure, long time, int routingType, int maxChanges) {
        // The calendar uses the device default time zone, so the hour and date sent are local
        // wall-clock values for the given epoch milliseconds.
        GregorianCalendar c = new GregorianCalendar();
        c.setTimeInMillis(time);

        // Calendar months are zero-based, hence the +1 added for itdDateMonth.
        String query = BASE_URL + "XML_TRIP_REQUEST2" + "?" + "outputFormat=JSON" +
                "&sessionID=0&language=de" +
                "&odvMacro=true" +
                "&itOptionsActive=1&ptOptionsActive=1&imparedOptionsActive=1" +
                "&convertAddressesITKernel2LocationServer=1&convertCoord2LocationServer=1&convertCrossingsITKernel2LocationServer=1" +
                "&convertPOIsITKernel2LocationServer=1&convertStopsPTKernel2LocationServer=1&execInst=normal&alternative=1&calcNumberOfTrips=6&locationServerActive=1&lsShowTrainsExplicit=1" +
                "&stateless=1&useProxFootSearch=on" +
                "&itdTimeHour=" + c.get(GregorianCalendar.HOUR_OF_DAY) + "&itdTimeMinute=" + c.get(GregorianCalendar.MINUTE) +
                "&itdDateDay=" + c.get(GregorianCalendar.DAY_OF_MONTH) + "&itdDateMonth=" + (c.get(GregorianCalendar.MONTH) + 1) + "&itdDateYear=" + c.get(GregorianCalendar.YEAR);

        // The flag decides whether the server treats the given time as the departure time or the
        // arrival time.
        if (departure) {
            query += "&itdTripDateTimeDepArr=dep";
        } else {
            query += "&itdTripDateTimeDepArr=arr";
        }

        // %5B and %5D are the URL-encoded square brackets of the coordinate format.
        query += "&coordOutputFormat=WGS84%5BDD.DDDDD%5D";
        query += "&coordListOutputFormat=string";
        query += "&maxChanges=" + maxChanges;

        // 0 asks for the fastest trip and 1 for the fewest changes; every other value falls back
        // to least walking.
        switch (routingType) {
            case 0:
                query += "&routeType=LEASTTIME";
                break;
            case 1:
                query += "&routeType=LEASTINTERCHANGE";
                break;
            default:
                query += "&routeType=LEASTWALKING";
                break;
        }

        // The stop IDs are sent as origin and destination names of type stop.
        query += "&trITMOT=100&trITMOTvalue100=5" +
                    "&type_origin=stop&name_origin=" + String.valueOf(startID) +
                    "&type_destination=stop&name_destination=" + String.valueOf(destinationID);
        try {
            URL url = new URL(query);
            URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setRequestProperty("Accept-Charset", charset);
            connection.setConnectTimeout(TIMEOUT_CONNECT);
            connection.setReadTimeout(TIMEOUT_READ);

            // Opening the input stream sends the request; an HTTP error status surfaces here as an
            // IOException.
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
