/*
 * One complete trip result made of legs. deserializeFromObj shortens the duration text, reads the
 * number of interchanges, chooses a price from the optional fare list according to the selected
 * tariff in Results.tariff, and parses the "legs" array into Tracks. Start and arrival times are
 * set to the moment of parsing, and the endpoint nodes are left null.
 */
package com.galdavia.stfahrplan.entities;

import com.galdavia.stfahrplan.Results;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Journey extends Connection {
    public String SearchGUID;
    public ArrayList<Track> Tracks;
    public ArrayList<Fare> Fares;
    public int Changes;
    public int hasDelays;

    public Journey() {
    }

    public Journey(JSONObject obj) throws JSONException {
        super(obj);
    }

    @Override
    public Journey create() {
        return new Journey();
    }

    @Override
    public Journey create(JSONObject obj) throws JSONException {
        return new Journey(obj);
    }

    @Override
    public Journey deserializeFromObj(JSONObject obj) throws JSONException {
        // A new random GUID is made on each parse, so parsing the same JSON twice gives two
        // different identifiers.
        this.GUID = UUID.randomUUID().toString();
        this.StartTime = new Date();
        this.ArrivalTime = new Date();
        this.StartNode = null;
        this.DestinationNode = null;
        String dur = obj.getString("duration");
        // Keeps the first five characters, minus a leading zero. For example "01:25:00" becomes
        // "1:25" and "12:30:00" becomes "12:30". Text shorter than five characters throws
        // StringIndexOutOfBoundsException.
        if (dur.startsWith("0")) dur = dur.substring(1, 5);
        else dur = dur.substring(0, 5);

        this.Duration = dur;
        // -1 stays in Price unless a fare below matches.
        this.Price = -1;

        this.Changes = Integer.parseInt(obj.getString("interchange"));

        // A fare counts only if its Name equals Results.tariff and its FromPR is 0. With no
        // changes it also needs ToPR 0, and with changes it needs ToPR above 0. If several fares
        // match, the last one wins. Fares stays null when itdFare or a "fares" array is absent.
        if (obj.has("itdFare")) {
            // The cast throws ClassCastException if itdFare holds anything other than an object.
            JSONObject fareObj = (JSONObject) obj.get("itdFare");
            if (fareObj.has("fares"))
                if (fareObj.get("fares") instanceof JSONArray) {
                    this.Fares = Fare.deserializeArray(fareObj.getJSONArray("fares"));
                    for (Fare fare : this.Fares) {
                        if (fare.Name.equals(Results.tariff)) {
                            if (fare.FromPR == 0) {
                                if ((this.Changes == 0) && (fare.ToPR == 0))
                                    Price = fare.Price;
                                if ((this.Changes > 0) && (fare.ToPR > 0))
                                    Price = fare.Price;
                            }
                        }
                    }
                }

        }
        // "legs" is required; without it getJSONArray throws and the whole journey fails to parse.
        this.Tracks = Track.deserializeArray(obj.getJSONArray("legs"));
        this.hasDelays = 0;
        return this;
    }

    public static ArrayList<Journey> deserializeArray(JSONArray arr) throws JSONException {
        ArrayList<Journey> result = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            result.add(new Journey(obj));
        }
        return result;
    }

}
