/*
 * Formats a slider value counted in half-hour steps as hours and minutes, so 15.4 rounds to 15 and
 * shows as 7:30.
 */
package com.galdavia.stfahrplan.utils;

import androidx.annotation.NonNull;

import com.google.android.material.slider.LabelFormatter;

import java.util.Locale;

public class TimeLabelFormatter implements LabelFormatter {
    @NonNull
    @Override
    public String getFormattedValue(float value) {
        int rounded = Math.round(value);
        int hours = rounded/2;
        int minutes = (rounded%2)*30;

        return String.format(Locale.getDefault(),"%d:%02d", hours, minutes);
    }
}
