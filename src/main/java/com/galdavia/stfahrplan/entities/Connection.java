/*
 * Abstract base shared by Journey and Track for a timed link between two Nodes. It holds the
 * common identifier, start and arrival times, duration text and price, and leaves parsing and the
 * factory methods to each subclass.
 */
package com.galdavia.stfahrplan.entities;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Connection extends BusinessObjectJSON<Connection> {
    public String GUID;
    public Date StartTime;
    public Date ArrivalTime;
    public String Duration;
    public Node StartNode;
    public Node DestinationNode;
    public float Price;

    public Connection() {
    }

    /**
     * BusinessObjectJSON calls the subclass's deserializeFromObj from here, so the fields are set
     * before the subclass constructor body runs.
     */
    public Connection(JSONObject obj) throws JSONException {
        super(obj);
    }

    @Override
    JSONObject serializeToObj() throws JSONException {
        return null;
    }

    @Override
    public abstract Connection deserializeFromObj(JSONObject obj) throws JSONException;

    @Override
    public abstract Connection create();

    @Override
    public abstract Connection create(JSONObject obj) throws JSONException;
}
