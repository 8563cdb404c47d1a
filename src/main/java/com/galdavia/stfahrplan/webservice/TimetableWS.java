package com.galdavia.stfahrplan.webservice;

import java.util.HashMap;
import java.util.Map;

public class TimetableWS extends WTAWebservice {

    /**
     * Returns the timetable areas with their PDF timetables in the given language as
     * {"areas":[...]}. Failures give the fallbacks of WTAWebservice.post.
     */
    public static String get(String language) {
        Map<String, String> jsonValues = new HashMap<String, String>();
        jsonValues.put("lang", language);

        return post("gettimetables", jsonValues);
    }
}
