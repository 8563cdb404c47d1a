/*
 * Lists travel notices stored in the local SQLite database, refreshes them from a web service, and
 * lets the user filter and open them. On creation, the stored notes for the app language feed a
 * NotesAdapter. GetNotesTask fetches JSON off the main thread when nothing is stored, on a swipe,
 * or from the refresh menu item. It inserts or updates each note, then reloads the list, saves the
 * check time in shared preferences and updates the last-update label. The search action view
 * passes typed text to the adapter's NotesFilter only while isFiltering is true, and keeps it in
 * searchText for the next expansion. Tapping a note opens its details when it has text and marks
 * it read.
 */
package com.galdavia.stfahrplan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galdavia.stfahrplan.database.DBManager;
import com.galdavia.stfahrplan.entities.Note;
import com.galdavia.stfahrplan.repository.NoteRepository;
import com.galdavia.stfahrplan.utils.DateConversions;
import com.galdavia.stfahrplan.webservice.NotesWS;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notes extends BaseActivityNavigation implements
		AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {
	/**
	 * Writable because item clicks and GetNotesTask update and insert rows through it.
	 */
	private SQLiteDatabase db = null;
	private ListView list = null;
	/**
	 * Full list loaded from the database and replaced after each successful fetch; the adapter
	 * keeps its own, possibly filtered, view of it.
	 */
	private ArrayList<Note> notes = null;
	private LayoutInflater inflater = null;
	private TextView txtLastUpdate = null;
	private SharedPreferences preferences = null;
	private NotesAdapter notesAdapter = null;
	private MenuItem searchMenuItem = null;
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Last text applied as a filter, put back into the search box when the action view is expanded
	 * again.
	 */
	private String searchText = "";
	/**
	 * True only while the search action view is expanded; onQueryTextChange ignores text changes
	 * at other times.
	 */
	private boolean isFiltering = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this comes ahead of
		// super.onCreate, which the findViewById calls below rely on to have set the layout.
		getWindow().requestFeature(
				Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		this.db = DBManager.getInstance(this).getWritableDatabase();
		this.list = (ListView) this.findViewById(R.id.notes_listView1);
		this.list.setOnItemClickListener(this);
		this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.notes = NoteRepository.selectAll(this.db, this.getString(R.string.language));
		this.notesAdapter = new NotesAdapter(this, R.layout.listitemnote, notes);
		list.setAdapter(notesAdapter);
		this.swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.notes_swipeContainer);
		this.swipeRefreshLayout.setColorSchemeResources(R.color.primary, R.color.primaryDark);
		// Pulling the list down starts a fresh fetch; onPostExecute stops the spinner.
		this.swipeRefreshLayout.setOnRefreshListener(() -> new GetNotesTask().execute());

		this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Zero means no fetch has succeeded yet.
		long lastCheck = this.preferences.getLong("lastCheckForNotes", 0);
		this.txtLastUpdate = (TextView) findViewById(R.id.notes_txtLastUpdate);
		// The timestamp is shown only when notes are listed; otherwise the label keeps its layout
		// text.
		if ((lastCheck != 0) && (this.notes.size() > 0)) {
			this.txtLastUpdate
					.setText(this.getString(R.string.notes_lastupdate)
							+ ": "
							+ DateConversions.DateToLocalizedLongDate(new Date(lastCheck))
							+ ", "
							+ DateConversions.DateToShortTime(new Date(lastCheck)));
		}
		// With nothing stored, fetch straight away and show the spinner by hand, since no swipe
		// started it.
		if(notes.isEmpty()){
			this.swipeRefreshLayout.setRefreshing(true);
			new GetNotesTask().execute();
		}
	}

	@Override
	protected String getScreenName() {
		return "News";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.notes, menu);
		this.searchMenuItem = menu.findItem(R.id.menu_notes_search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(this.searchMenuItem);
		searchView.setQueryHint(getString(R.string.abc_searchview_description_search));
		searchView.setOnQueryTextListener(this);
		searchView.setIconifiedByDefault(true);
		MenuItemCompat.setOnActionExpandListener(this.searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
				// Restoring the query is posted so it runs after the expand callback returns;
				// false keeps it from being submitted.
				searchView.post(new Runnable() {
					@Override
					public void run() {
						searchView.setQuery(searchText, false);
					}
				});
				isFiltering = true;
				return true;
			}
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Cleared as the view collapses so text changes arriving during and after collapse
				// are not applied as a filter.
				isFiltering = false;
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(item.getActionView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return true;
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_notes_refresh: {
				// This path does not turn the swipe spinner on, but onPostExecute turns it off
				// either way.
				new GetNotesTask().execute();
				return true;
			}
			default : return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.notes;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// getItemAtPosition goes through NotesAdapter.getItem, so the note comes from the
		// currently filtered list and matches the tapped row.
		Note note = (Note) parent.getItemAtPosition(position);
		// Notes without body text have no details screen but are still marked read below.
		if (!TextUtils.isEmpty(note.Text)) {
			Intent intent = new Intent(this, NoteDetails.class);
			intent.putExtra("ProviderCode", note.ProviderCode);
			intent.putExtra("NoteTitle", note.Title);
			intent.putExtra("NoteSubtitle", note.Subtitle);
			intent.putExtra("NoteDate", 
					DateConversions.DateToLocalizedMediumDate(note.CreationDate));
			intent.putExtra("NoteText", note.Text);
			this.startActivity(intent);
		}
		note.Read = true;
		NoteRepository.updateRead(this.db, note);
		// Hides the unread marker on the tapped row directly, since the adapter is not asked to
		// redraw.
		ImageView read = (ImageView) view.findViewById(R.id.listItemNote_imgRead);
		read.setVisibility(View.INVISIBLE);
		this.setUnreadNews();
	}

	/**
	 * Fetches notes in the background; the result is -1 for a failed fetch or parse, 1 if at least
	 * one new note was inserted, and 0 if every fetched note already existed.
	 */
	private class GetNotesTask extends
			AsyncTask<Void, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			txtLastUpdate.setVisibility(View.VISIBLE);
			txtLastUpdate.setText(getString(R.string.notes_updating));
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Integer result = 0;
			try {
				// A null reply counts as failure and skips parsing.
				String json = NotesWS.get();
				if (json == null)
					result = -1;
				else {
					JSONObject jObj = new JSONObject(json);
					// Expects the notes under
					// additionalInformation.travelInformations.travelInformation; any missing
					// level throws JSONException and yields -1.
					JSONArray travelInformation = jObj.getJSONObject(
							"additionalInformation").getJSONObject(
							"travelInformations").getJSONArray(
							"travelInformation");
					ArrayList<Note> notes = Note.deserializeArray(travelInformation);
					for (Note note : notes) {
						// Existence is checked against the "de" record whatever the app language;
						// known notes are updated, new ones inserted and flagged in result.
						if (NoteRepository.select(db, note.InfoID, "de") != null) {
							NoteRepository.update(db, note);
						} else {
							NoteRepository.insert(db, note);
							result = 1;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				result = -1;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Starts from the stored time so a failed fetch leaves the previous timestamp in the
			// label.
			long lastCheck = preferences.getLong("lastCheckForNotes", 0);
			if (result == -1)
				Toast.makeText(Notes.this,
						getString(R.string.results_error1),
						Toast.LENGTH_LONG).show();
			else {
				// Reloads the whole list and swaps in a new adapter, which also drops any filter
				// that was applied.
				notes = NoteRepository.selectAll(db, getString(R.string.language));
				lastCheck = System.currentTimeMillis();
				notesAdapter = new NotesAdapter(Notes.this, R.layout.listitemnote, notes);
				list.setAdapter(notesAdapter);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putLong("lastCheckForNotes", lastCheck);
				editor.apply();
			}
			// Example: a fetch that stored no notes sets lastCheck but leaves size 0, so the hint
			// is shown instead of a timestamp.
			if ((lastCheck != 0) && (notes.size() > 0)) {
				txtLastUpdate.setText(getString(R.string.notes_lastupdate)
						+ ": "
						+ DateConversions.DateToLocalizedLongDate(new Date(lastCheck))
						+ ", "
						+ DateConversions.DateToShortTime(new Date(lastCheck)));
			} else
				txtLastUpdate.setText(getString(R.string.notes_hint));
			swipeRefreshLayout.setRefreshing(false);
			setUnreadNews();
		}

	}

	/**
	 * notes is what the list shows and may be a filtered copy, while orig is the unfiltered list
	 * and starts as the same object. getCount and getItem read notes because the filter never
	 * replaces ArrayAdapter's own storage.
	 */
	private class NotesAdapter extends ArrayAdapter<Note> {
		private ArrayList<Note> notes;
		private NotesFilter filter;
		private ArrayList<Note> orig;
		/**
		 * Guards reads of orig in performFiltering, which Filter runs on a worker thread.
		 */
		private final Object lock = new Object();

		public NotesAdapter(AppCompatActivity context, int textViewResourceId,
				ArrayList<Note> notes) {
			super(context, textViewResourceId, notes);
			this.notes = notes;
			this.filter = new NotesFilter();
			this.orig = this.notes;
		}

		@Override
		public View getView(final int position, View rowView, ViewGroup parent) {
			// Recycled rows already carry a ViewHolder in their tag; new rows are inflated and
			// tagged once.
			View view = rowView;
			ViewHolder holder = null;
			if (view == null) {
				view = inflater.inflate(R.layout.listitemnote, null);
				holder = new ViewHolder();
				holder.read = (ImageView) view.findViewById(R.id.listItemNote_imgRead);
				holder.provider = (TextView) view.findViewById(R.id.listItemNote_txtProvider);
				holder.date = (TextView) view.findViewById(R.id.listItemNote_txtDate);
				holder.title = (TextView) view.findViewById(R.id.listItemNote_txtTitle);
				holder.subtitle = (TextView) view.findViewById(R.id.listItemNote_txtSubtitle);
				view.setTag(holder);
			}
			Note note = notes.get(position);
			if (note != null) {
				holder = (ViewHolder) view.getTag();
				holder.date.setText(DateConversions.DateToLocalizedMediumDate(note.CreationDate));
				holder.provider.setText(note.ProviderCode);
				holder.title.setText(note.Title);
				holder.subtitle.setText(note.Subtitle);
				// Set both ways because a recycled row may still show another note's state.
				if (note.Read)
					holder.read.setVisibility(View.INVISIBLE);
				else
					holder.read.setVisibility(View.VISIBLE);
			}
			return view;
		}

		@Override
		public int getCount() {
			return this.notes != null ? this.notes.size() : 0;
		}

		@Override
		public Note getItem(int position) {
			return this.notes.get(position);
		}

		@Override
		public Filter getFilter() {
			return this.filter;
		}

		private class NotesFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence prefix) {
				FilterResults results = new FilterResults();
				ArrayList<Note> newList = new ArrayList<>();

				// Falls back to the shown list if orig was never set.
				if (orig == null)
					orig = notes;

				if (!TextUtils.isEmpty(prefix)) {
					synchronized (lock) {
						String prefixString = prefix.toString().toLowerCase();
						if ((orig != null) && (orig.size() > 0)) {
							for (Note note : orig) {
								if (((!TextUtils.isEmpty(note.Title)) && note.Title.toLowerCase().contains(prefixString)) || ((!TextUtils.isEmpty(note.Text)) && note.Text.toLowerCase().contains(prefixString)))
									newList.add(note);
							}
						}
						results.count = newList.size();
						results.values = newList;
					}
				} else {
					// An empty query yields a copy of the full list.
					synchronized (lock) {
						newList.addAll(orig);
					}
				}

				results.count = newList.size();
				results.values = newList;
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Replaces only the shown list; orig keeps every note so the next query searches
				// all of them.
				notes = (ArrayList<Note>) results.values;
				notifyDataSetChanged();
			}

		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Cleared before collapsing so the text change from collapsing does not refilter, leaving
		// the filtered list and searchText as they were.
		this.isFiltering = false;
		this.searchMenuItem.collapseActionView();
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		if (this.isFiltering) {
			// Filtering runs asynchronously and its result arrives in publishResults.
			this.notesAdapter.getFilter().filter(newText, null);
			this.searchText = newText;
		}
		return true;
	}

	/**
	 * Caches a row's child views so getView need not look them up on every bind.
	 */
	static class ViewHolder {
		public ImageView read;
		public TextView provider;
		public TextView date;
		public TextView title;
		public TextView subtitle;
	}
}
