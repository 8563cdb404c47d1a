/*
 * A numbered zone with a description and its list of TimeTables. deserializeFromObj reads the zone
 * fields and parses the nested "t" array through TimeTable.deserializeArray, and deserializeArray
 * builds one Zone per element of an outer array.
 */
package com.galdavia.stfahrplan.entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Zone extends BusinessObjectJSON<Zone> {
    public int ID;
    public String Description;
    public ArrayList<TimeTable> TimeTables;

    @Override
    Zone deserializeFromObj(JSONObject obj) throws JSONException {
        // "id", "n" and "t" are all required, and a missing one throws JSONException for the whole
        // zone.
        this.ID = obj.getInt("id");
        this.Description = obj.getString("n");
        this.TimeTables = TimeTable.deserializeArray(obj.getJSONArray("t"));

        return null;
    }

    /**
     * One Zone per element through the JSONObject constructor, in array order; an empty array
     * gives an empty list.
     */
    public static ArrayList<Zone> deserializeArray(JSONArray arr) throws JSONException {
        ArrayList<Zone> result = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            result.add(new Zone(obj));
        }
        return result;
    }

    public Zone() {
    }

    @Override
    public Zone create() {
        return new Zone();
    }

    @Override
    public Zone create(JSONObject obj) throws JSONException {
        return null;
    }

    public Zone(JSONObject obj) throws JSONException {
        super(obj);
    }

    @Override
    JSONObject serializeToObj() throws JSONException {
        return null;
    }
}
