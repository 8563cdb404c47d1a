/*
 * Asks the timetable API's getimportantmessage endpoint for a message by POSTing language,
 * platform and app version as JSON. It returns the reply body or the parent's error marker string.
 */
package com.galdavia.stfahrplan.webservice;

import java.util.HashMap;
import java.util.Map;

public class ImportantMessageWS extends WTAWebservice{

    public static String get(String lang, int version) {
        Map<String, String> jsonValues = new HashMap<String, String>();
        jsonValues.put("lang", lang);
        jsonValues.put("platform", "Android");
        jsonValues.put("version", String.valueOf(version));

        return post("getimportantmessage", jsonValues);
    }
}
