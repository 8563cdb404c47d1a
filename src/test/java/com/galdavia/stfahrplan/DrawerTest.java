package com.galdavia.stfahrplan;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class DrawerTest extends AppTestBase {

    @Test
    public void drawerEntriesOpenTheirScreensAndHelpShowsItsText() {
        Map<String, Class<?>> screens = new HashMap<>();
        screens.put("Search", Main.class);
        screens.put("Saved searches", SavedResults.class);
        screens.put("News", Notes.class);
        screens.put("Timetables", TimeTableDownloads.class);
        screens.put("Help", Help.class);
        screens.put("Settings", Preferences.class);
        screens.put("About", About.class);
        screens.put("Privacy", null);

        Help help = start(Help.class, null);
        assertEquals(help.getString(R.string.help_text), text(help, R.id.help_txtText));
        ListView drawer = help.findViewById(R.id.navigation_listView1);
        assertEquals(8, drawer.getCount());
        for (int i = 0; i < drawer.getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            String title = ((TextView) row.findViewById(R.id.listitemnavigation_txtTitle)).getText().toString();
            drawer.performItemClick(row, i, i);
            Intent opened = nextStarted(help);
            if (screens.get(title) != null) {
                assertEquals(title, screens.get(title).getName(), opened.getComponent().getClassName());
            } else {
                assertEquals(title, "Privacy");
                assertEquals(Intent.ACTION_VIEW, opened.getAction());
                assertEquals(Uri.parse(help.getString(R.string.url_privacy)), opened.getData());
            }
        }
    }

    @Test
    public void updateButtonShowsOnlyForAHigherStoredVersion() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("CurrentVersion", 1).commit();
        Help current = start(Help.class, null);
        assertEquals(View.GONE, current.findViewById(R.id.navigation_btnUpdate).getVisibility());
        assertEquals(View.GONE, current.findViewById(R.id.navigation_txtNewVersion).getVisibility());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("CurrentVersion", 2).commit();
        Help outdated = start(Help.class, null);
        assertEquals(View.VISIBLE, outdated.findViewById(R.id.navigation_btnUpdate).getVisibility());
        assertEquals(View.VISIBLE, outdated.findViewById(R.id.navigation_txtNewVersion).getVisibility());
        outdated.findViewById(R.id.navigation_btnUpdate).performClick();
        assertEquals(Intent.ACTION_VIEW, nextStarted(outdated).getAction());
    }
}
