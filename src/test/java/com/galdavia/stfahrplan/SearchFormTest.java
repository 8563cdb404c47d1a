/*
 * Drives the Main search form the way a user does under Robolectric. shown and settle make the
 * window focused and visible and advance frames at vsync pace, so dropdowns, dialogs and slider
 * touches behave as on a device; type, pick, click and menu build on settle. openMain waits until
 * the start field has an adapter, and pick depends on type having just opened the latest list
 * popup. The tests cover station validation, the intent handed to Results, the options kept for
 * the next visit, swapping and clearing the fields, and the time slider with its labels.
 */
package com.galdavia.stfahrplan;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewRootImpl;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.test.platform.app.InstrumentationRegistry;

import com.galdavia.stfahrplan.entities.Node;
import com.galdavia.stfahrplan.utils.TimeLabelFormatter;
import com.google.android.material.chip.Chip;
import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class SearchFormTest extends AppTestBase {

    /** Robolectric adds windows unfocused and not visible; a device shows them, so dropdowns can open. */
    static <T extends Activity> T shown(T screen) {
        settle(() -> true);
        // The first settle lets the window lay out before its root is taken; focus and visibility
        // are then set on that root and frames run again so the views react.
        ViewRootImpl root = screen.getWindow().getDecorView().getViewRootImpl();
        ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
        // handleAppVisibility is not public, so it is called by name through reflection.
        ReflectionHelpers.callInstanceMethod(root, "handleAppVisibility", ClassParameter.from(boolean.class, true));
        settle(() -> true);
        return screen;
    }

    /**
     * Runs at least 20 frames, then more until the condition holds (background work goes on
     * meanwhile). Frames come at vsync as on a device, with real view animations: Robolectric
     * would otherwise draw inside a tap, step animations itself and keep drawing a focused window.
     */
    static boolean settle(BooleanSupplier condition) {
        ShadowView.setUseRealViewAnimations(true);
        // With the choreographer paused, frames come only when the looper clock is advanced below,
        // not during a tap.
        ShadowChoreographer.setPaused(true);
        try {
            // Wall-clock limit of 15 seconds, counted in nanoseconds.
            long deadline = System.nanoTime() + 15_000_000_000L;
            for (int frame = 1; ; frame++) {
                // Each turn moves the main looper clock by 16 ms, about one 60 Hz frame.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                // The condition is first checked at frame 20, so at least 20 frames (320 ms of
                // looper time) run even when it already holds.
                if (frame >= 20 && condition.getAsBoolean()) {
                    return true;
                }
                if (System.nanoTime() > deadline) {
                    return false;
                }
                // From frame 20 on, the loop also waits 10 ms of real time so background threads
                // can get ahead; earlier frames run back to back.
                Thread.sleep(frame >= 20 ? 10 : 0);
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait with false, the same as a timeout.
            return false;
        } finally {
            // Restores Robolectric's defaults so code running after settle gets the usual
            // choreographer and animation behaviour again.
            ShadowChoreographer.setPaused(false);
            ShadowView.setUseRealViewAnimations(false);
        }
    }

    /** Main once the sync has stored the stations and the fields offer them. */
    static Main openMain() {
        Main main = shown(start(Main.class, null));
        AutoCompleteTextView field = main.findViewById(R.id.main_autocompleteStart);
        // Fails the test if no adapter appears within settle's 15 seconds.
        assertTrue(settle(() -> field.getAdapter() != null));
        return main;
    }

    /** Types into the field as a user does and returns the names the opened dropdown lists. */
    static List<String> type(Activity screen, AutoCompleteTextView field, String text) {
        field.requestFocus();
        shadowOf(screen).setCurrentFocus(field); // Robolectric's getCurrentFocus answers only this
        // Fewer than two letters show nothing: the list empties and the dropdown closes.
        field.setText(text.substring(0, 1));
        // Waiting for the empty, closed state first means the popup waited for below was opened by
        // the full text, not left over from an earlier entry.
        assertTrue(settle(() -> field.getAdapter().getCount() == 0 && !field.isPopupShowing()));
        field.setText(text);
        // The typed text is the failure message, so a failing call shows which input gave no
        // dropdown.
        assertTrue(text, settle(field::isPopupShowing));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < field.getAdapter().getCount(); i++) {
            // The adapter holds Node objects; the names returned are their Name fields.
            names.add(((Node) field.getAdapter().getItem(i)).Name);
        }
        return names;
    }

    /** Types and taps the suggestion row showing the name. */
    static void pick(Activity screen, AutoCompleteTextView field, String text, String name) {
        type(screen, field, text);
        // The latest popup is the one type has just opened.
        ListView rows = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        // Only rows laid out as children are searched, so a matching name beyond the visible rows
        // ends in fail.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.itemnode_txtStation)).getText().toString())) {
                // The id is taken from the list, so the click carries the same position and id as
                // a real tap.
                rows.performItemClick(row, i, rows.getItemIdAtPosition(i));
                settle(() -> true);
                return;
            }
        }
        fail(name + " not offered for " + text);
    }

    static void click(Activity screen, int id) {
        // Frames run after the click so work the handler posts is done before the caller checks
        // anything.
        screen.findViewById(id).performClick();
        settle(() -> true);
    }

    /** Taps an action of the screen's toolbar menu. */
    static void menu(Activity screen, int id) {
        // performIdentifierAction returns false when no item with that id was handled, which fails
        // the test.
        assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
        settle(() -> true);
    }

    @Test
    public void searchNeedsPickedStationsAndSendsDateTimeAndOptions() {
        Main main = openMain();
        AutoCompleteTextView start = main.findViewById(R.id.main_autocompleteStart);
        AutoCompleteTextView destination = main.findViewById(R.id.main_autocompleteDestination);
        TextInputLayout inputStart = main.findViewById(R.id.main_input_start);
        TextInputLayout inputStop = main.findViewById(R.id.main_input_stop);
        String notValid = main.getString(R.string.node_notvalid);

        // With the form empty, the start field gets the error and no screen starts.
        click(main, R.id.main_btnSearch);
        assertEquals(notValid, String.valueOf(inputStart.getError()));
        assertNull(nextStarted(main));

        pick(main, start, "Mera", "Meran");
        // Text typed without a pick is not a station: the start error clears, the destination gets
        // the error and nothing starts.
        destination.setText("Bozen Bahnhof");
        click(main, R.id.main_btnSearch);
        assertNull(inputStart.getError());
        assertEquals(notValid, String.valueOf(inputStop.getError()));
        assertNull(nextStarted(main));

        pick(main, destination, "Bozen", "Bozen Bahnhof");
        // A name edited after the pick is not taken for the picked station.
        destination.setText("Brixen");
        click(main, R.id.main_btnSearch);
        assertEquals(notValid, String.valueOf(inputStop.getError()));
        assertNull(nextStarted(main));
        // The destination is cleared before it is picked again.
        click(main, R.id.main_imgClearDestination);
        pick(main, destination, "Bozen", "Bozen Bahnhof");
        // Tomorrow's date; updateDate and Calendar both count months from 0, so the month passes
        // through unchanged.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DATE, 1);
        click(main, R.id.main_edit_date);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DATE));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(main, R.id.main_edit_time);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(8, 15);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The header opens the options so the chips can be tapped: arrival time, least changes,
        // and at most 1 change.
        click(main, R.id.options_header);
        click(main, R.id.chip_option1_arrival);
        click(main, R.id.chip_option2_least_changes);
        click(main, R.id.chip_option3_1);
        click(main, R.id.main_btnSearch);

        // The search is started for a result, so it is read from the for-result record.
        IntentForResult search = shadowOf(main).getNextStartedActivityForResult();
        Intent results = search.intent;
        assertEquals(Results.class.getName(), results.getComponent().getClassName());
        assertEquals(1001L, results.getLongExtra("StartJourneyID", 0));
        assertEquals(1002L, results.getLongExtra("DestinationJourneyID", 0));
        // Compared to the minute because `when` still carries the current seconds and
        // milliseconds.
        SimpleDateFormat minutes = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        when.set(Calendar.HOUR_OF_DAY, 8);
        when.set(Calendar.MINUTE, 15);
        assertEquals(minutes.format(when.getTime()), minutes.format(results.getLongExtra("SearchDateTime", 0)));
        // The arrival chip turns IsStartTime false, least changes gives SearchMode 1 and
        // chip_option3_1 gives MaxChanges 1.
        assertFalse(results.getBooleanExtra("IsStartTime", true));
        assertEquals(1, results.getIntExtra("SearchMode", -1));
        assertEquals(1, results.getIntExtra("MaxChanges", -1));

        // The next visit starts with the same change limit and mode.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        Main next = openMain();
        assertTrue(((Chip) next.findViewById(R.id.chip_option3_1)).isChecked());
        assertTrue(((Chip) next.findViewById(R.id.chip_option2_least_changes)).isChecked());
    }

    @Test
    public void swapExchangesTextsAndStationsAndClearEmptiesAField() {
        Main main = openMain();
        AutoCompleteTextView start = main.findViewById(R.id.main_autocompleteStart);
        AutoCompleteTextView destination = main.findViewById(R.id.main_autocompleteDestination);
        pick(main, start, "Mera", "Meran");
        // Clearing empties the text and also removes the tag, which holds the picked station's id
        // as a Long.
        click(main, R.id.main_imgClearStart);
        assertEquals("", start.getText().toString());
        assertNull(start.getTag());

        pick(main, start, "Mera", "Meran");
        pick(main, destination, "Bozen", "Bozen Bahnhof");
        // Swapping moves both the texts and the tags, so each field keeps its picked station, e.g.
        // start gets 1002 with "Bozen Bahnhof".
        click(main, R.id.main_imgExchange);
        assertEquals("Bozen Bahnhof", start.getText().toString());
        assertEquals(1002L, start.getTag());
        assertEquals("Meran", destination.getText().toString());
        assertEquals(1001L, destination.getTag());

        click(main, R.id.main_imgClearDestination);
        assertEquals("", destination.getText().toString());
        assertNull(destination.getTag());
        // An empty destination swaps into the start as no station.
        click(main, R.id.main_imgExchange);
        assertEquals("", start.getText().toString());
        assertNull(start.getTag());
        assertEquals("Bozen Bahnhof", destination.getText().toString());
        assertEquals(1002L, destination.getTag());
    }

    @Test
    public void sliderFollowsTheTimeAndADragSetsTheNearestHalfHour() {
        // The preference is set before openMain so the screen shows the slider.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("showseekbar", true).commit();
        Main main = openMain();
        Slider slider = main.findViewById(R.id.main_slider);
        click(main, R.id.main_edit_time);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The slider counts half-hours: 14:45 is 14.75 hours, times 2 gives 29.5.
        assertEquals(29.5f, slider.getValue(), 0f);
        assertEquals("14:45", text(main, R.id.main_edit_time));

        // A tap at 24.7 half-hours (a little after 12:20) gives 12:30.
        float x = slider.getTrackSidePadding() + slider.getTrackWidth() * 24.7f / 48;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap, not a drag.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, slider.getHeight() / 2f, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, slider.getHeight() / 2f, 0));
        settle(() -> true);
        // The value may sit within 0.05 of 24.7; the time field is rounded: 24.7 half-hours is
        // 12.35 hours, the nearest half-hour is 25, i.e. 12:30.
        assertEquals(24.7f, slider.getValue(), 0.05f);
        assertEquals("12:30", text(main, R.id.main_edit_time));

        // The formatter halves the value into hours and rounds to a half-hour: 13 gives 6:30, 24.7
        // gives 12:30, and 48 gives 24:00 rather than 0:00.
        TimeLabelFormatter labels = new TimeLabelFormatter();
        assertEquals("0:00", labels.getFormattedValue(0f));
        assertEquals("6:30", labels.getFormattedValue(13f));
        assertEquals("12:30", labels.getFormattedValue(24.7f));
        assertEquals("24:00", labels.getFormattedValue(48f));
    }
}
