/*
 * Exercises the settings screen under Robolectric. Each test seeds or reads the default
 * SharedPreferences and changes values through the preference fragment, using choose for list
 * preferences. It then checks the summaries, the stored values, and how Main and the night mode
 * react. The theme check changes the night mode, which is static for the whole process, so
 * followSystemTheme puts it back after every test.
 */
package com.galdavia.stfahrplan;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends AppTestBase {

    /**
     * Without this reset, a test run after the theme check would start its screens in dark mode.
     */
    @After
    public void followSystemTheme() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** Opens the list preference's dialog and picks the entry at the given position. */
    private static void choose(ListPreference preference, int position) {
        // performClick opens the list dialog. idle runs the main looper so the dialog is showing
        // before it is fetched.
        preference.performClick();
        idle();
        // The cast relies on the preference dialog being an AppCompat AlertDialog.
        ListView choices = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row view, the position and the id all take the same index.
        choices.performItemClick(choices.getChildAt(position), position, position);
        // Idling lets the click store the value and close the dialog before the caller reads the
        // summary.
        idle();
    }

    @Test
    public void settingsShowAndStoreTariffThemeAndSwitches() {
        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the value is stored before the screen reads it on
        // creation.
        stored.edit().putString("tariff", "ALTOADIGEPASS").commit();
        Preferences screen = start(Preferences.class, null);
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.preferences_content);
        ListPreference tariff = settings.findPreference("tariff");
        // The stored key ALTOADIGEPASS is shown by its entry label, which proves the summary
        // follows what is stored.
        assertEquals("AltoAdige Pass", tariff.getSummary().toString());
        choose(tariff, 2);
        assertEquals("Senior", tariff.getSummary().toString());
        // Entry 2 stores its key SENIOR, not its label.
        assertEquals("SENIOR", stored.getString("tariff", null));

        // Privacy options go to the consent stand-in, which has no form and reports that.
        settings.findPreference("showPersonalizedAds").performClick();
        // The check needs the app to log the form error's message under the tag stfahrplan.
        assertTrue(ShadowLog.getLogsForTag("stfahrplan").stream().anyMatch(l -> l.msg.contains("No privacy options form")));

        // These are parallel arrays: each key at index i has its expected default at index i, with
        // nothing stored. Only the seek bar starts off.
        String[] switches = {"showtrainnr", "showdelay", "showtrackduration", "showseekbar"};
        boolean[] defaults = {true, true, true, false};
        for (int i = 0; i < switches.length; i++) {
            // The key is passed as the message, so a failure names the switch.
            assertEquals(switches[i], defaults[i], ((TwoStatePreference) settings.findPreference(switches[i])).isChecked());
        }
        // Main reads showseekbar when it starts, so a fresh Main is started before and after the
        // toggle.
        Main before = start(Main.class, null);
        assertEquals(View.GONE, before.findViewById(R.id.card_seekbar).getVisibility());
        // A click flips the switch and stores true straight away.
        settings.findPreference("showseekbar").performClick();
        assertTrue(stored.getBoolean("showseekbar", false));
        Main after = start(Main.class, null);
        assertEquals(View.VISIBLE, after.findViewById(R.id.card_seekbar).getVisibility());

        // Dark applies at once: the screen is recreated with its settings restored.
        ListPreference theme = settings.findPreference("theme");
        assertEquals("Follow system", theme.getSummary().toString());
        choose(theme, 2);
        // Entry 2 stores the string "2", and the night mode becomes MODE_NIGHT_YES.
        assertEquals("2", stored.getString("theme", null));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Changing the night mode recreates the activity, so screen is the old instance. The new
        // one is found among the resumed activities.
        Preferences now = (Preferences) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
                .stream().filter(a -> a instanceof Preferences).findFirst().get();
        assertNotSame(screen, now);
        PreferenceFragmentCompat recreated = (PreferenceFragmentCompat) now.getSupportFragmentManager().findFragmentById(R.id.preferences_content);
        // The recreated fragment reads the stored "2" back as Dark.
        assertEquals("Dark", recreated.findPreference("theme").getSummary().toString());
        // The next start applies the stored theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        ((FahrplanApplication) RuntimeEnvironment.getApplication()).onCreate();
        // After the reset above, only the application's onCreate can have set dark again from the
        // stored value.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void consentAnswerAfterLeavingTheSettingsIsIgnored() {
        // Drives the screen through its whole lifecycle. idle then runs whatever it posted to the
        // main looper, such as a consent answer, after it is destroyed. The test fails if that
        // late work throws.
        ActivityController<Preferences> left = Robolectric.buildActivity(Preferences.class).create().start().resume();
        left.pause().stop().destroy();
        idle();
        assertTrue(left.get().isDestroyed());
    }
}
