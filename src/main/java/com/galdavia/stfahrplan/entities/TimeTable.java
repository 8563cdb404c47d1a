/*
 * A timetable document entry with a code, a title, a validity range kept as raw strings and a URL.
 * Zone parses its "t" array into these through deserializeArray.
 */
package com.galdavia.stfahrplan.entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeTable extends BusinessObjectJSON<TimeTable>{
    public int ID;
    public String Code;
    public String Title;
    public String ValidFrom;
    public String ValidTo;
    public String URL;
    public String Comment;

    @Override
    JSONObject serializeToObj() throws JSONException {
        return null;
    }

    public TimeTable(){}

    @Override
    public TimeTable create() {
        return new TimeTable();
    }

    @Override
    public TimeTable create(JSONObject obj) throws JSONException {
        return new TimeTable(obj);
    }

    public TimeTable(JSONObject obj) throws JSONException {
        super(obj);
    }

    @Override
    TimeTable deserializeFromObj(JSONObject obj) throws JSONException {
        // No ID is read from the input; every parsed entry gets 0. Comment is not filled either.
        this.ID = 0;
        this.Code = obj.getString("n");
        this.Title = obj.getString("t");
        this.ValidFrom = obj.getString("df");
        this.ValidTo = obj.getString("dt");
        this.URL = obj.getString("u");
        return this;
    }

    /**
     * One TimeTable per element, in array order; an empty array gives an empty list.
     */
    public static ArrayList<TimeTable> deserializeArray(JSONArray arr) throws JSONException {
        ArrayList<TimeTable> result = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            result.add(new TimeTable(obj));
        }
        return result;
    }
}
