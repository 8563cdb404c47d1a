/*
 * Stores transit stop nodes with German and Italian names and zones, coordinates, country,
 * transport-type flags, an active flag, a usage counter and a favourite flag, and reads them back
 * as Node objects. Every read query builds its column names from the language argument and aliases
 * them as Name and Zone, so one cursor mapper serves all lookups; for example language it reads
 * Name_it AS Name. The list queries return active nodes only, and selectAll ranks them by how
 * often incrementUsage has been called.
 */
package com.galdavia.stfahrplan.repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.galdavia.stfahrplan.entities.Node;

import java.util.ArrayList;

public class NodeRepository {
    /**
     * insertOrThrow throws an SQLException on a constraint violation instead of returning -1;
     * IsFavourite is not written, so it takes the table's default.
     */
    public static long insert(SQLiteDatabase db, Node node) {
        ContentValues values = new ContentValues();
        values.put("ID", node.ID);
        values.put("Name_de", node.Name_de);
        values.put("Name_it", node.Name_it);
        values.put("Zone_de", node.Zone_de);
        values.put("Zone_it", node.Zone_it);
        values.put("Longitude", node.Longitude);
        values.put("Latitude", node.Latitude);
        values.put("Country", node.Country);
        values.put("TypeTrain", node.isTypeTrain);
        values.put("TypeBus", node.isTypeBus);
        values.put("TypeCitybusSASA", node.isTypeSASA);
        values.put("TypeRittnerBahnl", node.isTypeRittner);
        values.put("TypeNight", node.isTypeNight);
        values.put("TypeCableway", node.isTypeCableway);
        values.put("Active", node.Active);
        values.put("Usage", node.Usage);

        return db.insertOrThrow("[Node]", null, values);
    }

    /**
     * Overwrites the descriptive columns of the row with node.ID but leaves ID, Usage and
     * IsFavourite untouched, so favourites and usage counts survive a data refresh; returns the
     * number of rows changed, 0 if the ID is absent.
     */
    public static long update(SQLiteDatabase db, Node node) {
        ContentValues values = new ContentValues();
        values.put("Name_de", node.Name_de);
        values.put("Name_it", node.Name_it);
        values.put("Zone_de", node.Zone_de);
        values.put("Zone_it", node.Zone_it);
        values.put("Longitude", node.Longitude);
        values.put("Latitude", node.Latitude);
        values.put("Country", node.Country);
        values.put("TypeTrain", node.isTypeTrain);
        values.put("TypeBus", node.isTypeBus);
        values.put("TypeCitybusSASA", node.isTypeSASA);
        values.put("TypeRittnerBahnl", node.isTypeRittner);
        values.put("TypeNight", node.isTypeNight);
        values.put("TypeCableway", node.isTypeCableway);
        values.put("Active", node.Active);

        return db.update("[Node]", values, "ID=?", new String[]{String.valueOf(node.ID)});
    }

    /**
     * Readers treat any nonzero IsFavourite as true, while selectFavourites matches only the value
     * 1.
     */
    public static int updateFavourite(SQLiteDatabase db, long ID, int isFavourite) {
        ContentValues values = new ContentValues();
        values.put("IsFavourite", isFavourite);

        return db.update("[Node]", values, "ID=?", new String[]{String.valueOf(ID)});
    }

    /**
     * The increment runs inside one SQL statement, so no value is read into Java and written back;
     * a missing ID changes nothing.
     */
    public static void incrementUsage(SQLiteDatabase db, long ID) {
        db.execSQL("UPDATE [Node] SET [Usage] = [Usage] + 1 WHERE [ID] = ?", new String[]{String.valueOf(ID)});
    }

    /**
     * Expects the aliased Name and Zone columns produced by the select queries; integer flags
     * become booleans, 0 as false and anything else as true, and Usage is not read.
     */
    private static ArrayList<Node> getNodesfromCursor(SQLiteDatabase db, Cursor cur) {
        ArrayList<Node> result = new ArrayList<>();

        if (cur.moveToFirst()) {
            do {
                Node node = new Node();

                node.ID = cur.getLong(cur.getColumnIndex("ID"));
                node.Name = cur.getString(cur.getColumnIndex("Name"));
                node.Zone = cur.getString(cur.getColumnIndex("Zone"));
                node.Latitude = cur.getDouble(cur.getColumnIndex("Latitude"));
                node.Longitude = cur.getDouble(cur.getColumnIndex("Longitude"));
                node.isFavourite = cur.getInt(cur.getColumnIndex("IsFavourite")) != 0;
                node.Active = cur.getInt(cur.getColumnIndex("Active")) != 0;
                node.Country = cur.getString(cur.getColumnIndex("Country"));

                node.isTypeTrain = cur.getInt(cur.getColumnIndex("TypeTrain")) != 0;
                node.isTypeBus = cur.getInt(cur.getColumnIndex("TypeBus")) != 0;
                node.isTypeSASA = cur.getInt(cur.getColumnIndex("TypeCitybusSASA")) != 0;
                node.isTypeRittner = cur.getInt(cur.getColumnIndex("TypeRittnerBahnl")) != 0;
                node.isTypeNight = cur.getInt(cur.getColumnIndex("TypeNight")) != 0;
                node.isTypeCableway = cur.getInt(cur.getColumnIndex("TypeCableway")) != 0;

                result.add(node);
            } while (cur.moveToNext());
        }

        return result;
    }

    /**
     * Looks up by ID without the Active filter, so inactive nodes are still returned; null when no
     * row matches or the query throws.
     */
    public static Node select(SQLiteDatabase db, long ID, String language) {
        Node result = null;
        Cursor cur = null;

        try {
            cur = db.rawQuery(
                    "SELECT [ID], [Name_" + language + "] AS Name, [Zone_" + language + "] AS Zone, [Longitude], [Latitude], [IsFavourite], [Active], [Country], [TypeTrain], [TypeBus], [TypeCitybusSASA], [TypeRittnerBahnl], [TypeNight], [TypeCableway]" +
                            " FROM [Node]" +
                            " WHERE [ID] = ?",
                    new String[]{String.valueOf(ID)});

            ArrayList<Node> list = getNodesfromCursor(db, cur);
            if (list.size() == 1) {
                result = list.get(0);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return result;
    }

    public static ArrayList<Node> selectAll(SQLiteDatabase db, String language) {
        ArrayList<Node> result = new ArrayList<>();
        Cursor cur = null;

        try {
            // Most used nodes come first; nodes with equal usage are ordered by their localized
            // name.
            cur = db.rawQuery("SELECT [ID], [Name_" + language + "] AS Name, [Zone_" + language + "] AS Zone, [Longitude], [Latitude], [IsFavourite], [Active], [Country], [TypeTrain], [TypeBus], [TypeCitybusSASA], [TypeRittnerBahnl], [TypeNight], [TypeCableway]" +
                    " FROM [Node]" +
                    " WHERE [Active]=1" +
                    " ORDER BY [Usage] DESC, Name", null);

            // On SQLiteException the stack trace is printed and the empty list from above is
            // returned.
            result = getNodesfromCursor(db, cur);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return result;
    }

    /**
     * Longitude comes before latitude in the arguments; results are in no particular order.
     */
    public static ArrayList<Node> selectNearby(SQLiteDatabase db, double longitude, double latitude, String language) {
        ArrayList<Node> result = new ArrayList<>();
        Cursor cur = null;

        // Builds a bounding box, not a radius: latitude plus or minus 0.05 and longitude plus or
        // minus 0.07 with strict bounds; e.g. latitude 46.50 and longitude 11.30 give 46.45 to
        // 46.55 and 11.23 to 11.37.
        String latitudeMin = String.valueOf(latitude - 0.05);
        String latitudeMax = String.valueOf(latitude + 0.05);
        String longitudeMin = String.valueOf(longitude - 0.07);
        String longitudeMax = String.valueOf(longitude + 0.07);

        try {
            cur = db.rawQuery("SELECT [ID], [Name_" + language + "] AS Name, [Zone_" + language + "] AS Zone, [Longitude], [Latitude], [IsFavourite], [Active], [Country], [TypeTrain], [TypeBus], [TypeCitybusSASA], [TypeRittnerBahnl], [TypeNight], [TypeCableway]" +
                    " FROM [Node]" +
                    " WHERE [Active]=1 AND [Longitude] > ? AND [Longitude] < ? AND [Latitude] > ? AND [Latitude] < ?", new String[]{longitudeMin, longitudeMax, latitudeMin, latitudeMax});

            result = getNodesfromCursor(db, cur);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return result;
    }

    /**
     * Matches the exact German or Italian name of an active node and returns the ID of the first
     * row returned; 0 when nothing matches or the query throws SQLiteException.
     */
    public static long selectByName(SQLiteDatabase db, String name) {
        long result = 0;

        Cursor cur = null;

        try {
            cur = db.rawQuery("SELECT [ID] FROM [Node] WHERE ([Name_de] = ? OR [Name_it] = ?) AND [Active]=1", new String[]{name, name});

            if (cur.moveToFirst()) {
                result = cur.getLong(cur.getColumnIndex("ID"));
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return result;
    }

    public static ArrayList<Node> selectFavourites(SQLiteDatabase db, String language) {
        ArrayList<Node> result = new ArrayList<>();
        Cursor cur = null;

        try {
            // Favourites are listed by localized name rather than by usage.
            cur = db.rawQuery("SELECT [ID], [Name_" + language + "] AS Name, [Zone_" + language + "] AS Zone, [Longitude], [Latitude], [IsFavourite], [Active], [Country], [TypeTrain], [TypeBus], [TypeCitybusSASA], [TypeRittnerBahnl], [TypeNight], [TypeCableway]" +
                    " FROM [Node]" +
                    " WHERE [IsFavourite] = 1 AND [Active]=1" +
                    " ORDER BY Name", new String[]{});

            result = getNodesfromCursor(db, cur);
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
