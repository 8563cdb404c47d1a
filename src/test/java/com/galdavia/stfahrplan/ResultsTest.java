package com.galdavia.stfahrplan;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.galdavia.stfahrplan.utils.SyncManager;
import com.galdavia.stfahrplan.webservice.GetDelay;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Results as Main starts it, later results, live delays, sharing and the failure path. */
@Config(qualifiers = "h1200dp")
public class ResultsTest extends AppTestBase {

    /** The intent Main builds for a search at day+days, hh:mm local time. */
    static Intent search(long from, String fromName, long to, String toName, int days, int hh, int mm, boolean departure, int maxChanges) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        c.set(Calendar.HOUR_OF_DAY, hh);
        c.set(Calendar.MINUTE, mm);
        return new Intent(RuntimeEnvironment.getApplication(), Results.class).putExtra("SearchType", 0)
                .putExtra("StartJourney", fromName).putExtra("StartJourneyID", from)
                .putExtra("DestinationJourney", toName).putExtra("DestinationJourneyID", to)
                .putExtra("SearchDateTime", c.getTimeInMillis()).putExtra("IsStartTime", departure)
                .putExtra("SearchMode", 0).putExtra("MaxChanges", maxChanges);
    }

    /** Stations synchronised into the database as Main's start does, then Results shown until its title has the count. */
    static Results results(Intent intent) {
        new SyncManager(RuntimeEnvironment.getApplication()).run();
        Results r = start(Results.class, intent);
        assertTrue(idleUntil(() -> String.valueOf(r.getTitle()).contains("connection")));
        return r;
    }

    static ExpandableListView list(Results r) {
        return r.findViewById(R.id.results_expandableListView1);
    }

    static String journey(View row) {
        return text(row, R.id.itemjourney_txtStartValue) + " " + text(row, R.id.itemjourney_txtArrivalValue) + " "
                + text(row, R.id.itemjourney_txtChanges) + " " + text(row, R.id.itemjourney_txtDurationValue);
    }

    /** Expands the group by clicking its row; returns the rows of its tracks. */
    static View[] expand(ExpandableListView exp, int group) {
        int flat = exp.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        exp.performItemClick(exp.getChildAt(flat), flat, group);
        idle();
        int n = exp.getExpandableListAdapter().getChildrenCount(group);
        View[] rows = new View[n];
        for (int i = 0; i < n; i++) rows[i] = exp.getChildAt(flat + 1 + i);
        return rows;
    }

    static String track(View row) {
        return text(row, R.id.itemtrack_txtOperator) + "|" + text(row, R.id.itemtrack_txtTrainNr) + "|" + text(row, R.id.itemtrack_txtDirection)
                + "|" + text(row, R.id.itemtrack_txtStartTime) + " " + text(row, R.id.itemtrack_txtStartTitle) + " " + text(row, R.id.itemtrack_txtStartPlatform)
                + "|" + text(row, R.id.itemtrack_txtArrivalTime) + " " + text(row, R.id.itemtrack_txtDestinationTitle) + " " + text(row, R.id.itemtrack_txtDestinationPlatform)
                + "|" + text(row, R.id.itemtrack_txtDurationValue);
    }

    @Test
    public void searchListsDirectAndChangeTripsWithTracksAndTariffPrice() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("tariff", "SENIOR").commit();
        // A fast answer: the task's background work runs inside execute(), while the tariff of an earlier screen is still set.
        Results.tariff = "STANDARD";
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Results r = results(search(1001, "Meran", 1002, "Bozen Bahnhof", 1, 8, 0, true, 9));
        ExpandableListView exp = list(r);
        assertEquals("6 connections", r.getTitle().toString());
        assertEquals("08:10 08:48 0 0:38", journey(exp.getChildAt(0)));
        assertEquals("08:40 09:18 0 0:38", journey(exp.getChildAt(1)));
        View[] tracks = expand(exp, 0);
        assertEquals(1, tracks.length);
        assertEquals("Trenitalia (Regional)|10610|Direction: Bozen Bahnhof|08:10 Meran Bay platform|08:48 Bozen Bahnhof 5|0:38", track(tracks[0]));
        assertEquals("2.05 \u20ac", text(tracks[0], R.id.itemtrack_txtPrice));
        assertEquals(1, exp.getFooterViewsCount());

        r = results(search(1001, "Meran", 1006, "Brixen", 1, 8, 0, true, 1));
        exp = list(r);
        assertEquals("6 connections", r.getTitle().toString());
        assertEquals("Max. changes: 1", r.getSupportActionBar().getSubtitle().toString());
        assertEquals("08:40 10:07 1 1:27", journey(exp.getChildAt(0)));
        tracks = expand(exp, 0);
        assertEquals("Trenitalia (Regional)|10612|Direction: Bozen Bahnhof|08:40 Meran Bay platform|09:18 Bozen Bahnhof 5|0:38", track(tracks[0]));
        assertEquals("Trenitalia (Regional Express)|2406|Direction: Innsbruck Hbf|09:25 Bozen Bahnhof 2|10:07 Brixen 2|0:42", track(tracks[1]));
        assertEquals("3.75 \u20ac", text(tracks[1], R.id.itemtrack_txtPrice));

        // No change allowed: nothing between the two lines; an arrival search offers no later results.
        r = results(search(1001, "Meran", 1006, "Brixen", 1, 10, 30, false, 0));
        assertEquals("0 connections", r.getTitle().toString());
        assertEquals(0, list(r).getFooterViewsCount());
    }

    @Test
    public void footerLoadsNextTripsOfSessionOnceWithoutWalkOnlyTrips() {
        // 1002-1003: the planner also answers a walk-only trip, which the list leaves out.
        Results r = results(search(1002, "Bozen Bahnhof", 1003, "Waltherplatz", 1, 8, 0, true, 9));
        ExpandableListView exp = list(r);
        assertEquals("5 connections", r.getTitle().toString());
        View footer = exp.getChildAt(5);
        assertEquals(R.id.listitemresultsfooter, footer.getId());
        footer.performClick();
        assertTrue(idleUntil(() -> r.getTitle().toString().equals("9 connections")));
        StringBuilder shown = new StringBuilder();
        for (int g = 0; g < 9; g++) shown.append(journey(exp.getChildAt(g))).append(", ");
        assertEquals("08:00 08:05 0 0:05, 08:15 08:20 0 0:05, 08:30 08:35 0 0:05, 08:45 08:50 0 0:05, 09:00 09:05 0 0:05, "
                + "09:15 09:20 0 0:05, 09:30 09:35 0 0:05, 09:45 09:50 0 0:05, 10:00 10:05 0 0:05, ", shown.toString());
        assertEquals(0, exp.getFooterViewsCount());
    }

    /** Sets the default time zone so that the local time now is hour:xx; returns the previous zone. */
    static TimeZone localHour(int hour) {
        TimeZone previous = TimeZone.getDefault();
        int offset = hour - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        if (offset > 12) offset -= 24;
        if (offset < -11) offset += 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
        return previous;
    }

    @Test
    public void runningTrainShowsDelayOnTrackAndJourneyAndInSharedText() {
        // At 15:xx train 2417 (Innsbruck 14:25 - Bozen 16:30, 3 min late) is running; 10645 leaves Bozen at 16:40.
        TimeZone previous = localHour(15);
        try {
            Results r = results(search(1010, "Innsbruck Hbf", 1001, "Meran", 0, 14, 20, true, 9));
            ExpandableListView exp = list(r);
            assertEquals("14:25 17:18 1 2:53", journey(exp.getChildAt(0)));
            expand(exp, 0);
            assertTrue(idleUntil(() -> text(exp.getChildAt(1), R.id.itemtrack_txtDelay).equals("Delay: 3 min")
                    && text(exp.getChildAt(2), R.id.itemtrack_txtDelay).equals("Not started yet")));
            ImageView clock = exp.getChildAt(0).findViewById(R.id.itemjourney_imgClock);
            assertEquals(View.VISIBLE, clock.getVisibility());
            assertEquals(R.drawable.clock, shadowOf(clock.getDrawable()).getCreatedFromResId());

            exp.getChildAt(2).findViewById(R.id.itemtrack_imgShare).performClick();
            Intent chooser = nextStarted(r);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("Innsbruck Hbf (14:25) - Bozen Bahnhof (16:30); Delay: 3'\nBozen Bahnhof (16:40) - Meran (17:18)\n",
                    share.getStringExtra(Intent.EXTRA_TEXT));
        } finally {
            TimeZone.setDefault(previous);
        }
    }

    @Test
    public void getDelayStateCodes() throws Exception {
        TimeZone previous = localHour(15);
        try {
            assertEquals(-1, GetDelay.call("10650"));   // Meran 18:10
            assertEquals(-2, GetDelay.call("10600"));   // Meran 05:40 - Bozen 06:18
            assertEquals(-3, GetDelay.call("10625"));   // cancelled
            assertEquals(3, GetDelay.call("2417"));     // running, 3 min late
            assertEquals(-4, GetDelay.call("99999"));   // unknown number
            stopServer();
            assertEquals(-4, GetDelay.call("2417"));
        } finally {
            TimeZone.setDefault(previous);
        }
    }

    @Test
    public void unreachableServiceShowsErrorText() {
        stopServer();
        Results r = start(Results.class, search(1001, "Meran", 1002, "Bozen Bahnhof", 1, 8, 0, true, 9));
        assertTrue(idleUntil(() -> r.findViewById(com.google.android.material.R.id.snackbar_text) != null));
        assertEquals(r.getString(R.string.results_error1), text(r.findViewById(android.R.id.content), com.google.android.material.R.id.snackbar_text));
        assertEquals(0, list(r).getExpandableListAdapter().getGroupCount());
    }
}
