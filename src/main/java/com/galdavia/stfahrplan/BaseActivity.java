package com.galdavia.stfahrplan;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Base for screens without the navigation drawer: the layout's toolbar is the action bar, and its
 * up arrow acts as Back. Subclasses supply the layout and the analytics screen name.
 */
public abstract class BaseActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Handle Orientation
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(getLayoutResourceId());

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setHomeAsUpEnabled(true);
	}

	public void setHomeAsUpEnabled(boolean enabled) {
		getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Logs on every resume, so returning to a screen counts as a new screen view.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		FahrplanApplication application = (FahrplanApplication) getApplication();
		application.logScreenView(getScreenName(), this.getClass().getName());
	}

	abstract protected String getScreenName();
	abstract protected int getLayoutResourceId();
}
