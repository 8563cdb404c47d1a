package com.galdavia.stfahrplan;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MainTest extends AppTestBase {

    @Test
    public void startShowsSearchFormWithSyncedStationsAndMessage() {
        Main main = start(Main.class, null);
        assertNotNull(main.findViewById(R.id.main_btnSearch));
        AutoCompleteTextView startField = main.findViewById(R.id.main_autocompleteStart);
        View card = main.findViewById(R.id.importantMessage_card);
        assertTrue(idleUntil(() -> startField.getAdapter() != null && card.getVisibility() == View.VISIBLE));
        assertEquals(11, startField.getAdapter().getCount());
        assertEquals("Track works Bolzano - Brixen", ((TextView) main.findViewById(R.id.importantMessage_title)).getText().toString());
    }
}
