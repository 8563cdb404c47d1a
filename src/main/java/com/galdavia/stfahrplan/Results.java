/*
 * Shows the trips found between two stops in an expandable list, with one group per trip and one
 * child row per leg, and lets the user share a trip, save the whole result set or load later
 * trips. onCreate reads the intent and starts one of two loaders. GetConnectionsTask asks the web
 * service, replaces stop data with localized rows from the local database and appends the trips.
 * LoadConnectionsTask reads a saved search from the database by GUID. After a web load,
 * GetDelaysTask fills in live delays for trips near the current time, and the adapter redraws. The
 * adapter and all tasks share the journeys and tracks lists. An interstitial ad may be loaded at
 * start and is shown on back press, at most once per eight hours.
 */
package com.galdavia.stfahrplan;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.snackbar.Snackbar;
import com.galdavia.stfahrplan.database.DBManager;
import com.galdavia.stfahrplan.entities.Journey;
import com.galdavia.stfahrplan.entities.Node;
import com.galdavia.stfahrplan.entities.Search;
import com.galdavia.stfahrplan.entities.Track;
import com.galdavia.stfahrplan.repository.JourneyRepository;
import com.galdavia.stfahrplan.repository.NodeRepository;
import com.galdavia.stfahrplan.repository.SearchRepository;
import com.galdavia.stfahrplan.utils.DateConversions;
import com.galdavia.stfahrplan.webservice.ConnectionsWS;
import com.galdavia.stfahrplan.webservice.GetDelay;
import com.galdavia.stfahrplan.webservice.LaterConnectionsWS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Results extends BaseActivity implements View.OnClickListener {
    /**
     * Static and public so other code can read it; onCreate and onResume reload it from the
     * language string resource, and it is passed to every NodeRepository and JourneyRepository
     * lookup.
     */
    public static String language = "de";
    /**
     * Fare name from the "tariff" preference, defaulting to STANDARD; SaveConnectionsTask stores
     * it as the saved search's Fare.
     */
    public static String tariff = "STANDARD";
    private ImageView img1;
    private ImageView img2;
    private ImageView img3;
    private ImageView imgFooter;
    /**
     * Child 0 holds the loading animation and child 1 the result list; each loader shows 0 in
     * onPreExecute and 1 in onPostExecute.
     */
    private ViewSwitcher viewSwitcherResults;
    /**
     * First bound to the view in the activity layout, then replaced in onCreate by the switcher
     * inside the footer, which is the one a reloading GetConnectionsTask switches.
     */
    private ViewSwitcher viewSwitcherFooter;
    private ExpandableListView exp = null;
    private TextView txtStart = null;
    private boolean isStartTime = true;
    /**
     * Written by GetConnectionsTask on a worker thread and read in its onPostExecute on the main
     * thread; volatile makes the worker's write visible there. 0 means success.
     */
    private volatile int errorcode = 0;
    private SharedPreferences preferences = null;
    private SQLiteDatabase db = null;
    /**
     * Kept index-aligned with tracks: tracks.get(i) is journeys.get(i).Tracks, because every
     * loader appends a journey and its Tracks list in the same order. The adapter holds these same
     * two list objects.
     */
    private ArrayList<Journey> journeys = new ArrayList<>();
    private ArrayList<ArrayList<Track>> tracks = new ArrayList<>();
    /**
     * Search time in epoch milliseconds; for type 2 it is the moment onCreate runs. It is also
     * used to mark trips that start or arrive on another day.
     */
    private long searchDateTime = 0;
    private String start = null;
    private String destination = null;
    private String searchGUID = null;
    /**
     * 0 is a search with all parameters from the intent, 1 reloads a saved search by GUID, and 2
     * searches from now by departure and hides the up button.
     */
    private int searchType = 0;
    private int searchMode = 0;
    private long startID = 0;
    private long destinationID = 0;
    /**
     * The search passes it to the service; a value below 9 is also shown as the action bar
     * subtitle.
     */
    private int maxChanges = 9;
    private LayoutInflater inflater = null;
    private ExpandableListAdapter resultsAdapter = null;
    private Calendar calendar = null;
    private View footer = null;
    /**
     * Drives the save menu item's visibility through onPrepareOptionsMenu. It becomes true when
     * the first non-empty web result arrives and false after a save attempt.
     */
    private boolean showSave = false;
    /**
     * The session id.
     */
    String sessionID = null;
    /**
     * Set in onCreateOptionsMenu; the framework calls that before onPrepareOptionsMenu, which
     * dereferences it.
     */
    private MenuItem saveMenuItem = null;
    /**
     * Stays null until an ad loads; showInterstitial does nothing while it is null.
     */
    private InterstitialAd interstitial = null;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.results;
    }

    /**
     * Builds the screen, reads the search from the intent and starts the matching loader before
     * creating the adapter. If the intent has no extras, no loader runs; searchType stays 0 and
     * isStartTime stays true, so the footer is still added to an empty list.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        language = getString(R.string.language);
        calendar = new GregorianCalendar();
        db = DBManager.getInstance(this).getReadableDatabase();
        viewSwitcherResults = (ViewSwitcher) findViewById(R.id.switcher_results);
        viewSwitcherFooter = (ViewSwitcher) findViewById(R.id.switcher_resultsfooter);
        img1 = (ImageView) findViewById(R.id.img_animation1);
        img2 = (ImageView) findViewById(R.id.img_animation2);
        img3 = (ImageView) findViewById(R.id.img_animation3);
        exp = (ExpandableListView) findViewById(R.id.results_expandableListView1);
        final View empty = findViewById(R.id.results_txtEmpty);
        exp.setEmptyView(empty);
        // Read before the search task starts: its doInBackground prices the trips by tariff, and the
        // GetDelaysTask started after loading reads these preferences, and so does the adapter.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        tariff = preferences.getString("tariff", "STANDARD");
        if (getIntent().getExtras() != null) {
            // Each type reads its own set of extras; the stop names below are read for all three
            // types.
            searchType = getIntent().getExtras().getInt("SearchType");
            if (searchType == 0) {
                startID = getIntent().getExtras().getLong("StartJourneyID");
                destinationID = getIntent().getExtras().getLong("DestinationJourneyID");
                searchDateTime = getIntent().getExtras().getLong("SearchDateTime");
                isStartTime = getIntent().getExtras().getBoolean("IsStartTime");
                maxChanges = getIntent().getExtras().getInt("MaxChanges");
                searchMode = getIntent().getExtras().getInt("SearchMode");
                final Date d = new Date(searchDateTime);
                calendar.setTime(d);
            }
            if (searchType == 1) {
                searchGUID = getIntent().getExtras().getString("SearchGUID");
                searchDateTime = getIntent().getExtras().getLong("SearchDateTime");
            }
            if (searchType == 2) {
                startID = getIntent().getExtras().getLong("StartJourneyID");
                destinationID = getIntent().getExtras().getLong("DestinationJourneyID");
                searchMode = getIntent().getExtras().getInt("SearchMode");
                // Type 2 ignores any time in the intent and searches from the current time, always
                // by departure.
                final Date d = new Date();
                calendar.setTime(d);
                searchDateTime = d.getTime();
                isStartTime = true;
                setHomeAsUpEnabled(false);
            }
            start = getIntent().getExtras().getString("StartJourney");
            destination = getIntent().getExtras().getString("DestinationJourney");
            txtStart = (TextView) findViewById(R.id.results_txtTitle);
            txtStart.setText(String.format("%s \u2192 %s", start, destination));

            // execute() runs onPreExecute synchronously, so the switcher and animation views must
            // already be assigned. onPostExecute runs later on the main thread after onCreate has
            // returned, by which time resultsAdapter below is set.
            if (searchType != 1) {
                new GetConnectionsTask(false).execute(startID, destinationID, searchDateTime, (long) searchMode, (long) maxChanges);
            } else {
                new LoadConnectionsTask().execute(searchGUID);
            }

        }
        // The ad loads asynchronously; if the user leaves before it arrives, no ad is shown.
        if (shouldLoadInterstitial()) {
            loadInterstitial();
        }
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The "later results" footer exists only for fresh searches by departure time. A saved
        // search (type 1) or a search by arrival time never gets one, so footer stays null there.
        if (searchType != 1 && isStartTime) {
            footer = inflater.inflate(R.layout.listitem_resultsfooter, null);
            viewSwitcherFooter = (ViewSwitcher) footer.findViewById(R.id.switcher_resultsfooter);
            imgFooter = (ImageView) footer.findViewById(R.id.img_footer_train);
            footer.setOnClickListener(this);
            exp.addFooterView(footer, null, true);
        }
        // Created after the loader was started; this still works because the loader's
        // onPostExecute runs only after onCreate has returned on the same main thread.
        resultsAdapter = new ExpandableListAdapter(journeys, tracks);
        exp.setAdapter(resultsAdapter);

    }

    /**
     * Returns false when the showPersonalizedAds preference is 0 or absent. Otherwise it returns
     * true only when more than eight hours have passed since the time stored by showInterstitial.
     */
    private boolean shouldLoadInterstitial() {
        if (preferences.getInt("showPersonalizedAds", 0) == 0) {
            return false;
        } else {
            final long lastDisplayADMOB = preferences.getLong("InterstitialAdShown", 0);
            // 3600000 * 8 = 28,800,000 ms, which fits in an int. If the ad was last shown at T, a
            // new one is loaded only after T + 28,800,000.
            return System.currentTimeMillis() > lastDisplayADMOB + (3600000 * 8);
        }
    }

    /**
     * Asks for an interstitial with the ad unit id from resources. Only a successful load stores
     * the ad; a failed load leaves interstitial null.
     */
    private void loadInterstitial() {
        final AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.ads_banner_id_interstitial), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
            }

            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                interstitial = interstitialAd;
            }
        });
    }


    @Override
    protected String getScreenName() {
        return "Results";
    }


    @Override
    public void onResume() {
        super.onResume();
        // Refreshed here too so lookups made after returning to the screen use the current
        // resource language.
        language = getString(R.string.language);
    }

    /**
     * Only toggles visibility of the item found in onCreateOptionsMenu;
     * supportInvalidateOptionsMenu calls elsewhere bring the framework back here after showSave
     * changes.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        saveMenuItem.setVisible(showSave);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.results, menu);
        saveMenuItem = menu.findItem(R.id.menu_results_save);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Save runs SaveConnectionsTask, which stores the whole current journeys list; other items go
     * to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menu_results_save) {
            new SaveConnectionsTask().execute();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Swaps each position with a randomly chosen position anywhere in the array, in place, and
     * returns the same array object. For {1500, 1800, 2100} the result is the same three values in
     * some order.
     */
    public static int[] shuffleArray(int[] array) {
        int index, temp;
        final Random random = new Random();
        for (int i = 0; i < array.length; i++) {
            index = random.nextInt(array.length);
            temp = array[i];
            array[i] = array[index];
            array[index] = temp;
        }
        return array;
    }

    /**
     * Gives the three loading images the durations 1500, 1800 and 2100 ms in random order, so they
     * move out of step; img2 uses the upward slide and the others the sideways slide.
     */
    private void startAnimation() {
        final int[] time = shuffleArray(new int[]{1500, 1800, 2100});
        final Animation slide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide);
        slide.setDuration(time[0]);
        img1.startAnimation(slide);
        final Animation slide_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        slide_up.setDuration(time[1]);
        img2.startAnimation(slide_up);
        final Animation slide2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide);
        slide2.setDuration(time[2]);
        img3.startAnimation(slide2);
    }

    /**
     * Moves the footer train from -200 to 200 px over one second and back, repeating without end
     * while the footer is visible.
     */
    private void startFooterAnimation() {
        final ObjectAnimator moveLeftAndRight = ObjectAnimator.ofFloat(imgFooter, "translationX", -200, 200);
        moveLeftAndRight.setDuration(1000);
        moveLeftAndRight.setRepeatMode(ValueAnimator.REVERSE);
        moveLeftAndRight.setRepeatCount(ValueAnimator.INFINITE);
        moveLeftAndRight.start();
    }

    /**
     * Shows a loaded interstitial, if any, before leaving the screen.
     */
    @Override
    public void onBackPressed() {
        showInterstitial();
        super.onBackPressed();
    }

    private void showInterstitial() {
        if (interstitial != null) {
            // The time is stored before show, so the eight-hour wait in shouldLoadInterstitial
            // starts from this moment.
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("InterstitialAdShown", System.currentTimeMillis());
            editor.apply();
            interstitial.show(this);
        }
    }

    /**
     * Handles the footer (load later trips) and the share buttons on the last leg of each trip.
     * Any other view reaching here must carry an Integer tag that is a journey index, as
     * getChildView sets on the share button.
     */
    @Override
    public void onClick(final View v) {
        Journey j = null;
        if (v.getId() != R.id.listitemresultsfooter) {
            // For a share button the tag is the group position set in getChildView, which equals
            // the index in journeys.
            j = journeys.get((Integer) v.getTag());
            if (j.Tracks != null) {
                NodeRepository.select(db, j.Tracks.get(0).StartNode.ID, language);
                NodeRepository.select(db, j.Tracks.get(j.Tracks.size() - 1).DestinationNode.ID, language);
            }
        }
        switch (v.getId()) {
            case R.id.listitemresultsfooter:
                ((FahrplanApplication) getApplication()).trackButtonEvent("Later results");
                if (searchType != 1) {
                    // The zero parameters matter only when no sessionID was stored. Once an
                    // earlier answer supplied one, doInBackground calls LaterConnectionsWS with
                    // the session and ignores these values.
                    new GetConnectionsTask(true).execute(0L, 0L, 0L, 0L, 0L);
                }
                break;
            case R.id.itemtrack_imgShare:
                ((FahrplanApplication) getApplication()).trackButtonEvent("Share");
                final Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                String shareText = "";
                // One line per leg, as "Start (start time) - Destination (arrival time)". A leg
                // with a positive Delay also gets "; " plus the delay label and the minutes
                // followed by an apostrophe, for example "...; <label>: 5'".
                for (final Track t : j.Tracks) {
                    if (t.Delay > 0) {
                        shareText += t.StartNode.Name + " (" + DateConversions.DateToShortTime(t.StartTime) + ") - " + t.DestinationNode.Name
                                + " (" + DateConversions.DateToShortTime(t.ArrivalTime) + ")" + "; " + getString(R.string.results_train_delay) + ": "
                                + String.valueOf(t.Delay) + "'" + "\n";
                    } else {
                        shareText += t.StartNode.Name + " (" + DateConversions.DateToShortTime(t.StartTime) + ") - " + t.DestinationNode.Name
                                + " (" + DateConversions.DateToShortTime(t.ArrivalTime) + ")" + "\n";
                    }
                }
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(share, getText(R.string.general_share)));
                break;
            default:
                break;
        }
    }

    /**
     * Loads a saved search's trips from the local database and shows them. Unlike a web search, it
     * starts no GetDelaysTask and never enables the save item.
     */
    private class LoadConnectionsTask extends AsyncTask<String, Void, ArrayList<Journey>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            viewSwitcherResults.setDisplayedChild(0);
            startAnimation();
        }

        @Override
        protected ArrayList<Journey> doInBackground(final String... guid) {
            // Reads inside a transaction that is always marked successful; no write is made here.
            db.beginTransaction();
            // This local list shadows the activity's journeys field; onPostExecute appends it to
            // the field.
            final ArrayList<Journey> journeys = JourneyRepository.selectBySearchGUID(db, guid[0], language);
            db.setTransactionSuccessful();
            db.endTransaction();
            return journeys;
        }

        @Override
        protected void onPostExecute(ArrayList<Journey> result) {
            // Each trip's Tracks list is appended to tracks in the same order, keeping the two
            // lists index-aligned for the adapter.
            journeys.addAll(result);
            viewSwitcherResults.setDisplayedChild(1);
            for (int i = 0; i < result.size(); i++) {
                tracks.add(result.get(i).Tracks);
            }
            resultsAdapter.notifyDataSetChanged();
            // The plural resource gets the total count both to pick the form and as the format
            // argument, so after a later-results load it counts all trips.
            setTitle(getResources().getQuantityString(R.plurals.results_numberresults, journeys.size(), journeys.size()));
        }
    }

    /**
     * Stores the current search and its trips as a favourite, then reports the result in a
     * snackbar.
     */
    private class SaveConnectionsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPostExecute(final String result) {
            // showSave is cleared before the result is checked, so the save item stays hidden
            // after either outcome.
            showSave = false;
            supportInvalidateOptionsMenu();
            String translatedString = getString(R.string.results_saved, getString(R.string.results_tofavourites));

            if (!result.equals("ok")) {
                translatedString = getString(R.string.results_savingerror);
            }
            final Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), translatedString, Snackbar.LENGTH_LONG);
            snackbar.show();
        }

        @Override
        protected String doInBackground(final Void... arg0) {
            ((FahrplanApplication) getApplication()).trackButtonEvent("Save results");
            // Builds a Search with a fresh random GUID, the search time, the save time, both stop
            // rows looked up by id, the tariff and the shared journeys list, then inserts it.
            final Search s = new Search();
            s.GUID = UUID.randomUUID().toString();
            s.IsSearchByDeparture = isStartTime;
            s.SearchDateTime = new Date(searchDateTime);
            s.SaveDate = new Date(System.currentTimeMillis());
            s.StartNode = NodeRepository.select(db, startID, language);
            s.DestinationNode = NodeRepository.select(db, destinationID, language);
            s.Fare = tariff;
            // This is the same list the adapter shows, not a copy, so any later trips appended
            // before the save runs are saved too.
            s.Journeys = journeys;
            String result = "";
            db.beginTransaction();
            // On -1 the transaction is not marked successful, so endTransaction rolls back
            // whatever the insert wrote.
            if (SearchRepository.insert(db, s) == -1) {
                result = "error";
            } else {
                db.setTransactionSuccessful();
                result = "ok";
            }
            db.endTransaction();
            return result;
        }
    }

    /**
     * Fetches trips from the web service, adjusts them using the local database and appends the
     * new ones to the list. With reloading false it is the first search, with the full-screen
     * animation; with true it fetches later trips behind the footer animation.
     */
    private class GetConnectionsTask extends AsyncTask<Long, Void, ArrayList<Journey>> {
        /**
         * Set once by the constructor; onPreExecute and onPostExecute use it to choose between the
         * full-screen switcher and the footer.
         */
        private boolean isReloading = false;

        public GetConnectionsTask(boolean reloading) {
            this.isReloading = reloading;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isReloading) {
                viewSwitcherFooter.setDisplayedChild(1);
                startFooterAnimation();
            } else {
                viewSwitcherResults.setDisplayedChild(0);
                startAnimation();
            }
        }

        /**
         * params are start id, destination id, search time, search mode and maximum changes. All
         * five are sent only on the first call, before a sessionID exists. Parse, null and
         * argument failures set errorcode to 1 and return what was built so far, which is empty
         * when the failure happens before or during deserialization.
         */
        @Override
        protected ArrayList<Journey> doInBackground(final Long... params) {
            final Calendar searchStart = Calendar.getInstance();
            searchStart.setTime(new Date(searchDateTime));
            searchStart.set(Calendar.HOUR_OF_DAY, 0);
            searchStart.set(Calendar.MINUTE, 0);
            searchStart.set(Calendar.SECOND, 0);
            final Calendar searchend = (Calendar) searchStart.clone();
            searchend.add(Calendar.DAY_OF_YEAR, 2);
            // Reset at every call so a failure in an earlier load does not block this one.
            errorcode = 0;
            ArrayList<Journey> jTmp = new ArrayList<>();
            try {
                final JSONObject json;
                // A stored session id means a previous answer exists, so the service is asked for
                // the trips that follow it.
                if (!TextUtils.isEmpty(sessionID)) {
                    json = new JSONObject(LaterConnectionsWS.get(sessionID));
                } else {
                    json = new JSONObject(ConnectionsWS.get(params[0], params[1], isStartTime, params[2], params[3].intValue(), params[4].intValue()));
                }
                // Only the "sessionID" entry is used; its value replaces any stored session for
                // the next later-results call. A missing "parameters" array raises JSONException
                // and errorcode 1.
                final JSONArray parameters = json.getJSONArray("parameters");
                for (int i = 0; i < parameters.length(); i++) {
                    final JSONObject parameter = parameters.getJSONObject(i);
                    if (parameter.getString("name").equals("sessionID")) {
                        sessionID = parameter.getString("value");
                    }
                }
                // A null or absent "trips" returns an empty list with errorcode 0; that still
                // counts as a success and increments stop usage.
                if (!json.isNull("trips")) {
                    jTmp = Journey.deserializeArray(json.getJSONArray("trips"));
                    // Runs backwards so that removing a walking-only trip at index i does not
                    // shift the trips not yet visited.
                    for (int i = jTmp.size() - 1; i >= 0; i--) {
                        jTmp.get(i).hasDelays = 0;
                        for (int t = 0; t < jTmp.get(i).Tracks.size(); t++) {
                            // The trip's start time is taken from its first leg and its arrival
                            // time from its last; with one leg both come from the same leg.
                            if (t == 0) {
                                jTmp.get(i).StartTime = jTmp.get(i).Tracks.get(t).StartTime;
                            }
                            if (t == jTmp.get(i).Tracks.size() - 1) {
                                jTmp.get(i).ArrivalTime = jTmp.get(i).Tracks.get(t).ArrivalTime;
                            }
                            // A stop row found in the local database replaces the service's node,
                            // giving the name in the current language. When none is found, the
                            // service's node is kept.
                            Node n = NodeRepository.select(db, jTmp.get(i).Tracks.get(t).StartNode.ID, language);
                            if (n != null) {
                                jTmp.get(i).Tracks.get(t).StartNode = n;
                            }
                            n = NodeRepository.select(db, jTmp.get(i).Tracks.get(t).DestinationNode.ID, language);
                            if (n != null) {
                                jTmp.get(i).Tracks.get(t).DestinationNode = n;
                            }
                            // -5 marks a leg whose delay has not been asked for; the adapter shows
                            // a delay only when Delay is above -4, so this value stays hidden
                            // until GetDelaysTask replaces it.
                            jTmp.get(i).Tracks.get(t).Delay = -5;
                            n = NodeRepository.select(db, jTmp.get(i).Tracks.get(t).DirectionID, language);
                            if (n != null) {
                                jTmp.get(i).Tracks.get(t).DirectionNode = n;
                            }
                            // Renames operators for specific train numbers from string resources.
                            // For "161" and "155" it also sets operator ID 9802, which the adapter
                            // uses to choose the ropeway icon.
                            if (jTmp.get(i).Tracks.get(t).TrainNumber.equals("134") && jTmp.get(i).Tracks.get(t).Operator != null
                                    && jTmp.get(i).Tracks.get(t).Operator.ID == 9803) {
                                jTmp.get(i).Tracks.get(t).Operator.Name = getString(R.string.operator_mendelbahn);
                            }
                            if (jTmp.get(i).Tracks.get(t).TrainNumber.equals("161") && jTmp.get(i).Tracks.get(t).Operator != null) {
                                jTmp.get(i).Tracks.get(t).Operator.ID = 9802;
                                jTmp.get(i).Tracks.get(t).Operator.Name = getString(R.string.operator_ropeway);
                            }
                            if (jTmp.get(i).Tracks.get(t).TrainNumber.equals("155") && jTmp.get(i).Tracks.get(t).Operator != null) {
                                jTmp.get(i).Tracks.get(t).Operator.ID = 9802;
                                jTmp.get(i).Tracks.get(t).Operator.Name = getString(R.string.operator_ropeway);
                            }
                            if (jTmp.get(i).Tracks.get(t).Operator != null && jTmp.get(i).Tracks.get(t).Operator.ID == 9801) {
                                jTmp.get(i).Tracks.get(t).Operator.Name = getString(R.string.operator_rittnerbahn);
                            }
                            // The name "Nightliner" is what the adapter checks for operators 24
                            // and 25 to choose the nightliner icon. This line uses Operator
                            // without the null check used above.
                            if (jTmp.get(i).Tracks.get(t).TrainNumber.startsWith("N")) {
                                jTmp.get(i).Tracks.get(t).Operator.Name = "Nightliner";
                            }
                            // Platform names are compared without case, and a match is replaced by
                            // the localized R.string.Tronco text.
                            if (jTmp.get(i).Tracks.get(t).StartPlatform.equalsIgnoreCase("Tronco")) {
                                jTmp.get(i).Tracks.get(t).StartPlatform = getString(R.string.Tronco);
                            }
                            if (jTmp.get(i).Tracks.get(t).DestinationPlatform.equalsIgnoreCase("Tronco")) {
                                jTmp.get(i).Tracks.get(t).DestinationPlatform = getString(R.string.Tronco);
                            }
                        }
                        // A trip made of a single leg with operator 9999, which the adapter labels
                        // as a walk, is dropped from the results.
                        if (jTmp.get(i).Tracks.size() == 1) {
                            if (jTmp.get(i).Tracks.get(0).Operator.ID == 9999) {
                                jTmp.remove(i);
                            }
                        }
                    }
                }
            } catch (final NullPointerException | IllegalArgumentException e) {
                // Any null field or bad argument met while reading the answer counts as the same
                // generic failure. Only the value 1 is ever set in this task.
                errorcode = 1;
            } catch (final JSONException e) {
                // An answer that can't be read shows the generic error1 message too.
                e.printStackTrace();
                errorcode = 1;
            }
            // Stop usage counters are raised only after a load without errors.
            if (errorcode == 0) {

                NodeRepository.incrementUsage(db, params[0]);
                NodeRepository.incrementUsage(db, params[1]);
            }
            return jTmp;
        }


        /**
         * Always removes the footer after a later-results load, so later trips can be fetched once
         * per screen. On success it appends the new trips and starts the delay lookup; on failure
         * it shows a snackbar.
         */
        @Override
        protected void onPostExecute(final ArrayList<Journey> jourTmp) {
            if (isReloading) {
                footer.setVisibility(View.GONE);
                exp.removeFooterView(footer);
            } else {
                viewSwitcherResults.setDisplayedChild(1);
            }

            if (errorcode == 0) {
                // The save item appears only when the first batch brings trips; a later-results
                // load never enables it again.
                if (journeys.size() == 0 && jourTmp.size() > 0) {
                    showSave = true;
                    supportInvalidateOptionsMenu();
                }
                // The later answer is taken to repeat the trips already shown at its start, so its
                // first journeys.size() entries are dropped. With 5 trips shown and 8 returned,
                // indexes 4 to 0 are removed and 3 new trips are appended; with 3 returned, none
                // are left. Going downwards keeps each index pointing at its original entry.
                if (journeys.size() > 0) {
                    for (int i = journeys.size() - 1; i >= 0; i--) {
                        if (i < jourTmp.size()) {
                            jourTmp.remove(i);
                        }
                    }
                }
                // The list and each trip's Tracks are appended in the same order, keeping journeys
                // and tracks index-aligned for the adapter.
                journeys.addAll(jourTmp);
                for (int i = 0; i < jourTmp.size(); i++) {
                    tracks.add(jourTmp.get(i).Tracks);
                }
                resultsAdapter.notifyDataSetChanged();
                setTitle(getResources().getQuantityString(R.plurals.results_numberresults, journeys.size(), journeys.size()));
                if (maxChanges < 9) {
                    getSupportActionBar().setSubtitle(getString(R.string.main_limitchanges) + " " + maxChanges);
                }
                // The thread pool lets the delay lookup run beside other AsyncTasks instead of
                // waiting in the default serial queue.
                new GetDelaysTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // Codes 2 and 3 show the same invalid-stop text, and unknown codes fall back to
                // the generic error.
                String txt = "";
                switch (errorcode) {
                    case 1:
                        txt = getString(R.string.results_error1);
                        break;
                    case 2:
                        txt = getString(R.string.node_notvalid);
                        break;
                    case 3:
                        txt = getString(R.string.node_notvalid);
                        break;
                    case 4:
                        txt = getString(R.string.results_error4);
                        break;
                    default:
                        txt = getString(R.string.results_error1);
                        break;
                }
                final Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), txt, Snackbar.LENGTH_LONG);
                snackbar.show();
            }
        }

    }

    /**
     * Asks for live delays of operator 99 legs near the current time and redraws the list after
     * each leg. It is started after every successful web load and visits all trips, including ones
     * already looked up.
     */
    private class GetDelaysTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(final Void... params) {
            long time;
            // Read once, so every leg is checked against the same time window even if the lookups
            // are slow.
            final long now = System.currentTimeMillis();
            for (int i = 0; i < journeys.size(); i++) {
                for (int t = 0; t < journeys.get(i).Tracks.size(); t++) {
                    // The showdelay preference is read for each leg, so changing it stops lookups
                    // for the legs not yet visited.
                    if (preferences.getBoolean("showdelay", true) && journeys.get(i).Tracks.get(t).Operator.ID == 99) {
                        time = journeys.get(i).Tracks.get(t).ArrivalTime.getTime();
                        // && binds tighter than ||: a leg qualifies if its arrival or its
                        // departure falls strictly between one hour ago and two hours ahead. At
                        // now 10:00, a leg leaving 11:30 qualifies, and one leaving 12:30 and
                        // arriving 13:00 does not.
                        if (time > now - 3600000 && journeys.get(i).Tracks.get(t).ArrivalTime.getTime() < now + 7200000
                                || journeys.get(i).Tracks.get(t).StartTime.getTime() > now - 3600000
                                && journeys.get(i).Tracks.get(t).StartTime.getTime() < now + 7200000) {
                            try {
                                final int res = GetDelay.call(journeys.get(i).Tracks.get(t).TrainNumber);
                                journeys.get(i).Tracks.get(t).Delay = res;
                                // -3 sets hasDelays to 2. A positive delay sets 1 only while the
                                // value is below 2, so a cancellation in any leg keeps the trip at
                                // 2.
                                if (res == -3) {
                                    journeys.get(i).hasDelays = 2;
                                }
                                if (res > 0 && journeys.get(i).hasDelays < 2) {
                                    journeys.get(i).hasDelays = 1;
                                }
                            } catch (final IOException e) {
                                // -4 is at or below the adapter's threshold, so a failed lookup
                                // hides the delay text for that leg.
                                journeys.get(i).Tracks.get(t).Delay = -4;
                            }
                        }
                    }
                    // Published for every leg, looked up or not, so the list redraws as each leg
                    // is handled.
                    publishProgress(0);
                }
            }
            return null;
        }


        @Override
        protected void onProgressUpdate(final Integer... progress) {
            super.onProgressUpdate(progress);
            resultsAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Shows each trip as a group and its legs as children. Views are inflated anew on every call,
     * and the passed-in views are not reused.
     */
    private class ExpandableListAdapter extends BaseExpandableListAdapter {

        private ArrayList<Journey> journeys;
        private ArrayList<ArrayList<Track>> tracks;

        /**
         * Takes the activity's own list objects, so the loaders' appends become visible after
         * notifyDataSetChanged.
         */
        public ExpandableListAdapter(final ArrayList<Journey> journeys, final ArrayList<ArrayList<Track>> tracks) {
            this.journeys = journeys;
            this.tracks = tracks;
        }

        @Override
        public Object getChild(final int groupPosition, final int childPosition) {
            return tracks.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(final int groupPosition, final int childPosition) {
            return childPosition;
        }

        /**
         * Fills one leg row. The last leg of a trip gets the layout with the share button and
         * price. Text for operator, train number, direction, delay, duration and platforms depends
         * on the operator ID and on the showtrainnr, showdelay and showtrackduration preferences.
         */
        @Override
        public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, final View contentView,
                                 final ViewGroup parent) {
            final Track t = (Track) getChild(groupPosition, childPosition);
            View trackView = null;
            final Journey j = (Journey) getGroup(groupPosition);
            if (isLastChild) {
                trackView = inflater.inflate(R.layout.itemtrack_lastchild, null);
                final ImageView share = (ImageView) trackView.findViewById(R.id.itemtrack_imgShare);
                // The tag is the group index, which onClick uses to find the trip to share.
                share.setTag(groupPosition);
                share.setOnClickListener(Results.this);
                final ImageView imgEuro = (ImageView) trackView.findViewById(R.id.itemtrack_imgPass);
                final TextView txtEuro = (TextView) trackView.findViewById(R.id.itemtrack_txtPrice);
                // Prices of 0 or more show, formatted with two decimals and a euro sign (3.5 gives
                // "3.50 €", with the default locale's decimal mark). Values below -0.5, such as
                // -1, hide the price.
                if (j.Price > -0.5) {
                    txtEuro.setVisibility(View.VISIBLE);
                    imgEuro.setVisibility(View.VISIBLE);
                    txtEuro.setText(String.format("%1.2f", j.Price) + " \u20ac");
                } else {
                    txtEuro.setVisibility(View.INVISIBLE);
                    imgEuro.setVisibility(View.INVISIBLE);
                }
            } else {
                trackView = inflater.inflate(R.layout.itemtrack, null);
            }
            final TextView txtStartName = (TextView) trackView.findViewById(R.id.itemtrack_txtStartTitle);
            txtStartName.setText(t.StartNode.Name);
            final TextView txtDestinationName = (TextView) trackView.findViewById(R.id.itemtrack_txtDestinationTitle);
            if (t.DestinationNode != null) {
                txtDestinationName.setText(t.DestinationNode.Name);
            }
            final TextView txtStartTime = (TextView) trackView.findViewById(R.id.itemtrack_txtStartTime);
            txtStartTime.setText(DateConversions.DateToShortTime(t.StartTime));
            final TextView txtArrivalTime = (TextView) trackView.findViewById(R.id.itemtrack_txtArrivalTime);
            txtArrivalTime.setText(DateConversions.DateToShortTime(t.ArrivalTime));
            final TextView txtOperator = (TextView) trackView.findViewById(R.id.itemtrack_txtOperator);
            // Changes the shared Track object, so the walk label also reaches the share text once
            // this row has been drawn.
            if (t.Operator.ID == 9999) {
                t.Operator.Name = getString(R.string.results_walk);
            }
            // For these four operators the classification code adds a label in brackets. Codes
            // other than 1, 2, 3, 6 and 7 show the plain name.
            if (t.Operator.ID == 99 || t.Operator.ID == 56 || t.Operator.ID == 50 || t.Operator.ID == 54) {
                switch (t.Classification) {
                    case 1:
                        txtOperator.setText(t.Operator.Name + " (" + getString(R.string.classification01) + ")");
                        break;
                    case 2:
                        txtOperator.setText(t.Operator.Name + " (" + getString(R.string.classification02) + ")");
                        break;
                    case 3:
                        txtOperator.setText(t.Operator.Name + " (" + getString(R.string.classification03) + ")");
                        break;
                    case 6:
                        txtOperator.setText(t.Operator.Name + " (EuroCity)");
                        break;
                    case 7:
                        txtOperator.setText(t.Operator.Name + " (Alta Velocit\u00e0)");
                        break;
                    default:
                        txtOperator.setText(t.Operator.Name);
                        break;
                }
                final TextView txtTrainNr = (TextView) trackView.findViewById(R.id.itemtrack_txtTrainNr);
                if (preferences.getBoolean("showtrainnr", true)) {
                    txtTrainNr.setVisibility(View.VISIBLE);
                    txtTrainNr.setText(t.TrainNumber);
                } else {
                    txtTrainNr.setVisibility(View.GONE);
                }
            } else {
                txtOperator.setText(t.Operator.Name);
                ((TextView) trackView.findViewById(R.id.itemtrack_txtTrainNr)).setVisibility(View.GONE);
            }
            // For every operator outside 50, 56, 99 and 9999, including 54, this decides the final
            // train number visibility. The number shows only with showtrainnr on, a non-empty
            // number and a number other than "0".
            if (t.Operator.ID != 50 && t.Operator.ID != 56 && t.Operator.ID != 99 && t.Operator.ID != 9999) {
                final TextView txtTrainNr = (TextView) trackView.findViewById(R.id.itemtrack_txtTrainNr);
                if (preferences.getBoolean("showtrainnr", true) && !TextUtils.isEmpty(t.TrainNumber) && !t.TrainNumber.equals("0")) {
                    txtTrainNr.setVisibility(View.VISIBLE);
                    txtTrainNr.setText(t.TrainNumber);
                } else {
                    txtTrainNr.setVisibility(View.GONE);
                }
            }
            if (t.Operator.ID == 4) {
                final TextView txtTrainNr = (TextView) trackView.findViewById(R.id.itemtrack_txtTrainNr);
                if (preferences.getBoolean("showtrainnr", true) && !TextUtils.isEmpty(t.TrainNumber) && !t.TrainNumber.equals("0")) {
                    txtTrainNr.setVisibility(View.VISIBLE);
                    txtTrainNr.setText(t.TrainNumber);
                } else {
                    txtTrainNr.setVisibility(View.GONE);
                }
            }
            // Direction appears only when a direction stop was found in the local database and the
            // leg is not a walk.
            final TextView txtDirection = (TextView) trackView.findViewById(R.id.itemtrack_txtDirection);
            if (t.DirectionNode != null && t.Operator.ID != 9999) {
                txtDirection.setVisibility(View.VISIBLE);
                txtDirection.setText(getString(R.string.results_direction) + ": " + t.DirectionNode.Name);
            } else {
                txtDirection.setVisibility(View.GONE);
            }
            final ImageView image = (ImageView) trackView.findViewById(R.id.itemtrack_imgOperator);
            // Icon by operator ID, with the generic bus icon for any ID not listed.
            switch (t.Operator.ID) {
                case 99:
                    image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.trenitalia));
                    break;
                case 56:
                    image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.oebb));
                    break;
                case 50:
                case 54:
                    image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.sad));
                    break;
                case 24:
                case 25:
                    // Tells night buses apart by the name set in GetConnectionsTask for train
                    // numbers starting with "N".
                    if (t.Operator.Name.equals("Nightliner")) {
                        image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.nightliner));
                    } else {
                        image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.sadcitybus));
                    }
                    break;
                case 4:
                    image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.sasa));
                    break;
                case 9801:
                    image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.rittnerbahn));
                    break;
                case 9802:
                    image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.ropeway));
                    break;
                case 9803:
                    image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.mendelbahn));
                    break;
                case 9999:
                    image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.pedestrian));
                    break;
                default:
                    image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bus));
                    break;
            }
            final TextView txtDelay = (TextView) trackView.findViewById(R.id.itemtrack_txtDelay);
            // Delay text shows only for operator 99 with a Delay of -3 or higher. So the -5 set
            // before lookup and the -4 set after a failed lookup both hide it. Text is blue by
            // default, red for cancelled or late and green for on time.
            if (preferences.getBoolean("showdelay", true) && t.Operator.ID == 99 && t.Delay > -4) {
                txtDelay.setVisibility(View.VISIBLE);
                txtDelay.setTextColor(Color.rgb(106, 194, 226));
                switch (t.Delay) {
                    case -1:
                        txtDelay.setText(getString(R.string.results_train_notstarted));
                        break;
                    case -2:
                        txtDelay.setText(getString(R.string.results_train_arrived));
                        break;
                    case -3:
                        txtDelay.setText(getString(R.string.results_train_cancelled));
                        txtDelay.setTextColor(Color.rgb(233, 71, 72));
                        break;
                    case 0:
                        txtDelay.setText(getString(R.string.results_train_ontime));
                        txtDelay.setTextColor(Color.rgb(101, 196, 60));
                        break;
                    default:
                        break;
                }
                // Positive values are minutes late, for example 7 gives the delay label followed
                // by ": 7 min" in red.
                if (t.Delay > 0) {
                    txtDelay.setText(getString(R.string.results_train_delay) + ": " + String.valueOf(t.Delay) + " min");
                    txtDelay.setTextColor(Color.rgb(233, 71, 72));
                }
            } else {
                txtDelay.setVisibility(View.GONE);
            }
            final TextView txtDuration = (TextView) trackView.findViewById(R.id.itemtrack_txtDurationValue);
            // Leg duration is shown as the text it arrived with; the showtrackduration preference
            // only toggles visibility.
            if (preferences.getBoolean("showtrackduration", true)) {
                txtDuration.setVisibility(View.VISIBLE);
                txtDuration.setText(t.Duration);
            } else {
                txtDuration.setVisibility(View.GONE);
            }
            final TextView txtStartPlatform = (TextView) trackView.findViewById(R.id.itemtrack_txtStartPlatform);
            // Empty or null platforms hide their view, so legs without platform data take no
            // space.
            if (TextUtils.isEmpty(t.StartPlatform)) {
                txtStartPlatform.setVisibility(View.GONE);
            } else {
                txtStartPlatform.setVisibility(View.VISIBLE);
                txtStartPlatform.setText(t.StartPlatform);
            }
            final TextView txtDestinationPlatform = (TextView) trackView.findViewById(R.id.itemtrack_txtDestinationPlatform);
            if (TextUtils.isEmpty(t.DestinationPlatform)) {
                txtDestinationPlatform.setVisibility(View.GONE);
            } else {
                txtDestinationPlatform.setVisibility(View.VISIBLE);
                txtDestinationPlatform.setText(t.DestinationPlatform);
            }
            return trackView;
        }

        @Override
        public int getChildrenCount(final int groupPosition) {
            return tracks.get(groupPosition).size();
        }

        @Override
        public Object getGroup(final int groupPosition) {
            return journeys.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return journeys.size();
        }

        /**
         * IDs are positions. The shown code only appends to the lists, so a position keeps
         * pointing at the same trip.
         */
        @Override
        public long getGroupId(final int groupPosition) {
            return groupPosition;
        }

        /**
         * Fills one trip row, using the expanded layout when the group is open. It shows times,
         * number of changes, duration and a status icon.
         */
        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded, final View contentView, final ViewGroup parent) {
            final Journey j = (Journey) getGroup(groupPosition);
            View journeyView = null;
            if (isExpanded) {
                journeyView = inflater.inflate(R.layout.itemjourney_expanded, null);
            } else {
                journeyView = inflater.inflate(R.layout.itemjourney, null);
            }
            TextView t = (TextView) journeyView.findViewById(R.id.itemjourney_txtStartValue);
            // Compares only the first two characters of the short date of the trip and of the
            // search time. When they differ, an asterisk is appended to the time.
            if (DateConversions.DateToShortDate(j.StartTime).substring(0, 2)
                    .equals(DateConversions.DateToShortDate(new Date(searchDateTime)).substring(0, 2))) {
                t.setText(DateConversions.DateToShortTime(j.StartTime));
            } else {
                t.setText(DateConversions.DateToShortTime(j.StartTime) + "*");
            }
            t = (TextView) journeyView.findViewById(R.id.itemjourney_txtArrivalValue);
            if (DateConversions.DateToShortDate(j.ArrivalTime).substring(0, 2)
                    .equals(DateConversions.DateToShortDate(new Date(searchDateTime)).substring(0, 2))) {
                t.setText(DateConversions.DateToShortTime(j.ArrivalTime));
            } else {
                t.setText(DateConversions.DateToShortTime(j.ArrivalTime) + "*");
            }
            t = (TextView) journeyView.findViewById(R.id.itemjourney_txtChanges);
            t.setText(String.valueOf(j.Changes));
            t = (TextView) journeyView.findViewById(R.id.itemjourney_txtDurationValue);
            t.setText(j.Duration);
            final ImageView imgClock = (ImageView) journeyView.findViewById(R.id.itemjourney_imgClock);
            imgClock.setVisibility(View.INVISIBLE);
            // hasDelays 1 shows the clock and 2 the warning icon. Otherwise the ok icon appears
            // only when the first leg's delay is exactly 0, so trips never looked up (Delay -5)
            // show no icon.
            if (j.hasDelays > 0) {
                imgClock.setVisibility(View.VISIBLE);
                if (j.hasDelays == 1) {
                    imgClock.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.clock));
                } else {
                    imgClock.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.warning));
                }
            } else if (j.Tracks != null && j.Tracks.get(0).Delay == 0) {
                imgClock.setVisibility(View.VISIBLE);
                imgClock.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.ok));
            }
            return journeyView;
        }

        /**
         * Returning true tells the list that an ID keeps naming the same trip across updates,
         * which holds because trips are only appended.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        /**
         * Leg rows cannot be selected; the share button on the last leg handles its own clicks.
         */
        @Override
        public boolean isChildSelectable(final int groupPosition, final int childPosition) {
            return false;
        }

    }
}
