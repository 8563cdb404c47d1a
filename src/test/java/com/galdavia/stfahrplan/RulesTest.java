/*
 * Checks the storage and conversion layer without any screen. Each test takes the app's writable
 * database from the DBManager singleton, writes entities through the repositories and reads them
 * back, or feeds JSON and strings to the entity parsers and date helpers. The note helper builds
 * one fixed note in which only the German title, German subtitle and Italian text vary, so a test
 * can tell which field change an update reacts to. The last test rewinds the stored version of the
 * same database file and then opens it through a new manager.
 */
package com.galdavia.stfahrplan;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.galdavia.stfahrplan.database.DBManager;
import com.galdavia.stfahrplan.entities.Node;
import com.galdavia.stfahrplan.entities.Note;
import com.galdavia.stfahrplan.entities.TimeTable;
import com.galdavia.stfahrplan.entities.Zone;
import com.galdavia.stfahrplan.repository.NodeRepository;
import com.galdavia.stfahrplan.repository.NoteRepository;
import com.galdavia.stfahrplan.utils.DateConversions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The rules the screens rest on: note updates, parsing, date formats and the schema script (searches, journeys and tracks: SavedSearchTest). */
public class RulesTest extends AppTestBase {

    /**
     * Goes through the DBManager singleton, so every helper and step in a test works on the same
     * database file.
     */
    private static SQLiteDatabase db() {
        return DBManager.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /**
     * Id, provider, dates, German text and Italian title and subtitle are fixed, so two notes from
     * this helper differ only in the three arguments.
     */
    private static Note note(String titleDe, String subtitleDe, String textIt) {
        Note n = new Note();
        n.InfoID = "STA-1";
        n.ProviderCode = "STA";
        n.CreationDate = new Date(1000);
        n.ExpirationDate = new Date(2000);
        n.Title_de = titleDe;
        n.Subtitle_de = subtitleDe;
        n.Text_de = "<p>Text</p>";
        n.Title_it = "Titolo";
        n.Subtitle_it = "Sottotitolo";
        n.Text_it = textIt;
        return n;
    }

    /**
     * The flag is set on the object before updateRead receives it; the tests then check the stored
     * row through countUnread or select, not the object.
     */
    private static void markRead(SQLiteDatabase db, Note n) {
        n.Read = true;
        NoteRepository.updateRead(db, n);
    }

    @Test
    public void noteUpdateMarksUnreadOnlyWhenTitleOrTextChangedAndDeleteTakesOneNote() {
        // The return value of update is what the assertions below count: 0 when only the subtitle
        // differs, 1 when the German title or the Italian text differs.
        SQLiteDatabase db = db();
        Note n = note("Titel", "Untertitel", "Testo");
        NoteRepository.insert(db, n);
        assertEquals(1, NoteRepository.countUnread(db));
        markRead(db, n);
        assertEquals(0, NoteRepository.countUnread(db));

        // A changed subtitle alone is no change: still read, old subtitle kept.
        assertEquals(0, NoteRepository.update(db, note("Titel", "Neu", "Testo")));
        Note stored = NoteRepository.select(db, "STA-1", "de");
        assertTrue(stored.Read);
        assertEquals("Untertitel", stored.Subtitle);

        // A new German title counts as a change: update returns 1, the note is unread again and
        // the new subtitle is stored along with it.
        assertEquals(1, NoteRepository.update(db, note("Titel 2", "Neu", "Testo")));
        stored = NoteRepository.select(db, "STA-1", "de");
        assertFalse(stored.Read);
        assertEquals("Titel 2", stored.Title);
        assertEquals("Neu", stored.Subtitle);

        markRead(db, stored);
        assertEquals(1, NoteRepository.update(db, note("Titel 2", "Neu", "Testo 2")));
        // Selecting with "it" fills Title, Subtitle and Text from the Italian fields, so this
        // shows that a change to the Italian text alone also marks the note unread.
        stored = NoteRepository.select(db, "STA-1", "it");
        assertFalse(stored.Read);
        assertEquals("Testo 2", stored.Text);
        assertEquals(1, NoteRepository.countUnread(db));

        // Deleting by id removes that note alone.
        Note other = note("Titel", "Untertitel", "Testo");
        other.InfoID = "7";
        NoteRepository.insert(db, other);
        // delete takes a numeric id, which is why the second note uses InfoID "7"; the result 1
        // and the surviving "Titel 2" show that one row went and the other stayed.
        assertEquals(1, NoteRepository.delete(db, 7));
        assertNull(NoteRepository.select(db, "7", "de"));
        assertEquals("Titel 2", NoteRepository.select(db, "STA-1", "de").Title);
    }

    @Test
    public void noteAndZoneParsing() throws JSONException {
        Note n = new Note(new JSONObject("{infoID: 'SAD-1', providerCode: 'SAD',"
                + " lastModificationTime: {itdDate: {day: 5, month: 3, year: 2026}, itdTime: {hour: 9, minute: 7}},"
                + " infoLink: [{language: 'de', infoLinkText: 'Titel', subject: 'Betreff', content: '<p>Text</p>'},"
                + " {language: 'It', infoLinkText: 'Titolo', content: 'Testo'}, {language: 'EN', infoLinkText: 'Title'}]}"));
        // GregorianCalendar counts months from 0, so (2026, 2, 5, 9, 7) is 5 March 2026 09:07, the
        // month 3 given in the JSON; no expiration in the JSON gives a null ExpirationDate.
        assertEquals(new GregorianCalendar(2026, 2, 5, 9, 7).getTime(), n.CreationDate);
        assertNull(n.ExpirationDate);
        assertEquals("Titel", n.Title_de);
        assertEquals("Betreff", n.Subtitle_de);
        assertEquals("<p>Text</p>", n.Text_de);
        // The entry with language 'It' fills the Italian fields, so the language match ignores
        // case; that entry has no subject, hence the null Italian subtitle.
        assertEquals("Titolo", n.Title_it);
        assertNull(n.Subtitle_it);
        assertEquals("Testo", n.Text_it);
        assertFalse(n.Read);

        // Zones use short keys: n is the description and t the timetable list; within a timetable
        // n, t, df, dt and u become Code, Title, ValidFrom, ValidTo and URL, as the joined string
        // below shows.
        Zone zone = Zone.deserializeArray(new JSONArray("[{id: 7, n: 'Vinschgau', t: [{n: '250', t: 'Mals - Meran',"
                + " df: '14.12.2025', dt: '11.12.2027', u: 'http://host/250.pdf'}]}]")).get(0);
        assertEquals(7, zone.ID);
        assertEquals("Vinschgau", zone.Description);
        TimeTable t = zone.TimeTables.get(0);
        assertEquals("250|Mals - Meran|14.12.2025|11.12.2027|http://host/250.pdf",
                String.join("|", t.Code, t.Title, t.ValidFrom, t.ValidTo, t.URL));
        // The second timetable lacks its u key, and the whole zone then fails with JSONException
        // instead of skipping that entry.
        assertThrows(JSONException.class, () -> new Zone(new JSONObject(
                "{id: 8, n: 'X', t: [{n: '1', t: 'A', df: 'B', dt: 'C', u: 'D'}, {n: '2', t: 'A', df: 'B', dt: 'C'}]}")));
    }

    @Test
    public void dateFormats() {
        Date d = new GregorianCalendar(2026, 2, 5, 9, 7).getTime();
        // NoteStringToDate reads "dd/MM/yyyy - HH:mm"; ValidityStringToDate reads "yyyyMMdd" and
        // gives midnight of that day.
        assertEquals(d, DateConversions.NoteStringToDate("05/03/2026 - 09:07"));
        assertEquals(new GregorianCalendar(2025, 11, 14).getTime(), DateConversions.ValidityStringToDate("20251214"));
        // On text it cannot parse, ValidityStringToDate returns the current time, so the result is
        // bracketed between two clock reads.
        long before = System.currentTimeMillis();
        long fallback = DateConversions.ValidityStringToDate("unknown").getTime();
        assertTrue(fallback >= before && fallback <= System.currentTimeMillis());
        // The ".123" fraction does not reach the result: the expected date has seconds 30 and zero
        // milliseconds.
        assertEquals(new GregorianCalendar(2026, 2, 5, 9, 7, 30).getTime(), DateConversions.SQLStringToDate("2026-03-05T09:07:30.123"));
        // The expected weekday comes from the default locale, so both full dates must start with
        // that same abbreviation whatever Locale is passed; only the separator differs, dots for
        // GERMANY and slashes for ITALIAN.
        String day = new SimpleDateFormat("EEE").format(d);
        assertEquals(day + ", 05.03.2026", DateConversions.DateToCustomizedFullDate(d, Locale.GERMANY));
        assertEquals(day + ", 05/03/2026", DateConversions.DateToCustomizedFullDate(d, Locale.ITALIAN));
        assertEquals("09:07", DateConversions.DateToShortTime(d));
    }

    /**
     * Every node gets the same coordinates, country and train and cableway types; the zone names
     * come from the names, e.g. node(1001, "Meran", "Merano") has Zone_it "Merano zona".
     */
    private static Node node(long id, String de, String it) {
        Node n = new Node();
        n.ID = id;
        n.Name = n.Name_de = de;
        n.Name_it = it;
        n.Zone_de = de + " Zone";
        n.Zone_it = it + " zona";
        n.Longitude = 11.3;
        n.Latitude = 46.6;
        n.Country = "IT";
        n.isTypeTrain = true;
        n.isTypeCableway = true;
        n.Active = true;
        return n;
    }

    @Test
    public void schemaHoldsWhatTheRepositoriesWriteAndRead() {
        SQLiteDatabase db = db();
        Node meran = node(1001, "Meran", "Merano");
        Node bozen = node(1002, "Bozen", "Bolzano");
        NodeRepository.insert(db, meran);
        NodeRepository.insert(db, bozen);
        bozen.Name = bozen.Name_de = "Bozen Bahnhof";
        // update returns the number of rows changed, here exactly the one renamed node.
        assertEquals(1, NodeRepository.update(db, bozen));
        NodeRepository.incrementUsage(db, 1002);
        NodeRepository.updateFavourite(db, 1001, 1);
        // Selecting with "it" gives the Italian name and zone; coordinates must match exactly
        // (delta 0), and isTypeBus is false because the helper never sets it.
        Node read = NodeRepository.select(db, 1001, "it");
        assertEquals("Merano|Merano zona|IT", String.join("|", read.Name, read.Zone, read.Country));
        assertEquals(46.6, read.Latitude, 0);
        assertEquals(11.3, read.Longitude, 0);
        assertTrue(read.isTypeTrain && read.isTypeCableway && !read.isTypeBus && read.Active && read.isFavourite);
        // The first row of selectAll carrying the new name shows that update reached the stored
        // name column.
        assertEquals("Bozen Bahnhof", NodeRepository.selectAll(db, "de").get(0).Name);
        assertEquals(1001, NodeRepository.selectFavourites(db, "de").get(0).ID);
    }

    @Test
    public void missingUpgradeScriptFailsTheOpenAndKeepsTheVersion() {
        // The path comes from the singleton's database; the version is then lowered to 12 by
        // opening the same file directly.
        String path = db().getPath();
        SQLiteDatabase old = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        old.setVersion(12);
        old.close();
        // Built directly rather than through getInstance, so this manager opens the file afresh
        // and has to go from version 12; the open throws SQLException.
        assertThrows(SQLException.class, () -> new DBManager(RuntimeEnvironment.getApplication()).getWritableDatabase());
        // Reading the file again shows version 12 still stored, so the failed open did not move
        // the version forward.
        old = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(12, old.getVersion());
        old.close();
    }
}
