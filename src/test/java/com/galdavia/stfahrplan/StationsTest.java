/*
 * Checks station entry across Main, FavouriteStations, AddFavourite and NearbyStations, using
 * helpers shared from SearchFormTest. A screen that picks a station is started for a result, and
 * opened checks the recorded request. The target screen is then started with that intent, and
 * tapFirst reads what it finishes with. The test hands that result back through onActivityResult
 * by hand, because Robolectric only records these starts and does not deliver their results. A
 * picked station is carried as its name in the field's text and its id in the field's tag.
 */
package com.galdavia.stfahrplan;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.ArrayList;
import java.util.List;

import static com.galdavia.stfahrplan.SearchFormTest.click;
import static com.galdavia.stfahrplan.SearchFormTest.menu;
import static com.galdavia.stfahrplan.SearchFormTest.openMain;
import static com.galdavia.stfahrplan.SearchFormTest.pick;
import static com.galdavia.stfahrplan.SearchFormTest.shown;
import static com.galdavia.stfahrplan.SearchFormTest.type;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StationsTest extends AppTestBase {

    /** The screen the tap started for a result, checked for its target and request code. */
    private static IntentForResult opened(Activity screen, Class<?> target, int requestCode) {
        // Each call takes the next recorded start, so calls check starts in the order they were
        // made. A wrong component or request code fails the test.
        IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(target.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        return next;
    }

    /** Station names in the rows the list shows. */
    private static List<String> rows(ListView list) {
        // The condition always holds, so this only lets pending work run before the rows are read.
        SearchFormTest.settle(() -> true);
        List<String> names = new ArrayList<>();
        // getChildCount counts the rows the list has laid out, not the adapter's items, so rows
        // off screen would be missed.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.itemnode_txtStation)).getText().toString());
        }
        return names;
    }

    /** Taps the first row; returns the result the screen finishes with. */
    private static Intent tapFirst(Activity screen, ListView list) {
        // The id passed is the adapter's id for row 0, as a real tap would give.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // The screen must finish at once with RESULT_OK. Its result intent carries the station
        // extras.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    @Test
    public void suggestionsNeedTwoLettersAndMatchZoneNameAndUmlautSpellings() {
        Main main = openMain();
        AutoCompleteTextView start = main.findViewById(R.id.main_autocompleteStart);
        // Waltherplatz does not contain "Bozen", so it is matched through its zone's name.
        assertEquals(asList("Bozen Bahnhof", "Waltherplatz"), type(main, start, "Bozen"));
        // Lower-case input still matches Klausen.
        assertEquals(asList("Klausen"), type(main, start, "klau"));
        // "Muhl" without the umlaut matches Mühlbach, and "Weiss" below matches the ß in
        // Weißenbach.
        assertEquals(asList("Mühlbach"), type(main, start, "Muhl"));
        assertEquals(asList("Weißenbach"), type(main, start, "Weiss"));

        pick(main, start, "Weiss", "Weißenbach");
        assertEquals("Weißenbach", start.getText().toString());
        // The pick stores the station id 1009 in the tag, beside the shown name.
        assertEquals(1009L, start.getTag());
        assertFalse(start.isPopupShowing());
    }

    @Test
    public void favouriteIsAddedFromASuggestionListedAndPickedForStartOrDestination() {
        Main main = openMain();
        click(main, R.id.main_imgFavouriteStart);
        // The two favourite buttons use request codes 4 and 5. The code tells Main which field the
        // answer fills.
        IntentForResult forStart = opened(main, FavouriteStations.class, 4);
        click(main, R.id.main_imgFavouriteDestination);
        IntentForResult forDestination = opened(main, FavouriteStations.class, 5);

        // Starting with the destination request, the list is empty and the empty text is shown.
        FavouriteStations favourites = start(FavouriteStations.class, forDestination.intent);
        ListView list = favourites.findViewById(R.id.favouritestations_listView);
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.favouritestations_txtEmpty).getVisibility());
        assertEquals(favourites.getString(R.string.favouritestations_empty), text(favourites, R.id.favouritestations_txtEmpty));
        menu(favourites, R.id.menu_favouritestations_add);
        IntentForResult add = opened(favourites, AddFavourite.class, 1);

        AddFavourite adding = shown(start(AddFavourite.class, add.intent));
        AutoCompleteTextView station = adding.findViewById(R.id.addfavourite_autocomplete_station);
        TextInputLayout input = adding.findViewById(R.id.addfavourite_input_station);
        String notValid = adding.getString(R.string.node_notvalid);
        // Pressing OK with nothing picked sets the error on the input layout and keeps the screen
        // open.
        menu(adding, R.id.menu_addfavourite_ok);
        assertEquals(notValid, String.valueOf(input.getError()));
        pick(adding, station, "Klau", "Klausen");
        // After clearing, a typed name with no pick from the suggestions is refused like an empty
        // field.
        click(adding, R.id.addfavourite_img_clear_station);
        station.setText("Brixen");
        menu(adding, R.id.menu_addfavourite_ok);
        assertEquals(notValid, String.valueOf(input.getError()));
        assertFalse(adding.isFinishing());
        // A name edited after the pick is not taken for the picked station.
        pick(adding, station, "Klau", "Klausen");
        station.setText("Brixen");
        menu(adding, R.id.menu_addfavourite_ok);
        assertEquals(notValid, String.valueOf(input.getError()));
        assertFalse(adding.isFinishing());
        // Only a fresh pick after clearing is accepted, and the screen then finishes with
        // RESULT_OK.
        click(adding, R.id.addfavourite_img_clear_station);
        pick(adding, station, "Klau", "Klausen");
        menu(adding, R.id.menu_addfavourite_ok);
        assertTrue(adding.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(adding).getResultCode());

        // The data is null, so the list can only show Klausen by reloading the stored favourites.
        favourites.onActivityResult(add.requestCode, Activity.RESULT_OK, null);
        assertEquals(asList("Klausen"), rows(list));
        assertEquals(View.GONE, favourites.findViewById(R.id.favouritestations_txtEmpty).getVisibility());
        Intent picked = tapFirst(favourites, list);
        // Klausen's id is 1005.
        assertEquals(1005L, picked.getLongExtra("StationId", 0));

        AutoCompleteTextView startField = main.findViewById(R.id.main_autocompleteStart);
        AutoCompleteTextView destination = main.findViewById(R.id.main_autocompleteDestination);
        // The same result goes to both codes. Code 5 fills only the destination and leaves the
        // start empty, then code 4 fills the start.
        main.onActivityResult(forDestination.requestCode, Activity.RESULT_OK, picked);
        assertEquals("Klausen", destination.getText().toString());
        assertEquals(1005L, destination.getTag());
        assertEquals("", startField.getText().toString());
        main.onActivityResult(forStart.requestCode, Activity.RESULT_OK, picked);
        assertEquals("Klausen", startField.getText().toString());
        assertEquals(1005L, startField.getTag());
    }

    @Test
    public void nearbyStationsNearestFirstFillTheStartAndTheNewFavourite() {
        Main main = openMain();
        // Granting the permission on the application lets NearbyStations read the location without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(46.4990);
        here.setLongitude(11.3540);
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // The shadow location manager hands this fixed fix to the app as the last known GPS
        // location.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        click(main, R.id.main_imgLocation);
        // The location icon in Main uses request code 3.
        IntentForResult request = opened(main, NearbyStations.class, 3);
        NearbyStations nearby = start(NearbyStations.class, request.intent);
        ListView list = nearby.findViewById(R.id.nearbystations_listView);
        // Only these two stations are listed, nearest to the fix first.
        assertEquals(asList("Waltherplatz", "Bozen Bahnhof"), rows(list));
        Intent picked = tapFirst(nearby, list);
        assertEquals(1003L, picked.getLongExtra("StationId", 0));
        // The result carries both the id and the name as extras.
        assertEquals("Waltherplatz", picked.getStringExtra("Station"));

        main.onActivityResult(request.requestCode, Activity.RESULT_OK, picked);
        AutoCompleteTextView startField = main.findViewById(R.id.main_autocompleteStart);
        assertEquals("Waltherplatz", startField.getText().toString());
        assertEquals(1003L, startField.getTag());

        // Even without an intent, AddFavourite offers the location button. It asks NearbyStations
        // with request code 1, which is local to this screen.
        AddFavourite adding = start(AddFavourite.class, null);
        click(adding, R.id.addfavourite_img_location);
        IntentForResult fromAdding = opened(adding, NearbyStations.class, 1);
        adding.onActivityResult(fromAdding.requestCode, Activity.RESULT_OK, picked);
        AutoCompleteTextView station = adding.findViewById(R.id.addfavourite_autocomplete_station);
        assertEquals("Waltherplatz", station.getText().toString());
        assertEquals(1003L, station.getTag());
    }

    @Test
    public void nearbyStationsSayWhyNoneAreListed() {
        // With no permission granted, the screen asks for fine location as it starts.
        NearbyStations denied = start(NearbyStations.class, null);
        PermissionsRequest asked = shadowOf(denied).getLastRequestedPermission();
        assertEquals(asList(Manifest.permission.ACCESS_FINE_LOCATION), asList(asked.requestedPermissions));
        // The denial is fed back by hand, and the empty text then explains the missing permission.
        denied.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, denied.findViewById(R.id.nearbystations_txtEmpty).getVisibility());
        assertEquals(denied.getString(R.string.nearby_nopermission), text(denied, R.id.nearbystations_txtEmpty));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is now granted but no last known location is set, so the reason given is
        // the missing location.
        NearbyStations unlocated = start(NearbyStations.class, null);
        assertEquals(View.VISIBLE, unlocated.findViewById(R.id.nearbystations_txtEmpty).getVisibility());
        assertEquals(unlocated.getString(R.string.nearby_nolocation), text(unlocated, R.id.nearbystations_txtEmpty));
    }
}
