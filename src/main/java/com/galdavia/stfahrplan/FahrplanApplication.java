/*
 * Sets up the process once at startup by loading the language and night-mode choice from default
 * preferences. It also holds the analytics instance through which screens report user properties,
 * button events and screen views.
 */
package com.galdavia.stfahrplan;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FahrplanApplication extends Application {
	/**
	 * Shared process-wide language code. It is "de" only until onCreate replaces it with the
	 * stored LanguageId or the language resource.
	 */
	public static String LANGUAGE_ID="de";
	private FirebaseAnalytics firebaseAnalytics;

	@Override
	public void onCreate() {
		super.onCreate();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		LANGUAGE_ID = preferences.getString("LanguageId",getString(R.string.language));
        String themeValue = preferences.getString("theme", String.valueOf(getResources().getInteger(R.integer.theme_default)));
        // The theme is stored as a string, so a non-numeric value throws here at startup. The
        // parsed number is passed on as a night-mode constant.
        int theme = Integer.parseInt(themeValue);
        AppCompatDelegate.setDefaultNightMode(theme);

		// Obtain the FirebaseAnalytics instance.
		firebaseAnalytics = FirebaseAnalytics.getInstance(this);
	}

	public void setUserProperty(String name, String value) {
		firebaseAnalytics.setUserProperty(name, value);
	}
	
	public void trackButtonEvent(String control) {
		Bundle bundle = new Bundle();
		bundle.putString("name", control);
		// All buttons share this one event name, and only the name parameter tells them apart.
		firebaseAnalytics.logEvent("select_feature", bundle);
	}

	public void logScreenView(String screen, String screenClass){
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screen);
		bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClass);
		firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
	}
}
