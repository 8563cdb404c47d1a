/*
 * Base class for entities built from JSON. The String constructor parses the text into a
 * JSONObject, and the JSONObject constructor passes it to the subclass's deserializeFromObj, which
 * fills in the fields of the object being built.
 */
package com.galdavia.stfahrplan.entities;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BusinessObjectJSON<T> implements IEntityFactoryJSON<T> {

    public BusinessObjectJSON()
    {
    }

    public BusinessObjectJSON(String obj) throws JSONException {
        this.deserialize(obj);
    }

    /**
     * deserializeFromObj runs inside this super constructor, so any field initializers in a
     * subclass run after it and would overwrite the values it set.
     */
    public BusinessObjectJSON(JSONObject obj) throws JSONException {
        this.deserializeFromObj(obj);
    }

    public String serialize() throws JSONException {
        return this.serializeToObj().toString();
    }

    public T deserialize(String obj) throws JSONException {
        return deserializeFromObj(new JSONObject(obj));
    }

    abstract JSONObject serializeToObj() throws JSONException;

    abstract T deserializeFromObj(JSONObject obj) throws JSONException;

}
