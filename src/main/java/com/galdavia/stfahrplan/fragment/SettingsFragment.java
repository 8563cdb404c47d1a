/*
 * Builds the settings screen from an XML resource, shows the stored tariff and theme as the
 * summaries of their list preferences, and gathers ad consent through UserMessagingPlatform.
 * onCreatePreferences looks up the preferences, fills their summaries, and starts a consent
 * request whose success callback may show a consent form. onResume attaches the change listener
 * and the privacy-options click handler, so it relies on the preference fields set in
 * onCreatePreferences. onPreferenceChange rewrites a summary from the new value and, for the
 * theme, applies the night mode at once.
 */
package com.galdavia.stfahrplan.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.galdavia.stfahrplan.R;

/**
 * Acts as its own change listener for both list preferences and tells them apart in
 * onPreferenceChange by comparing object references with the stored fields.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
    private SharedPreferences sharedPreferences = null;
    private ListPreference preferenceTariff = null;
    private ListPreference preferenceTheme = null;
    private Preference preferencePersonalizedAds = null;
    private ConsentInformation consentInformation;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must run before the findPreference calls: the keys tariff, theme and showPersonalizedAds
        // have to exist in this XML, or the lookups return null and the summary calls below and
        // the listener calls in onResume would fail.
        addPreferencesFromResource(R.xml.settings);

        // Get default shared preferences
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());

        // Update preference summary to show selected value
        this.preferenceTariff = findPreference("tariff");
        // Falls back to STANDARD when no tariff is stored; if the value matches no entry of
        // rateValues, no summary is set here.
        String tariffValue = this.sharedPreferences.getString("tariff", "STANDARD");
        // Labels and stored values are parallel arrays, so a match at index i picks the label at
        // i; e.g. a value equal to rateValues[1] shows rateArray[1].
        String[] rateArray = getResources().getStringArray(R.array.rateArray);
        String[] rateValues = getResources().getStringArray(R.array.rateValues);

        // Get index of selected ticket type
        for (int i = 0; i < rateValues.length; i++) {
            if (rateValues[i].equals(tariffValue)) {
                this.preferenceTariff.setSummary(rateArray[i]);
            }
        }

        // Update preference summary to show selected value
        this.preferenceTheme = findPreference("theme");
        // The theme is stored as a string, so the integer default resource is converted to a
        // string before it is compared with the string entries of themeValues.
        String themeValue = this.sharedPreferences.getString("theme", String.valueOf(getResources().getInteger(R.integer.theme_default)));
        String[] themeArray = getResources().getStringArray(R.array.themeArray);
        String[] themeValues = getResources().getStringArray(R.array.themeValues);

        // Get index of selected theme
        for (int i = 0; i < themeValues.length; i++) {
            if (themeValues[i].equals(themeValue)) {
                this.preferenceTheme.setSummary(themeArray[i]);
            }
        }

        // Ads
        this.preferencePersonalizedAds = findPreference("showPersonalizedAds");
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(requireContext());
        // Refreshes consent status asynchronously; on success a consent form is loaded and shown
        // only if the library reports one is required, and on failure the error code and message
        // are logged under the stfahrplan tag.
        consentInformation.requestConsentInfoUpdate(
                requireActivity(),
                params,
                // The answer may come after the user has left this screen; then no form is shown.
                () -> { if (isAdded()) UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        requireActivity(),
                        loadAndShowError -> {
                            // A null error means loading or showing the form did not fail, so only
                            // real errors are logged.
                            if (loadAndShowError != null) {
                                // Consent gathering failed.
                                Log.w("stfahrplan", String.format(
                                        "%s: %s",
                                        loadAndShowError.getErrorCode(),
                                        loadAndShowError.getMessage()));
                            }
                        }
                ); },
                requestConsentError -> {
                    // Consent gathering failed.
                    Log.w("stfahrplan", String.format(
                            "%s: %s",
                            requestConsentError.getErrorCode(),
                            requestConsentError.getMessage()));
                }
        );
    }

    /**
     * Listeners are attached on every resume; each setter replaces the previous listener, so
     * repeated resumes do not add duplicates.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Set the listener to watch for value changes.
        this.preferenceTariff.setOnPreferenceChangeListener(this);
        this.preferenceTheme.setOnPreferenceChangeListener(this);

        // Ads
        this.preferencePersonalizedAds.setOnPreferenceClickListener(preference -> {
            // Opens the form where the user can review or change ad consent; errors from it are
            // only logged, and returning true marks the click as handled.
            UserMessagingPlatform.showPrivacyOptionsForm(
                    requireActivity(),
                    formError -> {
                        if (formError != null) {
                            Log.w("stfahrplan", String.format(
                                    "%s: %s",
                                    formError.getErrorCode(),
                                    formError.getMessage()));
                        }
                    }
            );
            return true;
        });
    }

    /**
     * Called before the new value is saved; newValue is the raw entry value picked in the list,
     * and the returned flag decides whether it is stored.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Get value of list preference and update summary text to selection
        if (preference == this.preferenceTariff) {
            String[] rateArray = getResources().getStringArray(R.array.rateArray);
            String[] rateValues = getResources().getStringArray(R.array.rateValues);

            // Get index of selected ticket type
            for (int i = 0; i < rateValues.length; i++) {
                if (rateValues[i].equals(newValue)) {
                    preference.setSummary(rateArray[i]);
                }
            }
        }

        // Get value of list preference and update summary text to selection
        if (preference == this.preferenceTheme) {
            // After the summary lookup, newValue is parsed as an int for setDefaultNightMode, so
            // each entry of themeValues must be a whole-number string such as "2", else parseInt
            // throws NumberFormatException.
            String[] themeArray = getResources().getStringArray(R.array.themeArray);
            String[] themeValues = getResources().getStringArray(R.array.themeValues);

            // Get index of selected theme
            for (int i = 0; i < themeValues.length; i++) {
                if (themeValues[i].equals(newValue)) {
                    preference.setSummary(themeArray[i]);
                }
            }

            // Toggle theme immediately
            AppCompatDelegate.setDefaultNightMode(Integer.parseInt(newValue.toString()));
        }

        // Every change is accepted, so the preference always saves the new value.
        return true;
    }
}
