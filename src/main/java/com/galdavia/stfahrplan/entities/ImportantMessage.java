/*
 * Short message with a title, subtitle, body and image URL. It can be built from a single
 * JSONObject, through the base constructor and deserializeFromObj, or from one element of a
 * JSONArray. deserializeArray walks an array and uses the JSONObject route for each element.
 */
package com.galdavia.stfahrplan.entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportantMessage extends BusinessObjectJSON<ImportantMessage>{

    public String Message;
    public String Title;
    public String ImageUrl;
    public String Subtitle;

    @Override
    JSONObject serializeToObj() throws JSONException {
        return null;
    }

    public ImportantMessage()
    {

    }

    @Override
    public ImportantMessage create() {
        return new ImportantMessage();
    }

    @Override
    public ImportantMessage create(JSONObject obj) throws JSONException {
        return null;
    }

    public ImportantMessage(JSONObject obj) throws JSONException {
        super(obj);
    }

    /**
     * Reads element i of the array directly and sets the same four keys as deserializeFromObj,
     * without going through the base class. A missing key makes getString throw JSONException.
     */
    public ImportantMessage(JSONArray item, int i) throws JSONException {
        JSONObject obj = item.getJSONObject(i);
        this.Title = obj.getString("title");
        this.Subtitle = obj.getString("subtitle");
        this.Message = obj.getString("message");
        this.ImageUrl = obj.getString("imageurl");
    }

    @Override
    ImportantMessage deserializeFromObj(JSONObject obj) throws JSONException {
        this.Title = obj.getString("title");
        this.Subtitle = obj.getString("subtitle");
        this.Message = obj.getString("message");
        this.ImageUrl = obj.getString("imageurl");
        // Through the JSONObject constructor only the fields set above matter; the constructor
        // does not use the value returned here.
        return null;
    }

    /**
     * Each element becomes one message, in array order; an empty array yields an empty list.
     */
    public static ArrayList<ImportantMessage> deserializeArray(JSONArray arr) throws JSONException {
        ArrayList<ImportantMessage> result = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            result.add(new ImportantMessage(obj));
        }
        return result;
    }

}
