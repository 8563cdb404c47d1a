/*
 * One fare offer attached to a journey result. Journey turns the "fares" array of its itdFare
 * object into a list of these through deserializeArray, then picks its price by matching Name,
 * FromPR and ToPR.
 */
package com.galdavia.stfahrplan.entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fare extends BusinessObjectJSON<Fare> {
    public int ID;
    public String Name;
    public int Distance;
    public int ToPR;
    public int FromPR;
    public float Price;

    @Override
    JSONObject serializeToObj() throws JSONException {
        return null;
    }

    public Fare() {
    }

    public Fare(JSONObject obj) throws JSONException {
        super(obj);
    }

    @Override
    public Fare create() {
        return new Fare();
    }

    @Override
    public Fare create(JSONObject obj) throws JSONException {
        return new Fare(obj);
    }

    @Override
    Fare deserializeFromObj(JSONObject obj) throws JSONException {
        this.Name = obj.getString("name");
        // priceBrutto, fromPR and toPR arrive as JSON strings and are parsed here, so a
        // non-numeric value throws NumberFormatException. ID is never read and keeps its default
        // of 0.
        this.Price = Float.parseFloat(obj.getString("priceBrutto"));
        this.Distance = 0;
        this.FromPR = Integer.parseInt(obj.getString("fromPR"));
        this.ToPR = Integer.parseInt(obj.getString("toPR"));
        return this;
    }

    /**
     * Builds one Fare per array element, in array order; an empty array gives an empty list, and
     * any element that is not an object throws JSONException.
     */
    public static ArrayList<Fare> deserializeArray(JSONArray arr) throws JSONException {
        ArrayList<Fare> result = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            result.add(new Fare(obj));
        }
        return result;
    }
}
