/*
 * One leg of a journey, built from an element of the "legs" array that Journey passes to
 * deserializeArray. Point 0 of "points" supplies the start and point 1 the destination: times,
 * Nodes and platforms. The "mode" object supplies the Operator, direction, train number and a
 * numeric Classification, and some products override the Operator found in "diva".
 */
package com.galdavia.stfahrplan.entities;

import android.text.TextUtils;

import com.galdavia.stfahrplan.utils.DateConversions;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Track extends Connection {
    public String JourneyGUID;
    public Node DirectionNode;
    public long DirectionID;
    public int Classification;
    public String TrainNumber;
    public String DestinationPlatform;
    public Operator Operator;
    public int Distance;
    public int Delay;
    public int Line;
    public String StartPlatform;

    public Track() {
    }

    public Track(JSONObject obj) throws JSONException {
        super(obj);
    }

    @Override
    public Track create() {
        return new Track();
    }

    @Override
    public Track create(JSONObject obj) throws JSONException {
        return new Track(obj);
    }

    @Override
    public Track deserializeFromObj(JSONObject obj) throws JSONException {
        this.GUID = UUID.randomUUID().toString();
        // Only the first two points are read, so "points" must have at least two objects. The
        // date's dots become slashes and " - " plus the time is appended, giving the same string
        // shape that Note passes to NoteStringToDate.
        JSONObject startTime = obj.getJSONArray("points").getJSONObject(0).getJSONObject("dateTime");
        this.StartTime = DateConversions.NoteStringToDate(startTime.getString("date").replace(".", "/") + " - " + startTime.getString("time"));
        JSONObject arrivalTime = obj.getJSONArray("points").getJSONObject(1).getJSONObject("dateTime");
        this.ArrivalTime = DateConversions.NoteStringToDate(arrivalTime.getString("date").replace(".", "/") + " - " + arrivalTime.getString("time"));
        // Uses the trip-point Node constructor, which fills only ID, Name and Zone.
        this.StartNode = new Node(obj.getJSONArray("points"), 0);
        this.DestinationNode = new Node(obj.getJSONArray("points"), 1);
        // Minutes become "hours:minutes" with the minutes zero-padded: 125 gives "2:05" and 45
        // gives "0:45".
        int time = Integer.valueOf(obj.getString("timeMinute"));
        this.Duration = (time / 60) +":"+String.format("%02d", time % 60);
        this.Price = -1;
        this.Distance = 0;
        this.Classification = 0;
        this.TrainNumber = "";
        // platformName is preferred. plannedPlatformName is used only when platformName is missing
        // or empty, and the field stays null if neither is present.
        if (obj.getJSONArray("points").getJSONObject(0).has("platformName")) {
            this.StartPlatform = obj.getJSONArray("points").getJSONObject(0).getString("platformName");
        }
        if (TextUtils.isEmpty(this.StartPlatform)) {
            if (obj.getJSONArray("points").getJSONObject(0).has("plannedPlatformName")) {
                this.StartPlatform = obj.getJSONArray("points").getJSONObject(0).getString("plannedPlatformName");
            }
        }
        // Same fallback as the start platform, applied to point 1.
        if (obj.getJSONArray("points").getJSONObject(1).has("platformName")) {
            this.DestinationPlatform = obj.getJSONArray("points").getJSONObject(1).getString("platformName");
        }
        if (TextUtils.isEmpty(this.DestinationPlatform)) {
            if (obj.getJSONArray("points").getJSONObject(1).has("plannedPlatformName")) {
                this.DestinationPlatform = obj.getJSONArray("points").getJSONObject(1).getString("plannedPlatformName");
            }
        }
        JSONObject mode = obj.getJSONObject("mode");
        if (mode != null) {
            // The diva object is parsed as an Operator, which can remap its name and ID for known
            // codes.
            JSONObject diva = mode.getJSONObject("diva");
            if (diva != null) {
                this.Operator = new Operator(diva);
            }
            if (mode.has("destID"))
                this.DirectionID = Long.parseLong(mode.getString("destID"));
            // For this product the Operator's ID and Name are replaced with 24 and "Citybus",
            // whatever diva gave.
            if (mode.has("product") && mode.getString("product").equals("Citybus")) {
                if (diva == null) {
                    this.Operator = new Operator();
                }
                this.Operator.ID = 24;
                this.Operator.Name = "Citybus";
            }
            // Likewise this product forces ID 9803 and the name "Mendelbahn".
            if (mode.has("product") && mode.getString("product").equals("Funicolare/Standseil")) {
                if (diva == null) {
                    this.Operator = new Operator();
                }
                this.Operator.ID = 9803;
                this.Operator.Name = "Mendelbahn";
            }

            if (mode.has("number")) {
                this.TrainNumber = mode.getString("number");
            }

            if (mode.has("trainType")) {
                String type = mode.getString("trainType");

                // The checks run in order and a later match wins. "R" matches only exactly, while
                // the others match as substrings, so "RV" gives 2 and a type containing "EC" gives
                // 6. An unmatched type keeps 0.
                if (!TextUtils.isEmpty(type)) {
                    if (type.equals("R")) this.Classification = 1;
                    if (type.contains("RV")) this.Classification = 2;
                    if (type.contains("Niederflurzug")) this.Classification = 3;
                    if (type.contains("EC")) this.Classification = 6;
                    if (type.contains("AV")) this.Classification = 7;
                }
            }
            this.Line = 0;
        }

        return this;
    }

    /**
     * One Track per leg, in array order; an empty array gives an empty list.
     */
    public static ArrayList<Track> deserializeArray(JSONArray arr) throws JSONException {
        ArrayList<Track> result = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            result.add(new Track(obj));
        }
        return result;
    }

}
