/*
 * Stores and reads notices in the Note table, which keeps German and Italian variants of title,
 * subtitle and text side by side in one row. Writes build ContentValues from a Note, while reads
 * use raw queries that pick one language's columns and alias them as Title, Subtitle and Text, so
 * the private cursor mapper can fill the language-neutral fields of Note. Every method is static,
 * works on a database opened by the caller and keeps no state here. Cursors opened by the read
 * methods are closed in finally blocks, and an SQLiteException there is printed and turns into
 * null, an empty list or zero.
 */
package com.galdavia.stfahrplan.repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.galdavia.stfahrplan.entities.Note;

import java.util.ArrayList;
import java.util.Date;

public class NoteRepository {

    //region Funktionen

    public static long insert(SQLiteDatabase database, Note note) {
        ContentValues cv = new ContentValues();

        cv.put("InfoID", note.InfoID);
        cv.put("ProviderCode", note.ProviderCode);
        // Dates are stored as epoch milliseconds; a null CreationDate or ExpirationDate throws a
        // NullPointerException before anything is written.
        cv.put("CreationDate", note.CreationDate.getTime());
        cv.put("ExpirationDate", note.ExpirationDate.getTime());
        cv.put("Title_de", note.Title_de);
        cv.put("Subtitle_de", note.Subtitle_de);
        cv.put("Text_de", note.Text_de);
        cv.put("Title_it", note.Title_it);
        cv.put("Subtitle_it", note.Subtitle_it);
        cv.put("Text_it", note.Text_it);
        cv.put("Read", note.Read);

        // insertOrThrow throws an SQLException on a constraint failure instead of returning -1, so
        // a normal return is the new row id.
        return database.insertOrThrow("[Note]", null, cv);
    }

    /**
     * Refreshes a stored note only when its content changed, in two steps. The first update resets
     * Read to false on the row with this InfoID whose German or Italian title or text differs.
     * Only if that touched a row does the second update copy every content field. Example: a note
     * is sent again with identical titles and texts, so the first update matches no row, 0 is
     * returned and the user's Read flag stays. A change only in a subtitle also matches no row and
     * is not written.
     */
    public static int update(SQLiteDatabase database, Note note) {
        ContentValues cv = new ContentValues();
        cv.put("Read", false);
        if (database.update("[Note]", cv, "InfoID=? AND (NOT Title_de=? OR NOT Title_it=? OR NOT Text_de=? OR NOT Text_it=?)", new String[]{note.InfoID, note.Title_de, note.Title_it, note.Text_de, note.Text_it}) > 0) {
            ContentValues cv2 = new ContentValues();
            cv2.put("ProviderCode", note.ProviderCode);
            cv2.put("CreationDate", note.CreationDate.getTime());
            cv2.put("ExpirationDate", note.ExpirationDate.getTime());
            cv2.put("Title_de", note.Title_de);
            cv2.put("Subtitle_de", note.Subtitle_de);
            cv2.put("Text_de", note.Text_de);
            cv2.put("Title_it", note.Title_it);
            cv2.put("Subtitle_it", note.Subtitle_it);
            cv2.put("Text_it", note.Text_it);
            // InfoID is the key of the match, so it is not among the copied values; the result is
            // the number of rows rewritten.
            return database.update("[Note]", cv2, "InfoID=?", new String[]{note.InfoID});
        } else {
            return 0;
        }
    }

    /**
     * Writes only the Read flag and leaves all content columns as they are.
     */
    public static int updateRead(SQLiteDatabase database, Note note) {
        ContentValues cv = new ContentValues();

        cv.put("Read", note.Read);

        return database.update("[Note]", cv, "InfoID=?", new String[]{note.InfoID});
    }

    public static int delete(SQLiteDatabase database, long id) {
        // The numeric id is turned into its decimal string to match the InfoID column.
        return database.delete("[Note]", "[InfoID] = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Expects the aliased Title, Subtitle and Text columns produced by select and selectAll. An
     * empty cursor makes moveToFirst false and yields an empty list.
     */
    private static ArrayList<Note> getNotesfromCursor(SQLiteDatabase database, Cursor c) {
        ArrayList<Note> notes = new ArrayList<>();
        if (c.moveToFirst()) {
            do {
                Note note = new Note();

                note.InfoID = c.getString(c.getColumnIndex("InfoID"));
                note.ProviderCode = c.getString(c.getColumnIndex("ProviderCode"));
                note.CreationDate = new Date(c.getLong(c.getColumnIndex("CreationDate")));
                note.ExpirationDate = new Date(c.getLong(c.getColumnIndex("ExpirationDate")));
                note.Title = c.getString(c.getColumnIndex("Title"));
                note.Subtitle = c.getString(c.getColumnIndex("Subtitle"));
                note.Text = c.getString(c.getColumnIndex("Text"));
                // Read is stored as an integer, so any non-zero value counts as read.
                note.Read = c.getInt(c.getColumnIndex("Read")) != 0;

                notes.add(note);
            } while (c.moveToNext());
        }
        return notes;
    }

    public static Note select(SQLiteDatabase database, String infoID, String language) {
        Note note = null;
        Cursor cursor = null;
        try {
            // The language code is placed into the column names; for example "it" reads Title_it,
            // Subtitle_it and Text_it under the aliases Title, Subtitle and Text.
            cursor = database.rawQuery("SELECT [InfoID], [ProviderCode], [CreationDate], [ExpirationDate], [Title_" + language + "] AS Title, [Subtitle_" + language + "] AS Subtitle, [Text_" + language + "] AS Text, [Read] FROM [Note] WHERE [InfoID] = ?", new String[]{infoID});
            ArrayList<Note> noteList = getNotesfromCursor(database, cursor);
            // A result with no row, or with more than one row, leaves note null.
            if (noteList.size() == 1) {
                note = noteList.get(0);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return note;
    }

    public static ArrayList<Note> selectAll(SQLiteDatabase database, String language) {
        ArrayList<Note> notes = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Newest notes first, by CreationDate in milliseconds.
            cursor = database.rawQuery("SELECT [InfoID], [ProviderCode], [CreationDate], [ExpirationDate], [Title_" + language + "] AS Title, [Subtitle_" + language + "] AS Subtitle, [Text_" + language + "] AS Text, [Read] FROM [Note] ORDER BY [CreationDate] DESC", null);
            notes = getNotesfromCursor(database, cursor);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return notes;
    }

    public static int deleteOld(SQLiteDatabase database, long date) {
        // Removes every note whose ExpirationDate is strictly before the given epoch milliseconds;
        // passing the current time removes the notes that have already expired, and the count of
        // deleted rows is returned.
        return database.delete("[Note]", "[ExpirationDate] < " + String.valueOf(date), null);
    }

    public static int countUnread(SQLiteDatabase database) {
        Cursor cursor = null;
        int count = 0;
        try {
            // Read was stored from a boolean, so 0 selects notes not yet marked as read.
            cursor = database.rawQuery("SELECT COUNT (*) FROM [Note] WHERE [Read] = 0", null);
            if (cursor.moveToFirst())
                count = cursor.getInt(0);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return count;
    }

    //endregion

}
