/*
 * Shows downloadable timetables, grouped by zone, and saves a chosen one as a PDF. A background
 * task fetches the zone list for the current language from TimetableWS while a loading animation
 * plays, then fills an expandable list with zones as groups and their timetables as children. Each
 * child view keeps its PDF URL in its tag, and tapping a child builds a progress dialog and starts
 * a second background task. That task streams the file into the app's external files folder and
 * then offers a snackbar action to open it. The shared dialog field must be created before the
 * download task starts, because the task shows and updates it.
 */
package com.galdavia.stfahrplan;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.ImageViewCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textview.MaterialTextView;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.galdavia.stfahrplan.entities.TimeTable;
import com.galdavia.stfahrplan.entities.Zone;
import com.galdavia.stfahrplan.webservice.TimetableWS;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeTableDownloads extends BaseActivityNavigation implements ExpandableListView.OnChildClickListener {
	/**
	 * Static, so it is shared across instances; it is refreshed from the string resource in
	 * onCreate and onResume and read on the background thread as the web-service parameter.
	 */
	public static String language = "de";

	@Override
	protected int getLayoutResourceId() {
		return R.layout.timetabledownloads;
	}

	@Override
	protected String getScreenName() {
		return "Downloads";
	}

	private final int STORAGE_PERMISSION_REQUEST = 1;

	/**
	 * Built anew for each child click and read by DownloadTimeTableTask, so it is null until the
	 * first click.
	 */
	private ProgressDialog dialog = null;

	private ExpandableListView exp = null;
	private LayoutInflater inflater = null;

	/**
	 * Shows its first child while the list loads and its second once loading finishes.
	 */
	private ViewSwitcher viewSwitcher;
	private ImageView img1, img2, img3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		language = getString(R.string.language);

		exp = findViewById(R.id.timetabledownloads_expandableListView1);
		exp.setOnChildClickListener(this);
		View emptyView = findViewById(R.id.timetabledownloads_txtEmpty);
		exp.setEmptyView(emptyView);

		viewSwitcher = findViewById(R.id.switcher_downloads);

		img1 = findViewById(R.id.img_animation1);
		img2 = findViewById(R.id.img_animation2);
		img3 = findViewById(R.id.img_animation3);

		// inflater is assigned after this call, but onPostExecute runs on the main thread only
		// after onCreate returns, so the adapter never sees a null inflater.
		loadTimetables();

		inflater = (LayoutInflater)TimeTableDownloads.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private void loadTimetables() {
		new GetTimeTablesTask().execute();
	}

	private void startAnimation() {
		// One of these durations goes to each image in shuffled order, so the three images move at
		// visibly different speeds.
		int[] durations = { 1500, 1800, 2100 };
		// For example, a result of {2100, 1500, 1800} gives img1 2100 ms, img2 1500 ms and img3
		// 1800 ms.
		durations = shuffleArray(durations);

		Animation slideLeftIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide);
		slideLeftIn.setDuration(durations[0]);
		img1.startAnimation(slideLeftIn);

		Animation slideRightIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
		slideRightIn.setDuration(durations[1]);
		img2.startAnimation(slideRightIn);

		Animation slideDownIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide);
		slideDownIn.setDuration(durations[2]);
		img3.startAnimation(slideDownIn);
	}

	// Shuffles the array in place by swapping each element with a randomly chosen one
    public static int[] shuffleArray(int[] array){
        Random random = new Random();
        for (int i = 0; i < array.length; i++){
            int index = random.nextInt(array.length);
            int temp = array[i];
            array[i] = array[index];
            array[index] = temp;
        }
        // Returns the same array it was given, already shuffled in place.
        return array;
    }

	@Override
	public void onResume() {
		super.onResume();

		// Re-read on resume, so a language change made while the activity was in the background
		// applies to the next load.
		language = getString(R.string.language);
	}

	@Override
	protected void onPause() {
		// Dismissing here keeps the progress dialog from outliving the paused activity;
		// DownloadTimeTableTask checks isShowing before dismissing it again.
		if (dialog != null && dialog.isShowing()) dialog.dismiss();

		super.onPause();
	}

	/**
	 * Returns null on a JSON parse failure, which onPostExecute reports with a retry snackbar
	 * instead of building the list.
	 */
	private class GetTimeTablesTask extends AsyncTask<Void, Void, ArrayList<Zone>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			viewSwitcher.setDisplayedChild(0);

			startAnimation();
		}

		@Override
		protected ArrayList<Zone> doInBackground(Void... args) {
			String result;
			ArrayList<Zone> zones = new ArrayList<>();

			try {
				// Runs the network request on the background thread, using the language value
				// captured from the resources.
				result = TimetableWS.get(language);

				JSONObject jsonResult = new JSONObject(result);

				// Only the "areas" array of the response is used; each entry becomes one zone
				// group.
				zones = Zone.deserializeArray(jsonResult.getJSONArray("areas"));

				return zones;
			} catch (JSONException e) {
				e.printStackTrace();

				return null;
			}
		}

		@Override
		protected void onPostExecute(final ArrayList<Zone> zones) {
			viewSwitcher.setDisplayedChild(1);

			// An empty but non-null list still gets an adapter; the list then shows its empty view
			// because there are no groups.
			if (zones != null) {
				// Built in parallel with zones, so index i holds the timetables of zone i; an
				// entry may be null, which getChildrenCount treats as zero children.
				ArrayList<ArrayList<TimeTable>> timetables = new ArrayList<>();
				for (int i = 0; i < zones.size(); i++) {
					timetables.add(zones.get(i).TimeTables);
				}
				exp.setAdapter(new ExpandableListAdapter(TimeTableDownloads.this, zones, timetables));
			}
			else {
				Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.results_error1), Snackbar.LENGTH_LONG);

				snackbar
						.setActionTextColor(ContextCompat.getColor(TimeTableDownloads.this, R.color.icons))
						.setAction(getString(R.string.retry), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Starts a new task instance, since an AsyncTask can be executed only
						// once.
						loadTimetables();
					}
				}).show();
			}
		}
	}

	/**
	 * Keeps zones and timetables as two parallel lists indexed by group position; group and child
	 * ids are simply their positions.
	 */
	private class ExpandableListAdapter extends BaseExpandableListAdapter {
		private ArrayList<Zone> zones = null;
		private ArrayList<ArrayList<TimeTable>> timeTables = null;

		public ExpandableListAdapter(Context context, ArrayList<Zone> zones, ArrayList<ArrayList<TimeTable>> timeTables) {
			this.zones = zones;
			this.timeTables = timeTables;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return timeTables.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			TimeTable timeTable = (TimeTable) getChild(groupPosition, childPosition);

			View inflatedView = null;
			// The last child in a group gets its own layout, and convertView is not reused, so
			// each call inflates a fresh view.
			if (isLastChild) inflatedView = inflater.inflate(R.layout.itemtimetablepdf_lastchild, null);
			else inflatedView = inflater.inflate(R.layout.itemtimetablepdf, null);

			MaterialTextView txtNumber = inflatedView.findViewById(R.id.txt_number);
			txtNumber.setText(timeTable.Code);

			ColorStateList tint = AppCompatResources.getColorStateList(TimeTableDownloads.this, R.color.primary);

			ImageView imgNumber = inflatedView.findViewById(R.id.img_number);
			// Tint checks run in order and a later match overrides an earlier one; only this
			// prefix check is case-sensitive.
			if (timeTable.Code.startsWith("N")) // Nightliner
				tint = AppCompatResources.getColorStateList(TimeTableDownloads.this, R.color.mot_nightliner);
			// Upper-casing first makes the match case-insensitive, so "bz1" and "Me2" both get
			// this tint.
			if (timeTable.Code.toUpperCase().startsWith("BZ") || timeTable.Code.toUpperCase().startsWith("ME"))
				tint = AppCompatResources.getColorStateList(TimeTableDownloads.this, R.color.mot_sasa);
			if (timeTable.Code.equals("118") || timeTable.Code.equals("226")) // Cableway
				tint = AppCompatResources.getColorStateList(TimeTableDownloads.this, R.color.mot_cableway);
			// Codes matching none of these rules keep the primary tint set above.
			if (timeTable.Code.equals("100") || timeTable.Code.equals("200") || timeTable.Code.equals("400")) // Train
				tint = AppCompatResources.getColorStateList(TimeTableDownloads.this, R.color.mot_train);
			ImageViewCompat.setImageTintList(imgNumber, tint);

			TextView txtTimetable = inflatedView.findViewById(R.id.itemtimetablepdf_txtTimetable);
			txtTimetable.setText(timeTable.Title);

			TextView txtValidity = inflatedView.findViewById(R.id.itemtimetablepdf_txtValidity);
			txtValidity.setText(getString(R.string.timetabledownloads_validity) + ": " + timeTable.ValidFrom + " - " + timeTable.ValidTo);

			// The URL stored here is read back in onChildClick to start the download.
			inflatedView.setTag(timeTable.URL);

			return inflatedView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// A zone whose timetable list is null shows as a group with no children.
			if (timeTables.get(groupPosition) != null)
				return timeTables.get(groupPosition).size();
			else return 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return zones.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return zones.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			Zone zone = (Zone) getGroup(groupPosition);

			View inflatedView = null;
			if (isExpanded) inflatedView = inflater.inflate(R.layout.itemtimetablezone_expanded, null);
			else inflatedView = inflater.inflate(R.layout.itemtimetablezone, null);

			TextView txtTimeTableZone = inflatedView.findViewById(R.id.itemtimetablezone_txtTitle);
			txtTimeTableZone.setText(zone.Description);

			return inflatedView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}
	}

	/**
	 * Takes two strings, the download URL and the target file name, reports progress as a
	 * percentage and yields the saved file or null.
	 */
	private class DownloadTimeTableTask extends AsyncTask<String, Integer, File> {
		@Override
		protected File doInBackground(String... url) {
			File pdfFile = null;

			try {
				URL fileUrl = new URL(url[0]);

				URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(fileUrl.openConnection());

				connection.setDoOutput(true);
				connection.connect();

				int fileLength = connection.getContentLength();

				// Saves into the app's own external files folder, so no storage permission request
				// is made before writing.
				File folder = getExternalFilesDir(null);

				// An existing file with the same name is overwritten, since FileOutputStream
				// truncates by default.
				pdfFile = new File(folder, url[1]);

				// Creates the folder if needed before the output stream opens the file inside it.
				folder.mkdirs();

				FileOutputStream fileOutputStream = new FileOutputStream(pdfFile);

				// The body is read through a second stream opened on the same URL; the first
				// connection serves only to get the content length.
				InputStream inputStream = new BufferedInputStream(FirebasePerfUrlConnection.openStream(fileUrl));

				byte[] buffer = new byte[1024];
				int bufferLength = 0;

				long total = 0;

				while ((bufferLength = inputStream.read(buffer)) != -1) {
					total += bufferLength;
					// The percentage is computed in long because total is long, so large files do
					// not overflow int. For example, 512000 of 1024000 bytes gives 50, matching
					// the maximum of 100 set on the dialog. Without a known length (-1 or 0) no
					// progress is shown.
					if (fileLength > 0) publishProgress((int) (((total * 100) / fileLength)));
					fileOutputStream.write(buffer, 0, bufferLength);
				}
				// Flushing before close makes sure the last buffered bytes reach the file before
				// it is returned.
				fileOutputStream.flush();
				fileOutputStream.close();
				inputStream.close();

				return pdfFile;
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Returns null after any failure, so a partial or missing file is not offered.
			return null;
		}

		@Override
		protected void onPostExecute(final File file) {
			// Dismissed only if still showing, since onPause may already have closed it.
			if (dialog != null && dialog.isShowing()) dialog.dismiss();
			if (file == null) {
				Snackbar.make(findViewById(R.id.toolbar), getString(R.string.results_error1), Snackbar.LENGTH_LONG).show();
				return;
			}

			Snackbar snackbar = Snackbar.make(findViewById(R.id.toolbar), getString(R.string.timetabledownloads_success, getString(R.string.app_name)), Snackbar.LENGTH_LONG);

			snackbar.setActionTextColor(ContextCompat.getColor(TimeTableDownloads.this, R.color.icons)).setAction(getString(R.string.general_open), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent target = new Intent(Intent.ACTION_VIEW);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							// The authority is the package name plus ".provider", so it must match
							// the provider declared for this app.
							Uri apkURI = FileProvider.getUriForFile(TimeTableDownloads.this, getPackageName() + ".provider", file);

							target.setData(apkURI);
							target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						} else {
							target.setDataAndType(Uri.fromFile(file), "application/pdf");
						}
						startActivity(target);
					} catch (ActivityNotFoundException e) {
						MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(TimeTableDownloads.this);
						builder.setMessage(getString(R.string.timetabledownloads_erroropening));
						builder.setNegativeButton(getString(android.R.string.ok), null);
						builder.show();
					}
				}
			});
			snackbar.show();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Depends on onChildClick having built the dialog before calling execute.
			dialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

			// values[0] is the 0–100 percentage from doInBackground, matching the dialog maximum.
			dialog.setProgress(values[0]);
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Index 0 is the URL from the view tag and index 1 is the file name; slashes in the title
		// become dashes so they do not act as path separators, e.g. "A/B" becomes "A-B.pdf".
		String[] link = { v.getTag().toString(), ((TextView) v.findViewById(R.id.itemtimetablepdf_txtTimetable)).getText().toString().replace("/", "-") + ".pdf" };

		// A new non-cancelable horizontal dialog is built for each click so its message names the
		// chosen timetable.
		dialog = new ProgressDialog(this);
		dialog.setTitle(getString(R.string.general_synchronizing));
		dialog.setMessage(((TextView) v.findViewById(R.id.itemtimetablepdf_txtTimetable)).getText().toString());
		dialog.setIndeterminate(false);
		dialog.setCancelable(false);
		dialog.setMax(100);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		new DownloadTimeTableTask().execute(link);

		// Returning false leaves the click marked as not handled.
		return false;
	}
}
