package com.galdavia.stfahrplan;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galdavia.stfahrplan.adapter.NodeAdapter;
import com.galdavia.stfahrplan.database.DBManager;
import com.galdavia.stfahrplan.entities.Node;
import com.galdavia.stfahrplan.repository.NodeRepository;
import com.galdavia.stfahrplan.utils.GeoTools;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the stations around the device's location, nearest first. A picked one goes back as the
 * extras StationId (long) and Station (its name).
 */
public class NearbyStations extends BaseActivity implements AdapterView.OnItemClickListener {
	private static final int LOCATION_PERMISSION_REQUEST = 1;
	private ListView list = null;
	private TextView txtEmpty = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		list = findViewById(R.id.nearbystations_listView);
		txtEmpty = findViewById(R.id.nearbystations_txtEmpty);
		list.setEmptyView(txtEmpty);
		list.setOnItemClickListener(this);

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			loadStations();
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == LOCATION_PERMISSION_REQUEST) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				loadStations();
			} else {
				txtEmpty.setText(R.string.nearby_nopermission);
			}
		}
	}

	@SuppressWarnings("MissingPermission")
	private void loadStations() {
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (location == null) {
			txtEmpty.setText(R.string.nearby_nolocation);
			return;
		}

		SQLiteDatabase db = DBManager.getInstance(this).getReadableDatabase();
		ArrayList<Node> nodes = NodeRepository.selectNearby(db, location.getLongitude(), location.getLatitude(), getString(R.string.language));
		// Distance in metres, so stations a few hundred metres apart still sort apart.
		for (Node node : nodes) {
			node.Distance = (int) (GeoTools.GetDistance(location.getLatitude(), location.getLongitude(), node.Latitude, node.Longitude) * 1000);
		}
		Collections.sort(nodes, (a, b) -> Integer.compare(a.Distance, b.Distance));
		txtEmpty.setText(R.string.nearby_empty);
		list.setAdapter(new NodeAdapter(this, nodes));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Node node = (Node) parent.getItemAtPosition(position);
		Intent result = new Intent();
		result.putExtra("StationId", node.ID);
		result.putExtra("Station", node.Name);
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	protected String getScreenName() {
		return "NearbyStations";
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.nearbystations;
	}
}
