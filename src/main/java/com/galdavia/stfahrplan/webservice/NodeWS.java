package com.galdavia.stfahrplan.webservice;

import java.util.HashMap;
import java.util.Map;

public class NodeWS extends WTAWebservice {

    /**
     * Returns the stations changed after lastChange (epoch milliseconds) as {"nodes":[...]},
     * ordered by their change time "lcs". Failures give the fallbacks of WTAWebservice.post.
     */
    public static String get(long lastChange) {
        Map<String, String> jsonValues = new HashMap<String, String>();
        jsonValues.put("lastchange", String.valueOf(lastChange));

        return post("getnodes", jsonValues);
    }
}
