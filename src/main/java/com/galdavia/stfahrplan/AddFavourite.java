/*
 * Lets the user pick one station and mark it as a favourite in the local database. The station
 * comes either from an autocomplete list over all nodes for the app's language or from the
 * NearbyStations screen. Both paths store the node ID as the text field's tag and its name as the
 * text. The OK menu item checks tag and text against the database, then flags the node and
 * finishes with RESULT_OK. The clear button wipes both, so a new pick is needed.
 */
package com.galdavia.stfahrplan;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.google.android.material.textfield.TextInputLayout;
import com.galdavia.stfahrplan.adapter.NodeAdapter;
import com.galdavia.stfahrplan.database.DBManager;
import com.galdavia.stfahrplan.entities.Node;
import com.galdavia.stfahrplan.repository.NodeRepository;

import java.util.ArrayList;

public class AddFavourite extends BaseActivity implements View.OnClickListener {
    private AppCompatAutoCompleteTextView acStation = null;
    private TextInputLayout inputStation = null;

    /**
     * Opened once in onCreate and reused for the lookup and the favourite update when OK is
     * pressed.
     */
    private SQLiteDatabase db = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DBManager dbManager = DBManager.getInstance(this);
        db = dbManager.getReadableDatabase();

        // Every node for the current language is loaded up front, and the adapter filters this
        // list as the user types.
        ArrayList<Node> nodesList = NodeRepository.selectAll(db, getString(R.string.language));
        acStation = findViewById(R.id.addfavourite_autocomplete_station);
        inputStation = findViewById(R.id.addfavourite_input_station);
        acStation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                Node selectedNode = (Node) parent.getItemAtPosition(position);
                // A threshold of 1000 characters keeps the filled-in name from reopening the
                // suggestion list. It is set before setText so the text change cannot trigger
                // suggestions.
                acStation.setThreshold(1000);
                // The ID travels in the tag, so OK can look the node up by ID rather than by
                // searching names.
                acStation.setTag(selectedNode.ID);
                acStation.setText(selectedNode.Name);
            }
        });
        acStation.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                acStation.setThreshold(2);
                // Returning false leaves the touch to the field itself, so focus and cursor still
                // work. The touch only restores the two-character threshold.
                return false;
            }
        });
        
		NodeAdapter nodeAdapter = new NodeAdapter(this, nodesList);
		acStation.setAdapter(nodeAdapter);

        RelativeLayout btnClearStation = findViewById(R.id.addfavourite_img_clear_station);
        btnClearStation.setOnClickListener(this);

        RelativeLayout btnSetLocation = findViewById(R.id.addfavourite_img_location);
        btnSetLocation.setOnClickListener(this);
    }
    @Override
    protected String getScreenName(){
        return "AddFavorite";
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_favourite, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        inputStation.setError(null);

        switch (item.getItemId()) {
            case R.id.menu_addfavourite_ok:
                long nodeId = 0;
                // Needs both a tag and non-empty text. Clearing the field drops the tag, and a name
                // edited after the pick no longer names the tagged station, so neither is taken
                // for the station picked before.
                if (acStation != null && acStation.getTag() != null && !TextUtils.isEmpty(acStation.getText().toString())) {
                    // A tag of 0, such as a nearby-station result that carried no StationId,
                    // always ends in the error below, whatever the lookup returns.
                    nodeId = (Long) acStation.getTag();
                    Node node = NodeRepository.select(db, nodeId, getString(R.string.language));
                    if (node == null || !acStation.getText().toString().equals(node.Name)) {
                        nodeId = 0;
                    }
                }

                // 0 marks that no valid station was found: no tag, empty text, an ID the database
                // does not know, or a name that no longer matches.
                if (nodeId == 0) {
                    inputStation.setError(getString(R.string.node_notvalid));
                } else {
                    // Sets the node's favourite flag to 1. RESULT_OK then tells the calling screen
                    // that a favourite was added.
                    NodeRepository.updateFavourite(db, nodeId, 1);
                    setResult(RESULT_OK, null);
                    finish();
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addfavourite_img_clear_station:
                // Clearing both text and tag means OK fails until a station is picked again. The
                // threshold drops back to 2, so suggestions appear after two typed characters.
                acStation.setText("");
                acStation.setTag(null);
                acStation.requestFocus();
                acStation.setThreshold(2);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
                break;
            case R.id.addfavourite_img_location:
                Intent intent = new Intent(this, NearbyStations.class);
                // Request code 1 is the value onActivityResult checks to recognise this result.
                startActivityForResult(intent, 1);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            //Request for Closest station
            if (resultCode == RESULT_OK) {
                // A missing StationId reads as 0, which the OK check rejects.
                String station = data.getStringExtra("Station");
                long id = data.getLongExtra("StationId", 0);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // No view may hold focus after returning from the other screen, so focus is
                // checked before asking for its window token.
                if (imm != null && getCurrentFocus()!=null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // Same order as a list pick: the high threshold first, then tag and text, so the
                // filled-in name does not pop up suggestions.
                acStation.setThreshold(1000);
                acStation.setTag(id);
                acStation.setText(station);
            }
        }
    }
    @Override
    protected int getLayoutResourceId() {
        return R.layout.addfavourite;
    }
}
