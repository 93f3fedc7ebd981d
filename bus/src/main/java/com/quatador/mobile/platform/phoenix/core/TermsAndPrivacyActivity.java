/*
 * Opens the terms of service or the privacy policy in a Custom Tab and closes once the user comes
 * back. onCreate calls fetchLegalLink, which gives a LegalLinkFetcher a callback. On success, the
 * link for the launch type goes to openLegalLink on the UI thread; on error, onLinkFetchFailed
 * logs the failure and shows a dialog. openLegalLink checks the URL, sets linkLaunched and
 * launches the browser. That flag, saved across recreation, makes onResume finish the activity and
 * stops onCreate from fetching again.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import browser.CustomTabsUtils;

import java.util.HashMap;
import java.util.Map;

public class TermsAndPrivacyActivity extends BaseActivity {
    boolean linkLaunched = false;
    private static final String IS_LAUNCHED = "saved_is_launched";

    /** Opens the terms (launch type 100) or the privacy policy (any other, e.g. 101). */
    public static class IntentBuilder {
        public Intent build(Context context, int launchType) {
            return new Intent(context, TermsAndPrivacyActivity.class)
                    .putExtra("com.quatador.mobile.platform.phoenix.core.TermsAndPrivacyActivity.LegalLaunchType", launchType);
        }
    }

    private void showErrorMessage(String errorMessage) {
        DialogUtils.showErrorDialog(this, errorMessage);
    }

    @Override
    public void finish() {
        // Every finish logs phnx_legal_end, including those from onResume and from a failed
        // browser launch.
        Telemetry.getInstance().logEvent("phnx_legal_end", null);
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set just before the browser launch, so the resume that follows the user's
        // return from the tab closes this screen. The first resume comes before that, while the
        // fetch is still pending.
        if (linkLaunched) {
            finish();
        }
    }

    /**
     * Maps the fetcher's result to a message and an error_code. 1 gives the no-network message and
     * code 2. 2 gives code 3, and any other value gives code 1; both show the generic legal-link
     * error.
     */
    void onLinkFetchFailed(int linkResult) {
        Map<String, Object> eventData = new HashMap<>();
        String errorMessage;
        if (linkResult == 1) {
            errorMessage = getString(StringResources.noNetworkMessage);
            eventData.put("error_code", 2);
            eventData.put("p_e_msg", "No Network");
        } else if (linkResult == 2) {
            errorMessage = getString(StringResources.legalLinkError);
            eventData.put("error_code", 3);
            eventData.put("p_e_msg", "Unable to parse server response to get final link");
        } else {
            errorMessage = getString(StringResources.legalLinkError);
            eventData.put("error_code", 1);
            eventData.put("p_e_msg", "Something went wrong");
        }
        Telemetry.getInstance()
                .logEvent("phnx_legal_link_retrieval_failure", eventData);
        // runOnUiThread runs the dialog at once when already on the UI thread and posts it there
        // otherwise, since onError calls this method directly.
        runOnUiThread(() -> showErrorMessage(errorMessage));
    }

    void openLegalLink(String url) {
        // A URL that Patterns.WEB_URL does not match shows an error and logs error_code 6.
        // linkLaunched stays false, so the screen stays open behind the dialog.
        if (!Patterns.WEB_URL.matcher(url).matches()) {
            DialogUtils.showErrorDialog(this, getString(StringResources.legalLinkError));
            Map<String, Object> eventData = new HashMap<>();
            eventData.put("error_code", 6);
            eventData.put("p_e_msg", "We received an invalid url for the tos or privacy link");
            Telemetry.getInstance()
                    .logEvent("phnx_legal_link_retrieval_failure", eventData);
            return;
        }
        Telemetry.getInstance().logEvent("phnx_legal_link_retrieval_success", null);
        Uri uri = Uri.parse(url);

        TypedValue toolbarColor = new TypedValue();
        getTheme().resolveAttribute(ThemeAttrs.toolbarColor, toolbarColor, true);
        // The tab's toolbar uses the color resolved from the theme's toolbarColor attribute.
        int toolbarColorInt = toolbarColor.data;

        CustomTabsIntent intent = new CustomTabsIntent.Builder()
                .setToolbarColor(toolbarColorInt)
                .build();
        linkLaunched = true;
        String packageName = BrowserUtils.BrowserResolver.resolvePackage(this, url);
        Intent mIntent = intent.intent;
        // A browser package is set only when CustomTabsUtils reports no default browser; otherwise
        // the system chooses the handler.
        if (!CustomTabsUtils.hasDefaultBrowser(this)) {
            mIntent.setPackage(packageName);
        }
        mIntent.setData(uri);
        mIntent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY",
                CustomTabsIntent.NO_TITLE);
        // setFlags replaces all flags on the intent with FLAG_ACTIVITY_NO_HISTORY alone, so the
        // tab is not kept in the history once the user leaves it.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        try {
            startActivity(mIntent);
        } catch (IllegalArgumentException | ActivityNotFoundException e) {
            Log.e("TermsAndPrivacyActivity",
                    "Exception because there are no browser on the device" + e);
            Toast.makeText(this, getString(StringResources.browserError),
                    Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    void fetchLegalLink() {
        // A missing launch type defaults to 100, the terms. The username may be null and is passed
        // to the fetcher as is.
        int launchType = getIntent().getIntExtra("com.quatador.mobile.platform.phoenix.core.TermsAndPrivacyActivity.LegalLaunchType",
                100);
        String userName = getIntent().getStringExtra("com.quatador.mobile.platform.phoenix.core.TermsAndPrivacyActivity.UserName");

        String startEventName = launchType == 100
                ? "phnx_legal_terms_start"
                : "phnx_legal_privacy_start";
        Telemetry.getInstance().logEvent(startEventName, null);

        LegalLinkFetcher.Callback callback = new LegalLinkFetcher.Callback() {
            private void deliverLink(int launchType, LegalLink link) {
                // A screen recreated meanwhile fetches the link for itself.
                if (isDestroyed()) {
                    return;
                }
                if (launchType == 100) {
                    openLegalLink(link.getTermsLink());
                } else {
                    openLegalLink(link.getPrivacyLink());
                }
            }

            @Override
            public void onSuccess(LegalLink link) {
                // Moves to the UI thread before opening the link. The launchType passed is the one
                // read when the fetch started.
                runOnUiThread(() -> deliverLink(launchType, link));
            }

            @Override
            public void onError(int errorCode) {
                onLinkFetchFailed(errorCode);
            }
        };

        LegalLinkFetcher fetcher = new LegalLinkFetcher(callback);
        fetcher.execute(this, userName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.termsAndPrivacy);
        // On recreation the flag is restored; the link is fetched again unless it was opened.
        if (savedInstanceState != null) {
            linkLaunched = savedInstanceState.getBoolean(IS_LAUNCHED);
        }
        if (!linkLaunched) {
            fetchLegalLink();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putBoolean(IS_LAUNCHED, linkLaunched);
        super.onSaveInstanceState(outState);
    }

}
