/*
 * A stop or place, filled from one of two JSON shapes. deserializeFromObj reads a compact record
 * with short keys, bilingual names and zones, coordinates and 0/1 type flags. The (JSONArray, int)
 * constructor reads one trip point and sets only ID, Name and Zone; Track uses it for leg
 * endpoints. Each path leaves the fields of the other unset.
 */
package com.galdavia.stfahrplan.entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Node extends BusinessObjectJSON<Node> {
    public long ID;
    public String Name;
    public String FavouriteDescription;
    public String Zone;
    public String Name_it;
    public String Name_de;
    public String Zone_it;
    public String Zone_de;
    public int Usage;
    public double Longitude;
    public double Latitude;
    public boolean Active;
    public boolean isFavourite;
    public int Distance;
    public String Country;
    public boolean isTypeTrain;
    public boolean isTypeBus;
    public boolean isTypeSASA;
    public boolean isTypeRittner;
    public boolean isTypeNight;
    public boolean isTypeCableway;

    public Node() {
    }

    @Override
    public Node create() {
        return new Node();
    }

    public Node(JSONObject obj) throws JSONException {
        super(obj);
    }

    /**
     * The id sits inside the nested "ref" object as a string and is parsed to long, so a
     * non-numeric id throws NumberFormatException.
     */
    public Node(JSONArray item, int i) throws JSONException {
        JSONObject obj = item.getJSONObject(i);
        JSONObject refObj = obj.getJSONObject("ref");
        this.ID = Long.parseLong(refObj.getString("id"));
        this.Name = obj.getString("name");
        this.Zone = obj.getString("place");
    }

    @Override
    Node deserializeFromObj(JSONObject obj) throws JSONException {
        // Every key here is required, and getString, getLong, getInt and getDouble throw
        // JSONException when one is missing. Name, Zone and FavouriteDescription are not set on
        // this path.
        this.ID = obj.getLong("id");
        this.Name_it = obj.getString("nit");
        this.Name_de = obj.getString("nde");
        this.Zone_it = obj.getString("zit");
        this.Zone_de = obj.getString("zde");
        this.Longitude = obj.getDouble("lo");
        this.Latitude = obj.getDouble("la");
        // The flag is true only when the value is exactly 1; 0 or any other integer gives false.
        this.Active = (obj.getInt("a") == 1);
        this.Country = obj.getString("c");
        this.isTypeTrain = (obj.getInt("tt") == 1);
        this.isTypeBus = (obj.getInt("tb") == 1);
        this.isTypeSASA = (obj.getInt("ts") == 1);
        this.isTypeRittner = (obj.getInt("tr") == 1);
        this.isTypeNight = (obj.getInt("tn") == 1);
        this.isTypeCableway = (obj.getInt("tc") == 1);
        this.Usage = obj.getInt("u");
        // Callers of the JSONObject constructor use the object whose fields were just set; this
        // returned value plays no part there.
        return null;
    }

    /**
     * One Node per element through the compact-key path, in array order; an empty array gives an
     * empty list.
     */
    public static ArrayList<Node> deserializeArray(JSONArray arr) throws JSONException {
        ArrayList<Node> result = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            result.add(new Node(obj));
        }
        return result;
    }

    @Override
    public Node create(JSONObject obj) throws JSONException {
        return null;
    }

    @Override
    JSONObject serializeToObj() throws JSONException {
        return null;
    }
}
