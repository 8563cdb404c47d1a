package com.galdavia.stfahrplan;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class NotesTest extends AppTestBase {

    /** What the drawer's News row shows as its badge ("" when hidden). */
    private static String newsBadge(BaseActivityNavigation screen) {
        View row = screen.drawerList.getAdapter().getView(2, null, screen.drawerList);
        View number = row.findViewById(R.id.listitemnavigation_txtNumber);
        return number.getVisibility() == View.VISIBLE ? text(row, R.id.listitemnavigation_txtNumber) : "";
    }

    private static String titleAt(ListView list, int position) {
        return text(list.getAdapter().getView(position, null, list), R.id.listItemNote_txtTitle);
    }

    @Test
    public void emptyDatabaseFetchesNotesThenOpenMarkReadRefreshAndSearch() {
        Notes notes = start(Notes.class, null);
        ListView list = notes.findViewById(R.id.notes_listView1);
        TextView lastUpdate = notes.findViewById(R.id.notes_txtLastUpdate);
        String stamped = notes.getString(R.string.notes_lastupdate);
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 3 && lastUpdate.getText().toString().startsWith(stamped)));
        // Newest first, titles in the station language "de".
        assertEquals("Waltherplatz: Umleitung", titleAt(list, 0));
        assertEquals("Bauarbeiten Bozen - Brixen", titleAt(list, 1));
        assertEquals("Haltestelle Mühlbach verlegt", titleAt(list, 2));
        assertEquals("3", newsBadge(notes));

        View row = list.getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.listItemNote_imgRead).getVisibility());
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.listItemNote_imgRead).getVisibility());
        assertEquals("2", newsBadge(notes));

        Intent intent = nextStarted(notes);
        assertEquals(NoteDetails.class.getName(), intent.getComponent().getClassName());
        assertEquals("SASA", intent.getStringExtra("ProviderCode"));
        assertEquals("Linie 3", intent.getStringExtra("NoteSubtitle"));
        assertNotNull(intent.getStringExtra("NoteDate"));
        NoteDetails details = start(NoteDetails.class, intent);
        assertEquals("Waltherplatz: Umleitung", text(details, R.id.notedetails_txtTitle));
        assertEquals("Source: SASA", text(details, R.id.notedetails_txtProvider));
        assertEquals("Wegen einer Veranstaltung hält die Linie 3 in der Weißgerbergasse.",
                text(details, R.id.notedetails_txtText).trim());

        // The menu refresh finds every note unchanged: the opened one stays read.
        Menu menu = ((Toolbar) notes.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.performIdentifierAction(R.id.menu_notes_refresh, 0));
        assertEquals(notes.getString(R.string.notes_updating), lastUpdate.getText().toString());
        assertTrue(idleUntil(() -> lastUpdate.getText().toString().startsWith(stamped)));
        ListAdapter refreshed = list.getAdapter();
        assertEquals(3, refreshed.getCount());
        assertEquals(View.INVISIBLE, refreshed.getView(0, null, list).findViewById(R.id.listItemNote_imgRead).getVisibility());
        assertEquals(View.VISIBLE, refreshed.getView(1, null, list).findViewById(R.id.listItemNote_imgRead).getVisibility());
        assertEquals("2", newsBadge(notes));

        // Search: a word only in one note's text, then one in another's title, in other case.
        MenuItem search = menu.findItem(R.id.menu_notes_search);
        assertTrue(search.expandActionView());
        idle();
        SearchView searchView = (SearchView) search.getActionView();
        searchView.setQuery("weißgerber", false);
        assertTrue(idleUntil(() -> refreshed.getCount() == 1));
        assertEquals("Waltherplatz: Umleitung", titleAt(list, 0));
        searchView.setQuery("MÜHLBACH", false);
        assertTrue(idleUntil(() -> refreshed.getCount() == 1 && titleAt(list, 0).equals("Haltestelle Mühlbach verlegt")));
        searchView.setQuery("", false);
        assertTrue(idleUntil(() -> refreshed.getCount() == 3));
    }

    @Test
    public void failedFirstFetchShowsErrorToastAndHint() {
        stopServer();
        Notes notes = start(Notes.class, null);
        SwipeRefreshLayout swipe = notes.findViewById(R.id.notes_swipeContainer);
        assertTrue(idleUntil(() -> ShadowToast.getLatestToast() != null));
        assertEquals(notes.getString(R.string.results_error1), ShadowToast.getTextOfLatestToast());
        assertEquals(notes.getString(R.string.notes_hint), text(notes, R.id.notes_txtLastUpdate));
        assertFalse(swipe.isRefreshing());
        assertEquals(0, ((ListView) notes.findViewById(R.id.notes_listView1)).getAdapter().getCount());
    }

    @Test
    public void importantMessageCardOpensItsText() {
        Main main = start(Main.class, null);
        View card = main.findViewById(R.id.importantMessage_card);
        assertTrue(idleUntil(() -> card.getVisibility() == View.VISIBLE));
        assertTrue(card.performClick());
        NoteDetails details = start(NoteDetails.class, nextStarted(main));
        assertEquals("Track works Bolzano - Brixen", text(details, R.id.notedetails_txtTitle));
        assertEquals("Replacement buses at night", text(details, R.id.notedetails_txtSubtitle));
        assertEquals("Between 22:00 and 05:00 some trains between Bolzano and Brixen are replaced by buses.",
                text(details, R.id.notedetails_txtText).trim());
        assertEquals(View.GONE, details.findViewById(R.id.notedetails_txtProvider).getVisibility());
    }
}
