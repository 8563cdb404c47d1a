/*
 * Shows the installed app version and the range of dates the timetable is valid for. onCreate
 * fills in the version label and then starts GetValidityTask. The task fetches a JSON document off
 * the main thread and turns its ttpFrom and ttpTo strings into dates. Back on the UI thread it
 * advances the switcher and shows either the date range or an error text.
 */
package com.galdavia.stfahrplan;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.galdavia.stfahrplan.utils.DateConversions;
import com.galdavia.stfahrplan.webservice.ValidityWS;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class About extends BaseActivityNavigation {
	private TextView txtValidity = null;
	private ViewSwitcher switcher = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		String version;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Used only if the package manager cannot find this same package, so the label then
			// reads as version 1.0.
			version = "1.0";
		}

		TextView lblTitle = findViewById(R.id.about_txtVersion);
		lblTitle.setText(getString(R.string.about_version) + " " + version);
        
        //Get validity
		txtValidity = findViewById(R.id.about_txtValidity);
		switcher = findViewById(R.id.about_switcher_validity);
		
		new GetValidityTask().execute();
    }

	@Override
	protected String getScreenName(){
		return "Info";
	}
    @Override
    protected int getLayoutResourceId() {
    	return R.layout.about;
    }

	private class GetValidityTask extends AsyncTask<Void, Void, ArrayList<Date>> {
		@Override
		protected ArrayList<Date> doInBackground(Void... params) {
			// Any exception, whether from the request, the JSON parsing or a date conversion,
			// keeps only what was added before it. So a failure after ttpFrom leaves one entry.
			ArrayList<Date> results = new ArrayList<>();
			try {
				String response = ValidityWS.get();
				JSONObject mainObject = new JSONObject(response);
				//Json aufbauen
				results = new ArrayList<>();
				if (mainObject.has("dateTime")) {

					JSONObject dateTime = mainObject.getJSONObject("dateTime");
					if (dateTime.has("ttpFrom"))
						results.add(DateConversions.ValidityStringToDate(dateTime.getString("ttpFrom")));
					if (dateTime.has("ttpTo"))
						results.add(DateConversions.ValidityStringToDate(dateTime.getString("ttpTo")));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return results;
		}

		@Override
		protected void onPostExecute(ArrayList<Date> validity) {
			// Advanced before the check, so the switcher moves on whether the range or the error
			// text ends up shown.
			switcher.showNext();

			// Exactly two dates are needed. A response with only ttpFrom gives one date and falls
			// through to the error text.
			if (validity.size() == 2) {
				txtValidity.setText(DateConversions.DateToLocalizedMediumDate(validity.get(0)) + " - " + DateConversions.DateToLocalizedMediumDate(validity.get(1)));
			} else {
				txtValidity.setText(getString(R.string.results_error1));
			}
		}
	}
}
