package com.galdavia.stfahrplan;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TimetablesTest extends AppTestBase {

    /** The shown snackbar's text, or null when none shows. */
    private static String snackbarText(TimeTableDownloads screen) {
        View text = screen.findViewById(com.google.android.material.R.id.snackbar_text);
        // isShown also rejects a view that exists but is hidden, so null means no snackbar is
        // visible.
        return text == null || !text.isShown() ? null : ((TextView) text).getText().toString();
    }

    @Test
    public void zonesListTheirTimetablesAndAClickDownloadsAndOpensThePdf() throws Exception {
        TimeTableDownloads screen = start(TimeTableDownloads.class, null);
        ExpandableListView list = screen.findViewById(R.id.timetabledownloads_expandableListView1);
        // Zones arrive asynchronously, so the adapter stays null until the load ends.
        assertTrue(idleUntil(() -> list.getExpandableListAdapter() != null));
        ExpandableListAdapter zones = list.getExpandableListAdapter();
        assertEquals(2, zones.getGroupCount());
        assertEquals("Bozen und Umgebung", text(list.getChildAt(0), R.id.itemtimetablezone_txtTitle));
        assertEquals("Eisacktal", text(list.getChildAt(1), R.id.itemtimetablezone_txtTitle));

        // Expanding group 0 puts its three children at flat rows 1 to 3, after the group row at 0.
        assertTrue(list.performItemClick(list.getChildAt(0), 0, 0));
        idle();
        assertEquals(3, zones.getChildrenCount(0));
        View row = list.getChildAt(1);
        assertEquals("100", text(row, R.id.txt_number));
        // The number sits on its badge, which is at least as wide as the number.
        assertTrue(row.findViewById(R.id.img_number).getWidth() >= row.findViewById(R.id.txt_number).getWidth());
        assertEquals("Meran - Bozen", text(row, R.id.itemtimetablepdf_txtTimetable));
        assertEquals("Valid: 14.12.2025 - 11.12.2027", text(row, R.id.itemtimetablepdf_txtValidity));
        assertEquals("Nightliner Bozen - Leifers", text(list.getChildAt(3), R.id.itemtimetablepdf_txtTimetable));

        // The previous dialog is kept so the next check proves a new progress dialog opened.
        Dialog before = ShadowDialog.getLatestDialog();
        list.performItemClick(row, 1, list.getItemIdAtPosition(1));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertNotSame(before, progress);
        assertTrue(progress.isShowing());
        // The success message is formatted with the app name.
        String saved = screen.getString(R.string.timetabledownloads_success, "ST Fahrplan");
        // The snackbar shows only after the download, by which time progress is 100 and the dialog
        // is closed.
        assertTrue(idleUntil(() -> saved.equals(snackbarText(screen))));
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        // The file takes the timetable title as its name, in the app's external files folder.
        // ISO-8859-1 maps each byte to one char, so the header can be checked.
        File pdf = new File(screen.getExternalFilesDir(null), "Meran - Bozen.pdf");
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));

        TextView open = screen.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("Open", open.getText().toString());
        // The viewer receives a content URI from the app's provider with read permission granted,
        // rather than a file path.
        open.performClick();
        Intent view = nextStarted(screen);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri uri = view.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.galdavia.stfahrplan.provider", uri.getAuthority());
        assertEquals("Meran - Bozen.pdf", uri.getLastPathSegment());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Nothing can show PDFs: the start is refused and the message dialog shows instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, Robolectric refuses intents that nothing resolves. The app
        // handles the refusal by showing its error dialog.
        open.performClick();
        idle();
        Dialog message = ShadowDialog.getLatestDialog();
        assertTrue(message.isShowing());
        assertEquals(screen.getString(R.string.timetabledownloads_erroropening), text(message.getWindow().getDecorView(), android.R.id.message));
    }

    @Test
    public void unreachableServiceOffersRetryThatLoadsTheZones() throws Exception {
        // Stopping the server first makes the initial zone load fail.
        stopServer();
        TimeTableDownloads screen = start(TimeTableDownloads.class, null);
        String error = screen.getString(R.string.results_error1);
        assertTrue(idleUntil(() -> error.equals(snackbarText(screen))));
        ExpandableListView list = screen.findViewById(R.id.timetabledownloads_expandableListView1);
        // No adapter is set when the load fails.
        assertNull(list.getExpandableListAdapter());

        // A new server on the same data is started, and pointApp directs the app to it again.
        server = StandInServer.start(new File("stubs/server/data"));
        server.pointApp();
        TextView retry = screen.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("Retry", retry.getText().toString());
        // Retry repeats the zone load.
        retry.performClick();
        assertTrue(idleUntil(() -> list.getExpandableListAdapter() != null));
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());

        // A download that fails says so and offers no file to open.
        stopServer();
        // Group 0 is expanded so its first timetable sits at flat row 1.
        assertTrue(list.performItemClick(list.getChildAt(0), 0, 0));
        idle();
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The dialog also closes when the download fails, which bounds the wait.
        assertTrue(idleUntil(() -> !progress.isShowing()));
        // The extra idle lets the error snackbar show. It reuses the load-failure text.
        idle();
        assertEquals(error, snackbarText(screen));
    }
}
