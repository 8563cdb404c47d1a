package com.galdavia.stfahrplan;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

/**
 * Shows one note or important message from the extras NoteTitle, NoteSubtitle, NoteDate, NoteText
 * (HTML) and, when given, ProviderCode.
 */
public class NoteDetails extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();

		((TextView) findViewById(R.id.notedetails_txtTitle)).setText(extras.getString("NoteTitle"));
		((TextView) findViewById(R.id.notedetails_txtSubtitle)).setText(extras.getString("NoteSubtitle"));
		((TextView) findViewById(R.id.notedetails_txtDate)).setText(extras.getString("NoteDate"));

		TextView txtProvider = findViewById(R.id.notedetails_txtProvider);
		String provider = extras.getString("ProviderCode");
		if (TextUtils.isEmpty(provider)) {
			txtProvider.setVisibility(View.GONE);
		} else {
			txtProvider.setText(getString(R.string.notedetails_provider) + ": " + provider);
		}

		TextView txtText = findViewById(R.id.notedetails_txtText);
		txtText.setText(HtmlCompat.fromHtml(extras.getString("NoteText"), HtmlCompat.FROM_HTML_MODE_LEGACY));
		txtText.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	protected String getScreenName() {
		return "NoteDetails";
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.notedetails;
	}
}
