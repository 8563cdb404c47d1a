/*
 * The transport operator of one leg, taken from the "diva" object of a Track's mode.
 * deserializeFromObj reads the operator name and numeric code and then replaces the name for a set
 * of known codes. Track may override ID and Name afterwards for certain products.
 */
package com.galdavia.stfahrplan.entities;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Operator extends BusinessObjectJSON<Operator> {
    public int ID;
    public String Name;
    public String Service;

    public Operator() {
    }

    public Operator(JSONObject obj) throws JSONException {
        super(obj);
    }

    @Override
    public Operator create() {
        return new Operator();
    }

    @Override
    public Operator create(JSONObject obj) throws JSONException {
        return new Operator(obj);
    }

    @Override
    Operator deserializeFromObj(JSONObject obj) throws JSONException {
        this.Name = obj.getString("operator");

        // When the operator name is empty, opCode is never read: the ID becomes 9999 and the name
        // "Fußweg". Otherwise opCode must be a numeric string, or Integer.valueOf throws
        // NumberFormatException.
        if (TextUtils.isEmpty(this.Name)) {
            this.ID = 9999;
            this.Name = "Fußweg";
        } else this.ID = Integer.valueOf(obj.getString("opCode"));

        // known operator codes get fixed display names
        switch (this.ID) {
            case 99:
                this.Name = "Trenitalia";
                break;
            case 4:
                this.Name = "SASA";
                break;
            // Three source codes share one display name but keep their own IDs.
            case 25:
            case 54:
            case 50:
                this.Name = "SAD";
                break;
            // This is the only case that also rewrites the ID, so after parsing no Operator
            // carries ID 41; code that checks the ID must look for 9801.
            case 41:
                this.Name = "Rittner Bahn";
                this.ID = 9801;
                break;
        }
        this.Service = null;
        return this;
    }

    /**
     * One Operator per element, in array order; an empty array gives an empty list.
     */
    public static ArrayList<Operator> deserializeArray(JSONArray arr) throws JSONException {
        ArrayList<Operator> result = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            result.add(new Operator(obj));
        }
        return result;
    }

    @Override
    JSONObject serializeToObj() throws JSONException {
        return null;
    }

}
