package com.galdavia.stfahrplan;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galdavia.stfahrplan.adapter.NodeAdapter;
import com.galdavia.stfahrplan.database.DBManager;
import com.galdavia.stfahrplan.entities.Node;
import com.galdavia.stfahrplan.repository.NodeRepository;

/**
 * Lists the favourite stations; a picked one goes back as the long extra StationId. The menu
 * action adds a favourite through AddFavourite.
 */
public class FavouriteStations extends BaseActivity implements AdapterView.OnItemClickListener {
	private SQLiteDatabase db = null;
	private ListView list = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = DBManager.getInstance(this).getReadableDatabase();
		list = findViewById(R.id.favouritestations_listView);
		list.setEmptyView(findViewById(R.id.favouritestations_txtEmpty));
		list.setOnItemClickListener(this);
		loadFavourites();
	}

	private void loadFavourites() {
		list.setAdapter(new NodeAdapter(this, NodeRepository.selectFavourites(db, getString(R.string.language))));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.favourite_stations, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_favouritestations_add) {
			// Request code 1 must match the check in onActivityResult.
			startActivityForResult(new Intent(this, AddFavourite.class), 1);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK) {
			loadFavourites();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Node node = (Node) parent.getItemAtPosition(position);
		Intent result = new Intent();
		result.putExtra("StationId", node.ID);
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	protected String getScreenName() {
		return "FavouriteStations";
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.favouritestations;
	}
}
