/*
 * Factory contract for creating an entity either empty or filled from a JSONObject.
 */
package com.galdavia.stfahrplan.entities;

import org.json.JSONException;
import org.json.JSONObject;

public interface IEntityFactoryJSON<T> {
    T create();

    T create(final JSONObject obj) throws JSONException;
}
