/*
 * Runs the journey search screen: the user picks start and destination stations from autocomplete,
 * a nearby list or favourites, sets a date and time with pickers or a half-hour slider, chooses
 * departure or arrival, a search mode and a change limit, and the search button passes all of it
 * to the Results screen. One Calendar holds the chosen moment and is shared by the date picker,
 * time picker, slider and search intent. Each autocomplete field keeps its picked station's ID as
 * the view tag, and that tag is checked against the database name before a search. onCreate starts
 * a station sync thread, and the station list is loaded only after that thread ends; ad consent, a
 * Play Services check and an important-message card are set up alongside. Option chips are
 * restored from preferences in onResume and written back in onPause.
 */
package com.galdavia.stfahrplan;

import android.animation.ObjectAnimator;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.galdavia.stfahrplan.adapter.NodeAdapter;
import com.galdavia.stfahrplan.database.DBManager;
import com.galdavia.stfahrplan.entities.ImportantMessage;
import com.galdavia.stfahrplan.entities.Node;
import com.galdavia.stfahrplan.repository.NodeRepository;
import com.galdavia.stfahrplan.utils.DateConversions;
import com.galdavia.stfahrplan.utils.SyncManager;
import com.galdavia.stfahrplan.utils.TimeLabelFormatter;
import com.galdavia.stfahrplan.webservice.ImportantMessageWS;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, chip and slider listener; those callbacks are what keep isStart,
 * searchMode and calendar in step with what the screen shows.
 */
public class Main extends BaseActivityNavigation implements View.OnClickListener, 
        ChipGroup.OnCheckedChangeListener, Slider.OnChangeListener {
    /**
     * Read in onResume and written through the editor in onPause, which ends with apply so the
     * chip state outlives the activity.
     */
    public SharedPreferences preferences;
    /**
     * Created once in onCreate and reused on every pause; each batch of puts is committed by the
     * apply at the end of onPause.
     */
    public SharedPreferences.Editor editor;
    /**
     * Opened once in onCreate and used both on the UI thread for station name lookups and by
     * LoadNodesTask in the background.
     */
    private SQLiteDatabase db = null;
    /**
     * Built on the first tap of the date field and reused afterwards; it is refreshed from
     * calendar before each show.
     */
    private DatePickerDialog dialogDate = null;
    /**
     * Built on the first tap of the time field and reused; refreshed from calendar before each
     * show because the slider can change the time in between.
     */
    private TimePickerDialog dialogTime = null;
    private TextInputEditText editDate = null;
    private TextInputEditText editTime = null;
    private TextInputLayout inputStart, inputStop;
    private ChipGroup chipGroup3;
    /**
     * True while the start chip is checked; sent to Results as IsStartTime.
     */
    private boolean isStart = true;
    private int searchMode = 0; // 0 = Fastest, 1 = Least changes
    private Slider slider = null;
    private String language = "de";
    private String appLanguage = "en";
    /**
     * Starts as the current moment; the date picker changes only its date fields, while the time
     * picker and slider change only hour and minute.
     */
    private Calendar calendar = null; // Date object for search (day, month, year, hours and minutes)
    private AppCompatAutoCompleteTextView startAutoComplete = null;
    private AppCompatAutoCompleteTextView destinationAutoComplete = null;
    private ConsentInformation consentInformation;
    /**
     * Starts false, so the first tap on the header expands the options and rotates the arrow to
     * 180 degrees.
     */
    private boolean areOptionsExpanded = false;
    private AdView adView = null;
    /**
     * Kept so LoadNodesTask can join it and read the station table only after the sync has
     * finished.
     */
    private Thread threadSync = null;
    /**
     * Both the consent callback and the direct check in setupAds may reach initializeMobileAdsSdk;
     * this flag lets only the first call run.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    /**
     * Duration in milliseconds of the options arrow rotation.
     */
    private static final int ANIMATION_DURATION = 200;

    @Override
    public void onCreate(Bundle state) {
        // The theme must be set before super.onCreate so it applies to the views the activity
        // creates.
        setTheme(R.style.SFTheme);
        super.onCreate(state);
        db = DBManager.getInstance(this).getWritableDatabase();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        /** Set default date and time to now */
        calendar = new GregorianCalendar();

        /** Search option chips */
        ChipGroup chipGroup1 = findViewById(R.id.chipgroup_options1);
        ChipGroup chipGroup2 = findViewById(R.id.chipgroup_options2);
        chipGroup3 = findViewById(R.id.chipgroup_options3);

        chipGroup1.setOnCheckedChangeListener(this);
        chipGroup2.setOnCheckedChangeListener(this);
        chipGroup3.setOnCheckedChangeListener(this);

        RelativeLayout arrowRequest = findViewById(R.id.arrowRequest);
        LinearLayout optionsHeader = findViewById(R.id.options_header);
        LinearLayout optionsContent = findViewById(R.id.options_content);

        // Toggles the options panel: hides or shows the content and turns the arrow between 0 and
        // 180 degrees, then flips the flag that the next tap reads.
        optionsHeader.setOnClickListener(view -> {
            if (areOptionsExpanded) {
                optionsContent.setVisibility(View.GONE);
                ObjectAnimator rotate = createRotateAnimator(arrowRequest, 180f, 0f);
                rotate.start();
            }
            else {
                optionsContent.setVisibility(View.VISIBLE);
                ObjectAnimator rotate = createRotateAnimator(arrowRequest, 0f, 180f);
                rotate.start();
            }

            areOptionsExpanded = !areOptionsExpanded;
        });

        /** EditText for Date in localized form */
        editDate = findViewById(R.id.main_edit_date);
        // Shows the calendar's date in the device's current locale; PickDate rewrites this text
        // the same way after each pick.
        editDate.setText(DateConversions.DateToCustomizedFullDate(calendar.getTime(), getResources().getConfiguration().locale));
        editDate.setOnClickListener(v -> {
            if (dialogDate == null) {
                dialogDate = new DatePickerDialog(this, new PickDate(), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
            }
            // Called on every show, not only at creation, so a reused dialog opens on the
            // calendar's present date.
            dialogDate.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
            dialogDate.show();
        });
        
        /** EditText for Time in short form
         * The dialog is updated with updateTime() each time it is shown. */
        editTime = findViewById(R.id.main_edit_time);
        editTime.setText(DateConversions.DateToShortTime(calendar.getTime()));
        editTime.setOnClickListener(v -> {
            if (dialogTime == null)
                dialogTime = new TimePickerDialog(this, new PickTime(), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
            // The slider can move the time after the dialog was built, so the dialog is reset to
            // calendar's hour and minute each time it opens.
            dialogTime.updateTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            dialogTime.show();
        });

        /** Setup Slider
         * The slider moves in 30min increments. */
        int startHour = calendar.get(Calendar.HOUR_OF_DAY);
        // Slider value counts half hours since midnight: for 14:47 startHour is 14, startMinutes
        // is 47 / 30 = 1, so the value is 14 * 2 + 1 = 29.
        int startMinutes = calendar.get(Calendar.MINUTE) / 30;
        slider = findViewById(R.id.main_slider);
        slider.setLabelFormatter(new TimeLabelFormatter());
        // Set before the change listener is added in onResume, and onValueChange ignores non-user
        // changes anyway, so this does not alter calendar.
        slider.setValue((startHour * 2)  + startMinutes);

        /** Listen for Search */
        ExtendedFloatingActionButton searchButton = findViewById(R.id.main_btnSearch);
        searchButton.setOnClickListener(this);

        /** Languages used for node names and web service requests */
        language = getString(R.string.language);
        appLanguage = getString(R.string.app_language);
        
        inputStart = findViewById(R.id.main_input_start);
        inputStop = findViewById(R.id.main_input_stop);
        /** Setup AutoComplete Text Views for Search */
        startAutoComplete = findViewById(R.id.main_autocompleteStart);
        startAutoComplete.setOnItemClickListener((parent, itemView, position, l) -> {
            // Picking an item hides the keyboard, then stores the station and shows its name.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            Node node = (Node)parent.getItemAtPosition(position);
            // A threshold of 1000 characters keeps the dropdown from reopening for the name just
            // set; the touch listener puts it back to 2 when the user touches the field again.
            startAutoComplete.setThreshold(1000);
            // The node ID in the tag is what the search, the swap and the clear buttons read and
            // reset; the text alone is never enough for a search.
            startAutoComplete.setTag(node.ID);
            startAutoComplete.setText(node.Name);
        });
        // Returning false leaves the touch to the view's normal handling, so focus and cursor
        // still work after the threshold is lowered.
        startAutoComplete.setOnTouchListener((v, event) -> {
            startAutoComplete.setThreshold(2);
            return false;
        });

        destinationAutoComplete = findViewById(R.id.main_autocompleteDestination);
        // Same pick handling as the start field, for the destination field.
        destinationAutoComplete.setOnItemClickListener((parent, itemView, position, l) -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            Node node = (Node)parent.getItemAtPosition(position);
            destinationAutoComplete.setThreshold(1000);
            destinationAutoComplete.setTag(node.ID);
            destinationAutoComplete.setText(node.Name);
        });
        destinationAutoComplete.setOnTouchListener((v, event) -> {
            destinationAutoComplete.setThreshold(2);
            return false;
        });

        /** Listener */
        int[] buttonIds = new int[]{R.id.main_imgLocation, R.id.main_imgClearStart, R.id.main_imgClearDestination,
                        R.id.main_imgFavouriteStart, R.id.main_imgFavouriteDestination, R.id.main_imgExchange};
        RelativeLayout imageButton;
        for (int id :
                buttonIds) {
            // Every image button in the list routes to onClick, which tells them apart by view ID.
            imageButton = findViewById(id);
            imageButton.setOnClickListener(this);
        }
        /** Synchronisation Manager runs on its own thread */
        SyncManager sync = new SyncManager(this);
        // The sync runs off the UI thread; its thread handle is what LoadNodesTask waits on.
        threadSync = new Thread(sync);
        // Started before LoadNodesTask so the join in that task has a running or finished thread
        // to wait for.
        threadSync.start();
        /** Load Nodes Async & Attach, once the sync has stored the stations it fetched */
        new LoadNodesTask().execute(language);
        /** Set Google AdMob */
        adView = findViewById(R.id.main_adView);
            // Ads are set up only when Play Services reports SUCCESS; any other status shows a
            // dialog instead.
            int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
            if (status != ConnectionResult.SUCCESS) {
                Dialog d = GoogleApiAvailability.getInstance()
                        .getErrorDialog(this, status, 0);
                // getErrorDialog gives null when the problem cannot be resolved by the user, so a
                // plain alert with the app name is shown in that case.
                if (d != null)
                    d.show();
                else {
                    MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(this);
                    alertDialog.setTitle(R.string.app_name);
                    alertDialog.setMessage("Google Play Services Error");
                    alertDialog.setPositiveButton(getString(android.R.string.ok), null);
                    alertDialog.show();
                }
            } else {
                setupAds();
            }

            // Masks uiMode down to its night bits and reports Day, Night or Undefined as a user
            // property; any other value reports nothing.
            int theme_num = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (theme_num) {
                case Configuration.UI_MODE_NIGHT_NO:
                    ((FahrplanApplication) getApplication()).setUserProperty("theme", "Day");
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    ((FahrplanApplication) getApplication()).setUserProperty("theme", "Night");
                    break;
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    ((FahrplanApplication) getApplication()).setUserProperty("theme", "Undefined");
                    break;
            }
        /** Get Important Message */
        new GetImportantMessageTask().execute();
    }

    private void setupAds() {
        // Consent is requested with the under-age-of-consent tag set to false.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        // The update runs asynchronously; on success the consent form is shown only if required,
        // and on failure the error code and message are logged.
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            this,
                            loadAndShowError -> {
                                // A failed form is only logged; the canRequestAds check below
                                // still decides whether ads start.
                                if (loadAndShowError != null) {
                                    // Consent gathering failed.
                                    Log.w("stfahrplan", String.format("%s: %s",
                                            loadAndShowError.getErrorCode(),
                                            loadAndShowError.getMessage()));
                                }

                                // Consent gathered in this session can allow ads here even when
                                // the earlier direct check did not.
                                if (consentInformation.canRequestAds()) {
                                    initializeMobileAdsSdk();
                                }
                            }
                    );
                },
                requestConsentError -> Log.w("stfahrplan", String.format("%s: %s",
                        requestConsentError.getErrorCode(),
                        requestConsentError.getMessage()))
        );

        // Initialize the Google Mobile Ads SDK in parallel with the consent
        // update; consent obtained in a previous session can be used to request ads.
        if (consentInformation.canRequestAds()) {
            initializeMobileAdsSdk();
        }
    }

    private void initializeMobileAdsSdk() {
        // getAndSet returns the old value and sets true in one step, so a second caller sees true
        // and returns without loading another ad.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this);

        // Extras ask for a collapsible banner anchored at the bottom, with a fresh random ID for
        // each request.
        Bundle extras = new Bundle();
        extras.putString("collapsible", "bottom");
        extras.putString("collapsible_request_id", UUID.randomUUID().toString());
        AdRequest adRequest =
                new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        adView.loadAd(adRequest);
    }

    public ObjectAnimator createRotateAnimator(final View target, final float from, final float to) {
        // Animates the view's rotation property from one angle to the other over
        // ANIMATION_DURATION milliseconds; the caller must start it.
        ObjectAnimator animator =  ObjectAnimator.ofFloat(target, "rotation", from, to);
        animator.setDuration(ANIMATION_DURATION);
        return animator;
    }

    @Override
    protected String getScreenName() {
        return "Search";
    }

    @Override
    public void onResume() {
        super.onResume();
        // The slider listener is attached only while the activity is resumed and removed in
        // onPause, so slider moves update calendar only in that window.
        slider.addOnChangeListener(this);
        // Re-read on each resume; station name lookups during search validation and station picks
        // use this value, while LoadNodesTask used the one set in onCreate.
        language = getString(R.string.language);
        appLanguage = getString(R.string.app_language);

        // 9 stands for unlimited. With LimitChanges false the stored number is ignored: MaxChanges
        // 2 with LimitChanges false checks the unlimited chip. A stored value other than 0–3 or 9
        // checks no chip.
        int max_changes = preferences.getInt("MaxChanges", 9);
        boolean limit_changes = preferences.getBoolean("LimitChanges", false);
        if (!limit_changes)
            max_changes = 9;

        switch (max_changes) {
            case 0:
                chipGroup3.check(R.id.chip_option3_0);
                break;
            case 1:
                chipGroup3.check(R.id.chip_option3_1);
                break;
            case 2:
                chipGroup3.check(R.id.chip_option3_2);
                break;
            case 3:
                chipGroup3.check(R.id.chip_option3_3);
                break;
            case 9:
                chipGroup3.check(R.id.chip_option3_unlimited);
                break;
        }

        MaterialCardView card_seekbar = findViewById(R.id.card_seekbar);
        if (card_seekbar != null) {
            // The slider card is visible only when the showseekbar preference is true; it defaults
            // to hidden.
            if (preferences.getBoolean("showseekbar", false)) {
                card_seekbar.setVisibility(View.VISIBLE);
            } else {
                card_seekbar.setVisibility(View.GONE);
            }
        }

        Chip chip_option = null;
        // 0 checks the fastest chip and 1 the least-changes chip; any other stored value leaves
        // both chips as they were.
        searchMode = preferences.getInt("SearchMode", 0);

        switch (searchMode) {
            case 0:
                chip_option = findViewById(R.id.chip_option2_fastest);
                break;
            case 1:
                chip_option = findViewById(R.id.chip_option2_least_changes);
                break;
        }

        if (chip_option != null) {
            chip_option.setChecked(true);
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.main;
    }

    @Override
    protected void onPause() {
        super.onPause();
        slider.removeOnChangeListener(this);

        // LimitChanges is true for every chip except unlimited; with no chip checked the ID is
        // View.NO_ID, so LimitChanges becomes true and the switch below writes no MaxChanges.
        editor.putBoolean("LimitChanges", chipGroup3.getCheckedChipId() != R.id.chip_option3_unlimited);

        switch (chipGroup3.getCheckedChipId()) {
            case R.id.chip_option3_0:
                editor.putInt("MaxChanges", 0);
                break;
            case R.id.chip_option3_1:
                editor.putInt("MaxChanges", 1);
                break;
            case R.id.chip_option3_2:
                editor.putInt("MaxChanges", 2);
                break;
            case R.id.chip_option3_3:
                editor.putInt("MaxChanges", 3);
                break;
            case R.id.chip_option3_unlimited:
                editor.putInt("MaxChanges", 9);
                break;
        }
        // Stores whatever the chip listener last set, so the next onResume checks the same search
        // mode chip.
        editor.putInt("SearchMode", searchMode);
        editor.apply();
    }

    /** Detect changes in Chips */
    @Override
    public void onCheckedChanged(ChipGroup group, int checkedId) {
        // Any checked chip in the first group other than the start chip makes isStart false.
        if (group.getId() == R.id.chipgroup_options1)
            isStart = checkedId == R.id.chip_option1_start;

        // Only the two known chip IDs change searchMode; other IDs leave it unchanged.
        if (group.getId() == R.id.chipgroup_options2) {
            if (checkedId == R.id.chip_option2_fastest)
                searchMode = 0;

            if (checkedId == R.id.chip_option2_least_changes)
                searchMode = 1;
        }

        // Each child is cast to Chip, so these groups must hold only chips. The checked chip
        // becomes unclickable and all others clickable, so a tap can move the choice but never
        // clear it.
        for (int i = 0; i < group.getChildCount(); i++) {
            Chip chip = (Chip) group.getChildAt(i);
            chip.setClickable(chip.getId() != checkedId);               //No unchecking of active option
        }
    }

    @Override
    public void onValueChange(Slider slider, float value, boolean fromUser) {
        // Only user drags change calendar; setValue calls from onCreate and PickTime pass fromUser
        // false and are ignored here.
        if(fromUser){
            // Rounds to whole half-hour steps: 29.4 gives 29, so hour is 29 / 2 = 14 and minutes
            // are (29 % 2) * 30 = 30, giving 14:30; 29.6 gives 30, so 15:00. Date and seconds in
            // calendar stay as they were.
            value = Math.round(value);                                      //Round to the nearest half-hour step
            int hour = (int)value / 2;
            int minutes = ((int)value % 2) * 30;
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minutes);
            editTime.setText(DateConversions.DateToShortTime(calendar.getTime()));
        }
    }

    @Override
    public void onClick(View v) {
        // Used by the clear buttons to bring up the keyboard after emptying a field.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        switch (v.getId()) {
            case R.id.main_imgLocation:
                Intent intent = new Intent(Main.this, NearbyStations.class);
                // Request code 3 is answered in onActivityResult by filling the start field.
                startActivityForResult(intent, 3);
                break;
            /** Search Button */
            case R.id.main_btnSearch:
                /** Reset input errors */
                inputStart.setError(null);
                inputStop.setError(null);
                // The intent is built before validation but is started only when both fields pass.
                Intent i = new Intent(Main.this, Results.class);

                // A search needs both a non-empty text and a node tag in each field, and the text
                // must still be the tagged station's name. Typed text that was never picked from
                // the list has no tag, and a name edited after the pick no longer matches its tag.
                if (TextUtils.isEmpty(startAutoComplete.getText().toString()) || startAutoComplete.getTag() == null
                        || !startAutoComplete.getText().toString().equals(NodeRepository.select(db, (Long) startAutoComplete.getTag(), language).Name)) {
                    /** No valid start selected. */
                    inputStart.setError(getString(R.string.node_notvalid));
                }
                else {
                    // Start extras are added only once the start field is valid.
                    i.putExtra("SearchType", 0);
                    i.putExtra("StartJourney", startAutoComplete.getText().toString());
                    i.putExtra("StartJourneyID", (Long) startAutoComplete.getTag());
                    // Checked only when the start field is valid, so with both fields wrong only
                    // the start error appears until the start is fixed.
                    if (TextUtils.isEmpty(destinationAutoComplete.getText().toString()) || destinationAutoComplete.getTag() == null
                            || !destinationAutoComplete.getText().toString().equals(NodeRepository.select(db, (Long) destinationAutoComplete.getTag(), language).Name)) {
                        /** No valid destination selected. */
                        inputStop.setError(getString(R.string.node_notvalid));
                    }
                    else {
                        i.putExtra("DestinationJourney", destinationAutoComplete.getText().toString());
                        i.putExtra("DestinationJourneyID", (Long) destinationAutoComplete.getTag());

                        // Uses the same numbers as the MaxChanges preference, with 9 for
                        // unlimited; if no chip is checked the extra is left out.
                        switch (chipGroup3.getCheckedChipId()) {
                            case R.id.chip_option3_0:
                                i.putExtra("MaxChanges", 0);
                                break;
                            case R.id.chip_option3_1:
                                i.putExtra("MaxChanges", 1);
                                break;
                            case R.id.chip_option3_2:
                                i.putExtra("MaxChanges", 2);
                                break;
                            case R.id.chip_option3_3:
                                i.putExtra("MaxChanges", 3);
                                break;
                            case R.id.chip_option3_unlimited:
                                i.putExtra("MaxChanges", 9);
                                break;
                        }
                        // Sent as milliseconds since the epoch, combining the picked date with the
                        // picked or slider time.
                        i.putExtra("SearchDateTime", calendar.getTime().getTime());
                        i.putExtra("SearchMode", searchMode);
                        i.putExtra("IsStartTime", isStart);
                        // Request code 1 has no case in onActivityResult, so the result of Results
                        // is not read here.
                        startActivityForResult(i, 1);
                    }
                }
                break;
            /** Clear start / destination */
            case R.id.main_imgClearStart:
                // Text and tag are both cleared so an old station ID cannot pass validation; the
                // threshold returns to 2 so suggestions show while typing.
                startAutoComplete.setText("");
                startAutoComplete.setTag(null);
                startAutoComplete.requestFocus();
                startAutoComplete.setThreshold(2);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                break;
            case R.id.main_imgClearDestination:
                destinationAutoComplete.setText("");
                destinationAutoComplete.setTag(null);
                destinationAutoComplete.requestFocus();
                destinationAutoComplete.setThreshold(2);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                break;
            /** Pick favourite station for start / destination */
            case R.id.main_imgFavouriteStart:
                // Request code 4 fills the start field and 5 the destination field in
                // onActivityResult.
                intent = new Intent(Main.this, FavouriteStations.class);
                startActivityForResult(intent, 4);
                break;
            case R.id.main_imgFavouriteDestination:
                intent = new Intent(Main.this, FavouriteStations.class);
                startActivityForResult(intent, 5);
                break;
            /** Swap position option (destination <-> start) */
            case R.id.main_imgExchange:
                /** Back up current destination ID */
                long tagDestination = 0;
                // A missing destination tag leaves tagDestination at 0. Example: start tag 12,
                // destination untagged gives destination tag 12 and start tag null.
                if (destinationAutoComplete.getTag() != null) {
                    tagDestination = (Long) destinationAutoComplete.getTag();
                }
                if (startAutoComplete.getTag() != null) {
                    destinationAutoComplete.setTag(startAutoComplete.getTag());
                }
                else {
                    destinationAutoComplete.setTag(null);
                }
                /** Start => Only if destination ID > 0 . We don't redirect to invalid nodes! */
                if (tagDestination > 0) {
                    startAutoComplete.setTag(tagDestination);
                }
                else {
                    startAutoComplete.setTag(null);
                }
                // Both texts are read before any animation runs, because each field is rewritten
                // only when an animation ends.
                final String startText = startAutoComplete.getText().toString();
                final String destinationText = destinationAutoComplete.getText().toString();
                /** Animate the swap of both texts */
                Animation animationOne = AnimationUtils.loadAnimation(this, R.anim.go_down);
                Animation animationTwo = AnimationUtils.loadAnimation(this, R.anim.go_up);
                // go_down runs on the destination field but its end writes the start field, then
                // plays go_back_down on the start field; the other listener mirrors this, so the
                // texts change places mid-animation.
                animationOne.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        startAutoComplete.setText(destinationText);
                        Animation animationTwoBack = AnimationUtils.loadAnimation(Main.this, R.anim.go_back_down);
                        startAutoComplete.startAnimation(animationTwoBack);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                animationTwo.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        destinationAutoComplete.setText(startText);
                        Animation animationOneBack = AnimationUtils.loadAnimation(Main.this, R.anim.go_back_up);
                        destinationAutoComplete.startAnimation(animationOneBack);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                // The two go animations start together; the text swap and the back animations
                // happen in their end callbacks.
                startAutoComplete.startAnimation(animationTwo);
                destinationAutoComplete.startAnimation(animationOne);

                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            /** Nearby station selected */
            case 3:
                if (resultCode == RESULT_OK) {
                    // StationId defaults to 0 when the extra is missing, and that ID is still
                    // looked up and stored as the tag.
                    Long stationID = data.getLongExtra("StationId", 0);
                    Node node = NodeRepository.select(db, stationID, language);
                    // Same steps as picking from the dropdown: high threshold, ID in the tag, then
                    // the name.
                    startAutoComplete.setThreshold(1000);
                    startAutoComplete.setTag(stationID);
                    startAutoComplete.setText(node.Name);
                }
                break;
            /** Favourite Station Start selected */
            case 4:
                if (resultCode == RESULT_OK) {
                    Long stationID = data.getLongExtra("StationId", 0);
                    Node node = NodeRepository.select(db, stationID, language);
                    startAutoComplete.setThreshold(1000);
                    startAutoComplete.setTag(stationID);
                    startAutoComplete.setText(node.Name);
                }
                break;
            /** Favourite Station Destination selected */
            case 5:
                if (resultCode == RESULT_OK) {
                    Long stationID = data.getLongExtra("StationId", 0);
                    Node node = NodeRepository.select(db, stationID, language);
                    destinationAutoComplete.setThreshold(1000);
                    destinationAutoComplete.setTag(stationID);
                    destinationAutoComplete.setText(node.Name);
                }
                break;
        }
    }

    /** A simple Date Pick Dialog */
    private class PickDate implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Only year, month and day are changed on calendar, so the time set by the picker or
            // slider is kept.
            view.updateDate(year, monthOfYear, dayOfMonth);
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DATE, dayOfMonth);
            editDate.setText(DateConversions.DateToCustomizedFullDate(calendar.getTime(), getResources().getConfiguration().locale));
            // The dialog is kept for reuse; its listener dismisses it after storing the date.
            dialogDate.dismiss();
        }
    }
    /** A simple Time Pick Dialog */
    private class PickTime implements TimePickerDialog.OnTimeSetListener {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            view.setHour(hourOfDay);
            view.setMinute(minute);
            // Only hour and minute are set; the picked date stays as it was.
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            editTime.setText(DateConversions.DateToShortTime(calendar.getTime()));
            // Keeps the exact minute: 14:47 gives 28 + 47 / 30 ≈ 29.57, whereas a drag on the
            // slider snaps to half hours.
            slider.setValue(hourOfDay * 2 + minute / (float)30);     //Sync slider
            dialogTime.dismiss();
        }
    }

    /** Loads all nodes (stations etc.) and attaches them to the autocomplete fields */
    private class LoadNodesTask extends AsyncTask<String, Void, ArrayList<Node>> {
        @Override
        protected ArrayList<Node> doInBackground(String... args) {
            // Runs off the UI thread on the shared database, in the language passed at execute
            // time, after the sync so that a first start already offers the fetched stations.
            try {
                // Blocks this background thread until the sync thread ends. If interrupted, the
                // trace is printed and the stations already in the database are loaded anyway.
                threadSync.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // args[0] is the language passed to execute in onCreate.
            return NodeRepository.selectAll(db, args[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<Node> nodes) {
            // One adapter is shared by both fields, so they offer the same station list.
            NodeAdapter adapter = new NodeAdapter(Main.this, nodes);
            startAutoComplete.setAdapter(adapter);
            destinationAutoComplete.setAdapter(adapter);
        }
    }

    /** Fetches important messages and shows the first one in a card */
    private class GetImportantMessageTask extends AsyncTask<Void, Void, ArrayList<ImportantMessage>> {
        @Override
        protected ArrayList<ImportantMessage> doInBackground(Void... args) {
            ArrayList<ImportantMessage> msgs = new ArrayList<>();
            try {
                // The installed version code is sent with the app language to the message service.
                int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0 ).versionCode;

                String raw = ImportantMessageWS.get(appLanguage, versionCode);
                // The response must be a JSON object with a messages array; anything else throws
                // JSONException.
                JSONObject root = new JSONObject(raw);
                JSONArray jsonMsgs = root.getJSONArray("messages");
                msgs = ImportantMessage.deserializeArray(jsonMsgs);
            } catch (JSONException e) {
                e.printStackTrace();
                // A JSON failure returns null, while a missing package info returns the empty
                // list; either way onPostExecute hides the card.
                return null;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return msgs;
        }

        @Override
        protected void onPostExecute(ArrayList<ImportantMessage> result) {
            MaterialCardView importantMessageView = findViewById(R.id.importantMessage_card);
            if (importantMessageView != null) {
                // Only the first message is shown, even when several arrive.
                if ((result != null) && (result.size() > 0)) {
                    importantMessageView.setVisibility(View.VISIBLE);

                    MaterialTextView importantMessageTitleView = findViewById(R.id.importantMessage_title);
                    if (importantMessageTitleView != null)
                        importantMessageTitleView.setText(result.get(0).Title);

                    MaterialTextView importantMessageDescriptionView = findViewById(R.id.importantMessage_subtitle);
                    if (importantMessageDescriptionView != null)
                        importantMessageDescriptionView.setText(result.get(0).Subtitle);

                    importantMessageView.setOnClickListener(view -> {
                        Intent intent = new Intent(Main.this, NoteDetails.class);
                        intent.putExtra("NoteTitle", result.get(0).Title);
                        intent.putExtra("NoteSubtitle", result.get(0).Subtitle);
                        // NoteDate is the date at the moment of the tap, not a date taken from the
                        // message.
                        intent.putExtra("NoteDate", DateConversions.DateToLocalizedMediumDate(new Date()));
                        intent.putExtra("NoteText", result.get(0).Message);

                        startActivity(intent);
                        ((FahrplanApplication) getApplication()).trackButtonEvent("Open important message");
                    });

                } else {
                    // Hidden when the fetch failed or returned no messages.
                    importantMessageView.setVisibility(View.GONE);
                }
            }
        }
    }
}
