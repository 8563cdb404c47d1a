/*
 * A service notice with optional creation and expiry times and German and Italian text.
 * deserializeFromObj rebuilds each timestamp from separate date and time parts into one string for
 * DateConversions.NoteStringToDate, then gathers the language variants from the infoLink array.
 * The unsuffixed Title, Subtitle and Text fields are not set here, and Read starts as false.
 */
package com.galdavia.stfahrplan.entities;

import com.galdavia.stfahrplan.utils.DateConversions;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Note extends BusinessObjectJSON<Note> {
    public String InfoID;
    public Date CreationDate;
    public Date ExpirationDate;
    public String ProviderCode;
    public String Title_it;
    public String Title_de;
    public String Title;
    public String Subtitle_it;
    public String Subtitle_de;
    public String Subtitle;
    public String Text_it;
    public String Text_de;
    public String Text;
    public boolean Read;


    @Override
    JSONObject serializeToObj() throws JSONException {
        return null;
    }

    public Note() {
    }

    public Note(JSONObject obj) throws JSONException {
        super(obj);
    }

    public Note create() {
        return new Note();
    }

    @Override
    public Note create(JSONObject obj) throws JSONException {
        return new Note(obj);
    }

    @Override
    Note deserializeFromObj(JSONObject obj) throws JSONException {
        // Both identifiers are required keys, so a notice without them throws JSONException.
        this.InfoID = obj.getString("infoID");
        this.ProviderCode = obj.getString("providerCode");

        JSONObject date;
        JSONObject time;
        // The timestamp is optional, and CreationDate stays null without it. Each part is
        // zero-padded to "day/month/year - hour:minute", so day 5 becomes "05" and minute 9
        // becomes "09", which is the same shape Track builds for NoteStringToDate.
        if (obj.has("lastModificationTime")) {
            date = obj.getJSONObject("lastModificationTime").getJSONObject("itdDate");
            time = obj.getJSONObject("lastModificationTime").getJSONObject("itdTime");
            String dateS = String.format(Locale.getDefault(), "%02d/%02d/%04d - %02d:%02d", date.getInt("day"), date.getInt("month"), date.getInt("year"), time.getInt("hour"), time.getInt("minute"));
            this.CreationDate = DateConversions.NoteStringToDate(dateS);
        }
        // Same optional handling as the creation time; without this key ExpirationDate stays null.
        if (obj.has("expirationDateTime")) {
            date = obj.getJSONObject("expirationDateTime").getJSONObject("itdDate");
            time = obj.getJSONObject("expirationDateTime").getJSONObject("itdTime");
            this.ExpirationDate = DateConversions.NoteStringToDate(String.format(Locale.getDefault(), "%02d/%02d/%04d - %02d:%02d", date.getInt("day"), date.getInt("month"), date.getInt("year"), time.getInt("hour"), time.getInt("minute")));
        }
        // "infoLink" is required. Each entry's language is compared case-insensitively, so "de"
        // and "DE" match alike. Entries in other languages are skipped, and a later entry for the
        // same language overwrites fields set by an earlier one.
        JSONArray lines = obj.getJSONArray("infoLink");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject lineobj = lines.getJSONObject(i);
            if (lineobj.getString("language").equalsIgnoreCase("DE")) {
                if (lineobj.has("infoLinkText"))
                    this.Title_de = lineobj.getString("infoLinkText");
                if (lineobj.has("subject"))
                    this.Subtitle_de = lineobj.getString("subject");
                if (lineobj.has("content"))
                    this.Text_de = lineobj.getString("content");
            }
            if (lineobj.getString("language").equalsIgnoreCase("IT")) {
                if (lineobj.has("infoLinkText"))
                    this.Title_it = lineobj.getString("infoLinkText");
                if (lineobj.has("subject"))
                    this.Subtitle_it = lineobj.getString("subject");
                if (lineobj.has("content"))
                    this.Text_it = lineobj.getString("content");

            }
        }

        // A freshly parsed notice always counts as unread.
        this.Read = false;
        return this;
    }

    public static ArrayList<Note> deserializeArray(JSONArray arr) throws JSONException {
        ArrayList<Note> result = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            result.add(new Note(obj));
        }
        return result;
    }

}
