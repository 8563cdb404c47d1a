package com.galdavia.stfahrplan;

import android.os.Bundle;

import com.galdavia.stfahrplan.fragment.SettingsFragment;

/**
 * Hosts the settings fragment below the toolbar.
 */
public class Preferences extends BaseActivityNavigation {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated screen (e.g. after a theme change) gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.preferences_content, new SettingsFragment())
					.commit();
		}
	}

	@Override
	protected String getScreenName() {
		return "Settings";
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.preferences;
	}
}
