/*
 * Shows the journey searches saved in the local database and lets the user reopen or delete them.
 * onResume reloads every search for the app language and builds a new adapter, so the list is
 * current after returning from another screen and after a deletion. Tapping a row starts Results
 * with the search's names, date time and GUID. The delete icon in each row carries the GUID as its
 * tag; after confirmation, that search is deleted and onResume is called again.
 */
package com.galdavia.stfahrplan;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.galdavia.stfahrplan.database.DBManager;
import com.galdavia.stfahrplan.entities.Search;
import com.galdavia.stfahrplan.repository.SearchRepository;
import com.galdavia.stfahrplan.utils.DateConversions;

import java.util.ArrayList;

public class SavedResults extends BaseActivityNavigation implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Used both for loading in onResume and for deleting in onClick.
	 */
	private SQLiteDatabase db = null;
	/**
	 * Replaced on each onResume; onItemClick indexes into it.
	 */
	private ArrayList<Search> searches = null;
	private ListView list = null;
	private LayoutInflater inflater = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.db = DBManager.getInstance(this).getReadableDatabase();
		this.list = (ListView) findViewById(R.id.savedResults_listView1);
		this.list.setOnItemClickListener(this);
		TextView tv = (TextView) findViewById(R.id.savedResults_txtEmpty);
		// The list shows this text instead whenever the adapter has no rows.
		this.list.setEmptyView(tv);
		this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	protected String getScreenName() {
		return "SavedResults";
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.savedresults;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloaded here rather than in onCreate so a deletion or a return from another screen
		// shows current data.
		this.searches = SearchRepository.selectAll(this.db, this.getString(R.string.language));
		ContentItemAdapter adapter = new ContentItemAdapter(this,
				R.layout.itemsearch, searches);
		this.list.setAdapter(adapter);
	}

	private class ContentItemAdapter extends ArrayAdapter<Search> {
		private final ArrayList<Search> searches;

		public ContentItemAdapter(Activity context, int resource,
				ArrayList<Search> objects) {
			super(context, resource, objects);
			this.searches = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows reuse the ViewHolder stored in their tag; new rows are inflated and
			// tagged.
			View view = convertView;
			ViewHolder holder = null;
			if (view == null) {
				view = inflater.inflate(R.layout.itemsearch, null);
				holder = new ViewHolder();
				holder.title = (TextView) view
						.findViewById(R.id.search_txtTitle);
				holder.datetime = (TextView) view
						.findViewById(R.id.search_txtTime);
				holder.tariff = (TextView) view
						.findViewById(R.id.search_txtTariff);
				holder.savedate = (TextView) view
						.findViewById(R.id.search_txtSaveDate);
				holder.btnDelete = (ImageView) view
						.findViewById(R.id.search_imgDelete);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			Search search = searches.get(position);
			if (search != null) {
				// Start and destination names joined by a symbol built from an HTML entity.
				holder.title.setText(search.StartNode.Name
						+ " "
						+ Html.fromHtml("&#8594;")
						+ " " + search.DestinationNode.Name);
				holder.datetime.setText(DateConversions.DateToCustomizedFullDate(search.SearchDateTime, getResources().getConfiguration().locale));
				// rateArray and rateValues are parallel: the name at the index whose id equals
				// search.Fare is shown, with line breaks turned into ": ".
				String[] rateNames = getResources().getStringArray(
						R.array.rateArray);
				String[] rateIds = getResources().getStringArray(
						R.array.rateValues);
				for (int i = 0; i < rateIds.length; i++) {
					if (rateIds[i].equals(search.Fare))
						holder.tariff.setText(rateNames[i].replace("\n", ": "));
				}
				holder.savedate
						.setText(getString(R.string.search_savedon)
								+ " "
								+ DateConversions.DateToLocalizedLongDate(search.SaveDate)
								+ ", "
								+ DateConversions.DateToShortTime(search.SaveDate));
				// The GUID rides on the button's tag so the shared onClick knows which search to
				// delete.
				holder.btnDelete.setTag(search.GUID);
				holder.btnDelete.setOnClickListener(SavedResults.this);
			}
			return view;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// For an ArrayAdapter the row id equals its position, so it indexes searches directly.
		Search search = searches.get((int) id);
		Intent intent = new Intent(this, Results.class);
		Bundle extras = new Bundle();
		// Passes the saved search's endpoints, its time in milliseconds and its GUID as extras.
		extras.putInt("SearchType", 1);
		extras.putString("StartJourney", search.StartNode.Name);
		extras.putString("DestinationJourney", search.DestinationNode.Name);
		extras.putLong("SearchDateTime", search.SearchDateTime.getTime());
		extras.putString("SearchGUID", search.GUID);
		intent.putExtras(extras);
		this.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// The tag was set in getView to the search's GUID.
		final String guid = v.getTag().toString();
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
		builder.setMessage(getString(R.string.search_delete));
		builder.setNegativeButton(getString(R.string.general_No), null);
		builder.setPositiveButton(getString(R.string.general_Yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SearchRepository.delete(db, guid);
						// Calling onResume reloads the list and rebinds the adapter so the deleted
						// row disappears.
						SavedResults.this.onResume();
					}
				});
		builder.show();
	}

	/**
	 * Caches a row's child views, including the delete icon, for reuse by getView.
	 */
	static class ViewHolder {
		public TextView datetime;
		public TextView title;
		public TextView tariff;
		public TextView savedate;
		public ImageView btnDelete;
	}
}
