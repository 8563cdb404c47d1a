/*
 * Base for screens that share a navigation drawer, toolbar, unread-news badge and screen-view
 * logging. Each subclass supplies its layout and an analytics screen name. onCreate inflates that
 * layout, which must therefore contain the drawer and the navigation list, and optionally a
 * toolbar. The drawer list maps positions to screens, and the CurrentVersion preference decides
 * whether an update button replaces the footer image. The drawer toggle is kept in step through
 * onPostCreate, configuration changes and menu selections, and onResume logs each visit.
 */
package com.galdavia.stfahrplan;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.galdavia.stfahrplan.adapter.NavigationAdapter;
import com.galdavia.stfahrplan.database.DBManager;
import com.galdavia.stfahrplan.repository.NoteRepository;

public abstract class BaseActivityNavigation extends AppCompatActivity {
	/**
	 * Read-only handle, used to count unread notes at creation and whenever setUnreadNews runs.
	 */
	private SQLiteDatabase db = null;
    private SharedPreferences preferences = null;

	public DrawerLayout drawerLayout;
	public ListView drawerList;
	public String[] layers;
	private ActionBarDrawerToggle drawerToggle;
	private NavigationAdapter navigationAdapter;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Handle Orientation
		if(getResources().getBoolean(R.bool.portrait_only)){
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		//Fill in Layout Resources
		setContentView(getLayoutResourceId());
		String[] navigationItems = getResources().getStringArray(R.array.navigationItems_array);
		// These lookups only work because the subclass layout was set just above. Calling them
		// before setContentView would find nothing.
		drawerLayout = findViewById(R.id.drawer);
		drawerList = findViewById(R.id.navigation_listView1);
        db = DBManager.getInstance(this).getReadableDatabase();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The unread count is read once here, and setUnreadNews refreshes it later.
        int notesUnread = NoteRepository.countUnread(db);
        navigationAdapter = new NavigationAdapter(this, R.layout.listitemnavigation, navigationItems, notesUnread);

        //Toolbar
		Toolbar toolbar = findViewById(R.id.toolbar);
		this.toolbar = toolbar;
		// A layout without a toolbar keeps the default action bar, and the toggle below then
		// receives null.
		if(toolbar != null) {
            setSupportActionBar(toolbar);
        }

        //DrawerToggle
        drawerToggle = new ActionBarDrawerToggle(
				this,                    /* host Activity */
				drawerLayout,                    /* DrawerLayout object */
                toolbar,             /* toolbar */
				R.string.app_name,  /* "open drawer" description */
				R.string.app_name  /* "close drawer" description */
				);
		// The toggle listens to the drawer, so its indicator follows the drawer opening and
		// closing.
		drawerLayout.setDrawerListener(drawerToggle);
		
		//Check for current Version
		try {
			// CurrentVersion defaults to 0, so the update button stays hidden until a higher
			// number is stored. Example: stored 42 against installed versionCode 41 shows the
			// button and the new-version text, and hides the footer image.
			int availableVersion = preferences.getInt("CurrentVersion", 0);
			
			if(availableVersion>getPackageManager().getPackageInfo(getPackageName(), 0).versionCode){
				Button btnUpdate = drawerLayout.findViewById(R.id.navigation_btnUpdate);
                btnUpdate.setVisibility(View.VISIBLE);
                btnUpdate.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            // Tries the store app first. If no activity handles that scheme, the
                            // web listing opens instead. Either way the click is tracked.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galdavia.stfahrplan")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.galdavia.stfahrplan")));
                        }

                        FahrplanApplication application = (FahrplanApplication) getApplication();
                        application.trackButtonEvent("Update now");
                    }
                });
				TextView txtAvailableVersion = drawerLayout.findViewById(R.id.navigation_txtNewVersion);
                txtAvailableVersion.setVisibility(View.VISIBLE);
                ImageView imgFooter = drawerLayout.findViewById(R.id.navigation_imgFooter);
                imgFooter.setVisibility(View.GONE);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		drawerList.setAdapter(navigationAdapter);
		
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = null;
                FahrplanApplication application = null;
                // Positions follow the order of navigationItems_array. A position outside 0 to 7
                // leaves intent null, so nothing starts but the drawer still closes.
                switch (position) {
                    case 0: //Home
                        intent = new Intent(BaseActivityNavigation.this, Main.class);
                        break;
                    case 1: //Favourites
                        intent = new Intent(BaseActivityNavigation.this, SavedResults.class);
                        break;
                    case 2: //News
                        intent = new Intent(BaseActivityNavigation.this, Notes.class);
                        break;
                    case 3: //Timetables
                        intent = new Intent(BaseActivityNavigation.this, TimeTableDownloads.class);
                        break;
                    case 4: //Help
                        intent = new Intent(BaseActivityNavigation.this, Help.class);
                        break;
                    case 5: //Settings
                        intent = new Intent(BaseActivityNavigation.this, Preferences.class);
                        break;
                    case 6: //About
                        intent = new Intent(BaseActivityNavigation.this, About.class);
                        break;
                    case 7: //Privacy
                        // Privacy is the only entry that leaves the app: it opens a web page and
                        // is also tracked as a button event.
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_privacy)));
                        application = (FahrplanApplication) getApplication();
                        application.trackButtonEvent("Open Privacy");
                        break;
                }

                if (intent != null) {
                    // Brings an already running instance of the target screen to the front instead
                    // of stacking a new copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }

				// Closing is posted to the drawer's message queue, so it runs after this click
				// callback and the activity start have returned.
				drawerLayout.post(new Runnable() {
					@Override
					public void run() {
						drawerLayout.closeDrawers();
					}
				});
			}
		});
	}

	private void logScreenView() {
		FahrplanApplication application = (FahrplanApplication) getApplication();
		// The screen name comes from the subclass and the class name from the runtime class, so
		// each subclass logs its own entry.
		application.logScreenView(getScreenName(), this.getClass().getName());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Logging on every resume also counts returns from other screens and from the background,
		// not only first creation.
		logScreenView();
	}

	/**
	 * Re-queries the database and pushes the count to the drawer adapter, so the badge reflects
	 * notes read on other screens.
	 */
	public void setUnreadNews(){
		int notesUnread = NoteRepository.countUnread(db);
        navigationAdapter.setUnreadNews(notesUnread);
	}

	abstract protected String getScreenName();
	abstract protected int getLayoutResourceId();
	private Toolbar toolbar;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item refreshes the badge and is handed to the toggle. Returning true marks
		// all items as handled, so subclasses must handle their own items before calling here.
		setUnreadNews();
		drawerToggle.onOptionsItemSelected(item);
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer, and only leaves the screen when the drawer is already
		// closed.
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawers();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncing after state restore makes the indicator match a drawer that was reopened by
		// recreation.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}
}
