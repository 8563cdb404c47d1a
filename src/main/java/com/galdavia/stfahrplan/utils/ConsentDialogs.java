/*
 * Shows an ad-consent dialog whose buttons save a consent choice in the consent library and report
 * it to a ConsentStatusListener. It also builds a scrollable privacy dialog with the app's policy
 * link and one link for each ad provider. requestConsentInfoUpdate looks up the consent status for
 * the configured publisher ID and sends the result to the same listener callbacks. A caller can
 * therefore use one listener both for the lookup result and for the user's choice in the dialog.
 * The learn-more text in the consent dialog opens the privacy dialog on top of it.
 */
package com.galdavia.stfahrplan.utils;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.galdavia.stfahrplan.R;

public final class ConsentDialogs {

    public static void showConsentDialog(Activity activity, ConsentStatusListener listener) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        // The layout is inflated with no parent because the dialog supplies its own container;
        // setCancelable(false) means the user must press a button to close it.
        builder.setView(activity.getLayoutInflater()
                .inflate(R.layout.consent, null))
                .setCancelable(false);

        // When the activity is closing, nothing is shown and no listener callback ever fires for
        // this call.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        final AlertDialog consentDialog = builder.create();
        consentDialog.show();

        // These views belong to the inflated layout, so they can only be found after show() has
        // built the dialog's content.
        Button yesBtn = consentDialog.findViewById(R.id.btn_eu_consent_yes);
        Button noBtn = consentDialog.findViewById(R.id.btn_eu_consent_no);
        Button removeAdsButton = consentDialog.findViewById(R.id.btn_eu_consent_remove_ads);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                consentDialog.cancel();
                // The choice is saved before the listener runs, so the listener already sees the
                // new status.
                ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.PERSONALIZED);
                listener.onYesSelected();
            }
        });
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                consentDialog.cancel();
                ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                listener.onNoSelected();
            }
        });
        removeAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remove-ads leaves the saved consent status unchanged and reports through
                // onUnknownSelected, the same callback a lookup uses for an UNKNOWN status.
                consentDialog.cancel();
                listener.onUnknownSelected();
            }
        });

        TextView moreInfoTextView = consentDialog.findViewById(R.id.tv_eu_learn_more);
        moreInfoTextView.setOnClickListener(view -> ConsentDialogs.showMoreInfoDialog(activity));
    }

    public static void showMoreInfoDialog(Context context) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);

        ScrollView scrollView = new ScrollView(context);
        LinearLayout insideLayout = new LinearLayout(context);
        insideLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Margins are in pixels (left, top, right, bottom), and this one params object is shared
        // by every link row.
        layoutParameters.setMargins(40, 20, 40, 20);

        TextView appPbTv = new TextView(context);
        // The link text is the app name and its target is the privacy URL string.
        String appPbLink = "<a href=" + context.getString(R.string.url_privacy) + ">" + context.getResources().getString(R.string.app_name) + "</a>";
        appPbTv.setText(Html.fromHtml(appPbLink));
        // LinkMovementMethod makes the anchor clickable.
        appPbTv.setMovementMethod(LinkMovementMethod.getInstance());
        insideLayout.addView(appPbTv, layoutParameters);

        TextView partnerTv = new TextView(context);
        partnerTv.setText(R.string.google_partners);
        // The heading gets padding rather than the shared margins.
        partnerTv.setPadding(40, 40, 40, 20);
        insideLayout.addView(partnerTv);
        // One clickable row is added per ad provider; with no providers, only the heading appears.
        for (AdProvider adProvider : ConsentInformation.getInstance(context).getAdProviders()) {
            String link = "<a href=" + adProvider.getPrivacyPolicyUrlString() + ">" + adProvider.getName() + "</a>";
            TextView providerTV = new TextView(context);
            providerTV.setText(Html.fromHtml(link));
            providerTV.setMovementMethod(LinkMovementMethod.getInstance());
            insideLayout.addView(providerTV, layoutParameters);
        }

        scrollView.addView(insideLayout);

        builder.setTitle(R.string.privacy)
                .setView(scrollView)
                .setPositiveButton(R.string.general_close, null);

        builder.create().show();
    }

    public static void requestConsentInfoUpdate(final Activity activity, final ConsentStatusListener listener) {
        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        String[] publisherIds = {activity.getString(R.string.ads_publisher_id)};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
                // Outside the EEA the reported status is ignored: a stored NON_PERSONALIZED still
                // leads to onYesSelected.
                if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                    Log.d("ConsentForm", "User is from EU");
                    switch (consentStatus) {
                        case UNKNOWN:
                            listener.onUnknownSelected();
                            break;
                        case NON_PERSONALIZED:
                            listener.onNoSelected();
                            break;
                        case PERSONALIZED:
                            listener.onYesSelected();
                            break;
                    }
                } else {
                    listener.onYesSelected();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                Log.e("ConsentForm", "onFailedToUpdateConsentInfo: " + errorDescription);
                // A failed lookup only reports onFailure; the caller decides what to do next.
                listener.onFailure();
            }
        });
    }
}
