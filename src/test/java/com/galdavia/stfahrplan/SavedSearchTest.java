/*
 * Follows one user path across two screens. After the tariff preference is set and a sync has run,
 * Results starts from a search built by ResultsTest's helpers, the toolbar save action stores it,
 * SavedResults lists it, tapping the row reopens Results after the test server is stopped, and the
 * delete icon with a confirmation empties the list. The order matters: the search must be saved
 * before SavedResults starts, and stopServer comes before the reopen, so the second results screen
 * works without the server.
 */
package com.galdavia.stfahrplan;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.galdavia.stfahrplan.utils.SyncManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static com.galdavia.stfahrplan.ResultsTest.expand;
import static com.galdavia.stfahrplan.ResultsTest.journey;
import static com.galdavia.stfahrplan.ResultsTest.list;
import static com.galdavia.stfahrplan.ResultsTest.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Save a search from Results, list it, open it again without network, delete it after confirming. */
@Config(qualifiers = "h1200dp")
public class SavedSearchTest extends AppTestBase {

    /**
     * Gives false both when the menu has no save item yet and when it is hidden.
     */
    static boolean saveShown(Toolbar toolbar) {
        MenuItem save = toolbar.getMenu().findItem(R.id.menu_results_save);
        return save != null && save.isVisible();
    }

    @Test
    public void saveListReopenOfflineAndDeleteSearch() {
        // commit writes the tariff synchronously before the sync and the screens read it; the
        // saved row later shows it as "AltoAdige Pass".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("tariff", "ALTOADIGEPASS").commit();
        // run is called directly on the test thread, so the sync is complete before Results
        // starts.
        new SyncManager(RuntimeEnvironment.getApplication()).run();
        Results r = start(Results.class, search(1001, "Meran", 1002, "Bozen Bahnhof", 1, 8, 0, true, 9));
        Toolbar toolbar = r.findViewById(R.id.toolbar);
        // The save item comes with the first results (and not with a saved search's, below).
        assertTrue(idleUntil(() -> saveShown(toolbar)));
        assertEquals("6 connections", r.getTitle().toString());
        // Fires the save action the way a tap would; the snackbar text confirms it, and after
        // idling the save item is hidden.
        toolbar.getMenu().performIdentifierAction(R.id.menu_results_save, 0);
        assertTrue(idleUntil(() -> r.findViewById(com.google.android.material.R.id.snackbar_text) != null));
        assertEquals("Search saved to Saved searches.", text(r.findViewById(android.R.id.content), com.google.android.material.R.id.snackbar_text));
        idle();
        assertFalse(saveShown(toolbar));

        SavedResults saved = start(SavedResults.class, null);
        ListView searches = saved.findViewById(R.id.savedResults_listView1);
        idle();
        assertEquals(1, searches.getAdapter().getCount());
        // getChildAt works only on laid-out rows; the h1200dp qualifier gives the list room for
        // them.
        View row = searches.getChildAt(0);
        assertEquals("Meran \u2192 Bozen Bahnhof", text(row, R.id.search_txtTitle));
        assertEquals("AltoAdige Pass", text(row, R.id.search_txtTariff));

        stopServer();
        // The click only records the intent; nextStarted fetches it and the test starts Results
        // from it itself.
        searches.performItemClick(row, 0, 0);
        Intent open = nextStarted(saved);
        Results again = start(Results.class, open);
        assertTrue(idleUntil(() -> again.getTitle().toString().equals("6 connections")));
        ExpandableListView exp = list(again);
        // Same times as the first run, e.g. 08:10 to 08:48 gives the 0:38 shown last.
        assertEquals("08:10 08:48 0 0:38", journey(exp.getChildAt(0)));
        assertEquals("08:40 09:18 0 0:38", journey(exp.getChildAt(1)));
        View[] tracks = expand(exp, 0);
        assertEquals("Trenitalia (Regional)", text(tracks[0], R.id.itemtrack_txtOperator));
        assertEquals("10610", text(tracks[0], R.id.itemtrack_txtTrainNr));
        assertEquals("2.50 \u20ac", text(tracks[0], R.id.itemtrack_txtPrice));
        // The reopened results have no list footer and no save action, unlike the first run.
        assertEquals(0, exp.getFooterViewsCount());
        assertFalse(saveShown(again.findViewById(R.id.toolbar)));

        // The delete icon sits in the same row; the confirmation shows the search_delete text, and
        // only the positive button removes the search, after which the list is empty and the empty
        // text is visible.
        row.findViewById(R.id.search_imgDelete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(saved.getString(R.string.search_delete), text(confirm.getWindow().getDecorView(), android.R.id.message));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, searches.getAdapter().getCount());
        assertEquals(View.VISIBLE, saved.findViewById(R.id.savedResults_txtEmpty).getVisibility());
    }
}
