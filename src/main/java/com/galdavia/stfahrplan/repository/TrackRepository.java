/*
 * Stores and loads the legs of a journey in the Track table. Each row is tied to its journey
 * through JourneyGUID; start and arrival nodes are written via NodeRepository.selectByName and,
 * together with the direction, read back as nodes in the requested language through
 * NodeRepository.select. Operator ID and name are flattened into two columns and rebuilt as an
 * Operator object on reading. Insert replaces a conflicting row, so saving the same track again
 * overwrites it. Methods are static, use the caller's database and close their cursors in finally
 * blocks.
 */
package com.galdavia.stfahrplan.repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.galdavia.stfahrplan.entities.Operator;
import com.galdavia.stfahrplan.entities.Track;

import java.util.ArrayList;
import java.util.Date;

public class TrackRepository {

    //region Funktionen

    public static long insert(SQLiteDatabase database, Track track) {
        ContentValues cv = new ContentValues();

        cv.put("GUID", track.GUID);
        cv.put("JourneyGUID", track.JourneyGUID);
        // Field names and column names differ here: StartTime goes to DepartureDateTime and
        // ArrivalTime to ArrivalDateTime, both as epoch milliseconds, and the cursor mapper maps
        // them back the same way.
        cv.put("DepartureDateTime", track.StartTime.getTime());
        cv.put("ArrivalDateTime", track.ArrivalTime.getTime());
        cv.put("StartNodeID", NodeRepository.selectByName(database, track.StartNode.Name));
        cv.put("ArrivalNodeID", NodeRepository.selectByName(database, track.DestinationNode.Name));
        cv.put("Duration", track.Duration);
        // A null Operator throws a NullPointerException before anything is written.
        cv.put("OperatorID", track.Operator.ID);
        cv.put("Operator", track.Operator.Name);
        cv.put("Classification", track.Classification);
        cv.put("TrainNumber", track.TrainNumber);
        cv.put("DirectionID", track.DirectionID);

        // With CONFLICT_REPLACE a row clashing on a unique key is deleted and the new one
        // inserted; the call returns the new row id, or -1 on error instead of throwing.
        return database.insertWithOnConflict("[Track]", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static int delete(SQLiteDatabase database, String journey) {
        // Removes every track of the given journey, not a single track, and returns how many rows
        // were deleted.
        return database.delete("[Track]", "[JourneyGUID] = ?", new String[] {journey});
    }

    /**
     * Each row costs three more queries through NodeRepository.select, for start, arrival and
     * direction node.
     */
    private static ArrayList<Track> getTracksfromCursor(SQLiteDatabase database, Cursor c, String language) {
        ArrayList<Track> tracks = new ArrayList<>();
        if (c.moveToFirst()) {
            do {
                Track track = new Track();

                track.GUID = c.getString(c.getColumnIndex("GUID"));
                track.JourneyGUID = c.getString(c.getColumnIndex("JourneyGUID"));
                track.StartTime = new Date(c.getLong(c.getColumnIndex("DepartureDateTime")));
                track.ArrivalTime = new Date(c.getLong(c.getColumnIndex("ArrivalDateTime")));
                track.StartNode = NodeRepository.select(database, c.getInt(c.getColumnIndex("StartNodeID")), language);
                track.DestinationNode = NodeRepository.select(database, c.getInt(c.getColumnIndex("ArrivalNodeID")), language);
                track.Duration = c.getString(c.getColumnIndex("Duration"));
                track.Operator = new Operator();
                track.Operator.ID = c.getInt(c.getColumnIndex("OperatorID"));
                track.Operator.Name = c.getString(c.getColumnIndex("Operator"));
                track.Classification = c.getInt(c.getColumnIndex("Classification"));
                track.TrainNumber = c.getString(c.getColumnIndex("TrainNumber"));
                track.DirectionNode = NodeRepository.select(database, c.getInt(c.getColumnIndex("DirectionID")), language);
                // Delay has no column in this table, so every track read here starts with the same
                // value.
                track.Delay = -5; //-5 default-Wert

                tracks.add(track);

            } while (c.moveToNext());
        }
        return tracks;
    }

    public static Track select(SQLiteDatabase database, String guid, String language) {
        Track track = null;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT * FROM [Track] WHERE [GUID] = ?", new String[] {guid});
            ArrayList<Track> trackList = getTracksfromCursor(database, cursor, language);
            // Zero or several matching rows leave the result null.
            if (trackList.size() == 1) {
                track = trackList.get(0);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return track;
    }

    public static ArrayList<Track> selectByJourneyGUID(SQLiteDatabase database, String journeyGUID, String language) {
        ArrayList<Track> tracks = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Ordered by departure time ascending, so the legs come back in travel order; no match
            // or an SQLiteException gives an empty list.
            cursor = database.rawQuery("SELECT * FROM [Track] WHERE [JourneyGUID] = ? ORDER BY [DepartureDateTime]", new String[] {journeyGUID});
            tracks = getTracksfromCursor(database, cursor, language);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return tracks;
    }

    public static int update(SQLiteDatabase database, Track track) {
        return 0;
    }

    //endregion

}
