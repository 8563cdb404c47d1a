package com.galdavia.stfahrplan;

import android.widget.TextView;

import org.junit.Test;

import java.text.DateFormat;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AboutTest extends AppTestBase {

    private static String medium(int year, int month, int day) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new GregorianCalendar(year, month - 1, day).getTime());
    }

    @Test
    public void aboutShowsVersionAndValidityRange() {
        About about = start(About.class, null);
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_txtVersion)).getText().toString());
        TextView validity = about.findViewById(R.id.about_txtValidity);
        assertTrue(idleUntil(() -> validity.isShown()));
        assertEquals(medium(2025, 12, 14) + " - " + medium(2027, 12, 11), validity.getText().toString());
    }

    @Test
    public void aboutShowsErrorWhenValidityCannotBeRead() {
        stopServer();
        About about = start(About.class, null);
        TextView validity = about.findViewById(R.id.about_txtValidity);
        assertTrue(idleUntil(() -> validity.isShown()));
        assertEquals(about.getString(R.string.results_error1), validity.getText().toString());
    }

}
