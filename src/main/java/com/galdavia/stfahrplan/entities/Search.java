/*
 * Holds one journey query with its results: the two endpoint nodes, the requested time, whether
 * that time is a departure, a fare name, the Journeys found and when it was saved. Parsing from
 * JSON sets no fields, so the JSONObject constructor yields an object with default values.
 */
package com.galdavia.stfahrplan.entities;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Search extends BusinessObjectJSON<Search> {
    public String GUID;
    public Date SearchDateTime;
    public boolean IsSearchByDeparture;
    public Node DestinationNode;
    public Node StartNode;
    public String Fare;
    public ArrayList<Journey> Journeys;
    public Date SaveDate;

    @Override
    JSONObject serializeToObj() throws JSONException {
        return null;
    }

    public Search() {
    }

    public Search(JSONObject obj) throws JSONException {
        super(obj);
    }

    @Override
    public Search create() {
        return new Search();
    }

    @Override
    public Search create(JSONObject obj) throws JSONException {
        return new Search(obj);
    }

    @Override
    Search deserializeFromObj(JSONObject obj) throws JSONException {
        return null;
    }

    /**
     * Unlike the other entities, this takes a JSONObject instead of a JSONArray and builds no
     * list.
     */
    public static ArrayList<Search> deserializeArray(JSONObject arr) throws JSONException {
        return null;
    }

}
