/*
 * Saves Journey rows together with their Track rows in SQLite and reads them back as Journey
 * objects. insert writes the journey and then each of its tracks through TrackRepository, while
 * every read builds journeys from a cursor and runs one extra track query per journey row.
 * Departure and arrival are stored as epoch milliseconds and turned back into Date values on read.
 */
package com.galdavia.stfahrplan.repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.galdavia.stfahrplan.entities.Journey;
import com.galdavia.stfahrplan.entities.Track;

import java.util.ArrayList;
import java.util.Date;

public class JourneyRepository {

    /**
     * Returns the journey row ID, or -1 as soon as one track insert fails; by then the journey row
     * and earlier tracks are already written.
     */
    public static long insert(SQLiteDatabase db, Journey journey) {
        ContentValues values = new ContentValues();
        values.put("GUID", journey.GUID);
        values.put("SearchGUID", journey.SearchGUID);
        values.put("DepartureDateTime", journey.StartTime.getTime()); // with ms
        values.put("ArrivalDateTime", journey.ArrivalTime.getTime()); // with ms
        values.put("Duration", journey.Duration);
        values.put("Price", journey.Price);
        values.put("Changes", journey.Changes);

        // With CONFLICT_REPLACE a row that clashes on a unique constraint is deleted and replaced
        // instead of aborting the insert; the result is -1 on error.
        long journeyInsertResult = db.insertWithOnConflict("[Journey]", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        // Insert tracks
        for (Track track : journey.Tracks) {
            // Each track is linked to this journey before insertion, overwriting any JourneyGUID
            // it already had.
            track.JourneyGUID = journey.GUID;

            long trackInsertResult = TrackRepository.insert(db, track);
            if (trackInsertResult == -1) {
                return -1;
            }
        }

        return journeyInsertResult;
    }

    public static int update(SQLiteDatabase db, Journey journey) {
        return 0;
    }

    /**
     * Returns the number of deleted rows, 0 when no journey has that GUID.
     */
    public static int delete(SQLiteDatabase db, String guid) {
        return db.delete("[Journey]", "[GUID] = ?", new String[]{guid});
    }

    /**
     * An empty cursor gives an empty list; the open db is needed because each row issues its own
     * track query in the given language.
     */
    private static ArrayList<Journey> getJourneysfromCursor(SQLiteDatabase db, Cursor cur, String language) {
        ArrayList<Journey> result = new ArrayList<>();

        if (cur.moveToFirst()) {
            do {
                Journey journey = new Journey();

                journey.GUID = cur.getString(cur.getColumnIndex("GUID"));
                journey.SearchGUID = cur.getString(cur.getColumnIndex("SearchGUID"));
                journey.StartTime = new Date(cur.getLong(cur.getColumnIndex("DepartureDateTime")));
                journey.ArrivalTime = new Date(cur.getLong(cur.getColumnIndex("ArrivalDateTime")));
                journey.Duration = cur.getString(cur.getColumnIndex("Duration"));
                journey.Price = cur.getFloat(cur.getColumnIndex("Price"));
                journey.Changes = cur.getInt(cur.getColumnIndex("Changes"));

                // Query tracks
                journey.Tracks = TrackRepository.selectByJourneyGUID(db, journey.GUID, language);

                result.add(journey);
            } while (cur.moveToNext());
        }

        return result;
    }

    /**
     * Returns null when no row matches, when more than one matches, or when the query throws
     * SQLiteException.
     */
    public static Journey select(SQLiteDatabase db, String guid, String language) {
        Journey result = null;
        Cursor cur = null;

        try {
            cur = db.rawQuery("SELECT * FROM [Journey] WHERE [GUID] = ?", new String[]{guid});

            ArrayList<Journey> list = getJourneysfromCursor(db, cur, language);
            if (list.size() == 1) {
                result = list.get(0);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the cursor is released on both the normal and the exception
            // path.
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return result;
    }

    public static ArrayList<Journey> selectBySearchGUID(SQLiteDatabase db, String searchGuid, String language) {
        ArrayList<Journey> result = new ArrayList<>();
        Cursor cur = null;

        try {
            // Journeys come back sorted by departure time; on SQLiteException the list stays
            // empty.
            cur = db.rawQuery("SELECT * FROM [Journey] WHERE [SearchGUID] = ? ORDER BY [DepartureDateTime]", new String[]{searchGuid});

            result = getJourneysfromCursor(db, cur, language);

        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return result;
    }
}
