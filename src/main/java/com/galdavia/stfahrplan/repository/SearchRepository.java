/*
 * Persists saved connection searches in the Search table together with their journeys and rebuilds
 * them for display. Start and destination are written as the values NodeRepository.selectByName
 * returns for the node names, and on reading are turned back into nodes through
 * NodeRepository.select in the requested language, which is why the read methods take a language.
 * Insert writes the search row first and then each journey through JourneyRepository, tagging each
 * with the search's GUID. All methods are static, use the caller's database and close their
 * cursors in finally blocks.
 */
package com.galdavia.stfahrplan.repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.galdavia.stfahrplan.entities.Journey;
import com.galdavia.stfahrplan.entities.Search;

import java.util.ArrayList;
import java.util.Date;

public class SearchRepository {

    //region Funktionen

    public static long insert(SQLiteDatabase database, Search search) {
        ContentValues cv = new ContentValues();

        cv.put("GUID", search.GUID);
        cv.put("SearchDateTime", search.SearchDateTime.getTime());
        cv.put("SaveDate", search.SaveDate.getTime());
        // Stores what NodeRepository.selectByName returns for the start node's name rather than
        // the node itself; the reader resolves StartNodeID back with NodeRepository.select.
        cv.put("StartNodeID", NodeRepository.selectByName(database, search.StartNode.Name));
        cv.put("ArrivalNodeID", NodeRepository.selectByName(database, search.DestinationNode.Name));
        cv.put("IsSearchByDeparture", search.IsSearchByDeparture);
        cv.put("Fare", search.Fare);

        // The search row goes in before its journeys; insertOrThrow throws on failure, so the loop
        // below only runs after a successful insert.
        long searchID = database.insertOrThrow("[Search]", null, cv);

        // No transaction is opened here, so when a journey insert returns -1 the method returns -1
        // while the search row and journeys inserted earlier remain, unless the caller wraps the
        // call in a transaction.
        for (Journey journey : search.Journeys) {
            journey.SearchGUID = search.GUID;
            if (JourneyRepository.insert(database, journey) == -1) {
                return -1;
            }
        }

        return searchID;
    }

    public static int delete(SQLiteDatabase database, String search) {
        // Removes only the row in Search with this GUID; this method does not touch the Journey
        // table.
        return database.delete("[Search]", "[GUID] = ?", new String[]{search});
    }

    /**
     * Each row costs two more queries through NodeRepository.select for start and destination;
     * Journeys are not filled here.
     */
    private static ArrayList<Search> getSearchesfromCursor(SQLiteDatabase database, Cursor c, String language) {
        ArrayList<Search> searches = new ArrayList<>();
        if (c.moveToFirst()) {
            do {
                Search search = new Search();

                search.GUID = c.getString(c.getColumnIndex("GUID"));
                search.SearchDateTime = new Date(c.getLong(c.getColumnIndex("SearchDateTime")));
                search.SaveDate = new Date(c.getLong(c.getColumnIndex("SaveDate")));
                search.StartNode = NodeRepository.select(database, c.getInt(c.getColumnIndex("StartNodeID")), language);
                search.DestinationNode = NodeRepository.select(database, c.getInt(c.getColumnIndex("ArrivalNodeID")), language);
                search.IsSearchByDeparture = c.getInt(c.getColumnIndex("IsSearchByDeparture")) != 0;
                search.Fare = c.getString(c.getColumnIndex("Fare"));

                searches.add(search);

            } while (c.moveToNext());
        }
        return searches;
    }

    public static Search select(SQLiteDatabase database, String guid, String language) {
        Search search = null;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT * FROM [Search] WHERE [GUID] = ?", new String[]{guid});
            ArrayList<Search> searchList = getSearchesfromCursor(database, cursor, language);
            // No match or several matches leave the result null, as does an SQLiteException.
            if (searchList.size() == 1) {
                search = searchList.get(0);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return search;
    }

    public static ArrayList<Search> selectAll(SQLiteDatabase database, String language) {
        ArrayList<Search> searches = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Most recently saved searches come first.
            cursor = database.rawQuery("SELECT * FROM [Search] ORDER BY [SaveDate] DESC", null);
            searches = getSearchesfromCursor(database, cursor, language);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return searches;
    }

    public static int update(SQLiteDatabase database, Search search) {
        return 0;
    }

    //endregion

}
