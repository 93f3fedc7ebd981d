/*
 * Hosts a web page that asks the user to act on an account or privacy prompt, using a URL and a
 * trap type read from saved state or from the launching intent. For account traps, it refreshes
 * the account's token on creation and adds a done URL and the account's crumb to the start URL.
 * Actions sent from the page are handled here. "signIn" starts the sign-in screen and closes this
 * one, and "dismiss" only logs. Both send telemetry tagged with the trap type, and privacy traps
 * also write to the account manager's event logger. IntentBuilder builds the intent that launches
 * this activity.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import util.ObjectUtils;

public class TrapActivity extends BaseWebActivity {
  /**
   * Set once in onCreate and written back in onSaveInstanceState, so a recreated activity loads
   * the same page and keeps its trap type.
   */
  String url;
  String trapType;
  private static final String SAVED_URL = "saved_url";
  private static final String EXTRA_TRAP_URL = "url";
  private static final String EXTRA_TRAP_TYPE = "trapType";
  private static final String SAVED_TRAP_TYPE = "saved_trap_type";
  private static final String ACTION_SIGN_IN = "signIn";
  private static final String ACTION_DISMISS = "dismiss";
  private static final String EVENT_NAME_TRAP_SIGN_IN_START = "phnx_trap_sign_in_start";
  private static final String EVENT_NAME_TRAP_DISMISS = "phnx_trap_user_acted";
  private static final String EVENT_NAME_TRAP_CANCELED = "phnx_trap_canceled";
  private static final String TRAP_TYPE_ACCOUNT = "account";
  private static final String TRAP_TYPE_PRIVACY = "privacy";

  private boolean isAccountTrap(){
    return TRAP_TYPE_ACCOUNT.equals(trapType);
  }
  private boolean isPrivacyTrap(){
    return TRAP_TYPE_PRIVACY.equals(trapType);
  }

  /**
   * Does nothing unless the trap type is "privacy", so account traps and traps of unknown type
   * never reach the event logger.
   */
  private void logPrivacyEvent(Context context,Map<String,String> params) {
    if (isPrivacyTrap()) {
      AccountManager accountManager = (AccountManager) AccountManager.getInstance(context);
      accountManager.getEventLogger().logEvent(this, userName, params);

    }
  }

  @Override
  String getWebViewTag() {
    return "TrapActivity";
  }

  String getOriginType() {
    return "trap";
  }

  @Override
  String getStartUrl() {
    // The done URL and crumb are appended only when there is a URL, the account exists and this is
    // an account trap; in every other case the stored URL (or none) loads unchanged.
    AccountBase account = (AccountBase) AccountManager.getInstance(this).getAccount(userName);
    if (url != null && account != null && isAccountTrap()) {
      return Uri.parse(url).buildUpon().appendQueryParameter("done", getDoneUrl(this))
              .appendQueryParameter("tcrumb", account.getTcrumb())
              .build()
              .toString();
    }
    return url;
  }

  @Override
  protected void handleAction(Context context,String actionName, HashMap<String, String> params) {
    // Stays null for any action other than signIn or dismiss, so those actions send no telemetry
    // but still reach the base class's handler below.
    String telemetryEventName = null;
    if (ACTION_SIGN_IN.equals(actionName)) {
      logPrivacyEvent(context, params); // log action/event
      startSignInActivity(params);
      // finish() only marks the activity to close, so the telemetry call and super.handleAction
      // below still run in this same call.
      finish();
      telemetryEventName = EVENT_NAME_TRAP_SIGN_IN_START;
    } else if (ACTION_DISMISS.equals(actionName)) {
      logPrivacyEvent(context, params); // log action/event
      telemetryEventName = EVENT_NAME_TRAP_DISMISS;
    }

    if (!ObjectUtils.isEmpty(telemetryEventName)) {
      Telemetry.getInstance().logEvent(telemetryEventName, getAnalyticsParams());
    }
    super.handleAction(context, actionName, params);
  }

  protected void startSignInActivity(HashMap<String, String> params) {
    SignInIntentBuilder intentBuilder;
    // A null or empty map gives a builder with no params set.
    if (!ObjectUtils.isEmpty(params)) {
      intentBuilder = new SignInIntentBuilder().setParams(params);
    } else {
      intentBuilder = new SignInIntentBuilder();
    }

    Intent signInIntent=intentBuilder.build(this);
    // Tags the sign-in intent with the origin "trap" from getOriginType.
    signInIntent.putExtra("com.quatador.mobile.platform.phoenix.core.OriginData", getOriginType());
    startActivityForResult(signInIntent, 9002);
  }

  Map<String, Object> getAnalyticsParams() {
    // Starts from Telemetry's default parameters and adds the trap type only when it is "privacy"
    // or "account". A null or unknown type leaves the default map unchanged.
    Map<String, Object> params = Telemetry.buildParams(null, null);
    if (isPrivacyTrap()) {
      Telemetry.putParam(params, TRAP_TYPE_PRIVACY);
    } else if (isAccountTrap()) {
      Telemetry.putParam(params, TRAP_TYPE_ACCOUNT);
    }
    return params;
  }

  @Override
  public void onBackPressed() {
    // Back first walks the page's own history, and the cancel event is logged only when there is
    // no page left to go back to.
    if (webView.canGoBack()) {
      webView.goBack();
    } else {
      Telemetry.getInstance().logEvent(EVENT_NAME_TRAP_CANCELED, getAnalyticsParams());
      // An empty map is passed because no page parameters come with a back press.
      logPrivacyEvent(this, Collections.<String, String>emptyMap()); // log action/event
      super.onBackPressed();
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    // Saved state takes precedence over the intent, so values restored after recreation win over
    // the original extras.
    if (savedInstanceState != null) {
      url = savedInstanceState.getString(SAVED_URL);
      trapType = savedInstanceState.getString(SAVED_TRAP_TYPE);
    } else {
      url = getIntent().getStringExtra(EXTRA_TRAP_URL);
      trapType = getIntent().getStringExtra(EXTRA_TRAP_TYPE);
    }
    // With no URL there is nothing to load, so the activity closes as soon as the base class is
    // created.
    if (url == null) {
      super.onCreate(savedInstanceState);
      finish();
      return;
    }

    super.onCreate(savedInstanceState);
    Account account = AccountManager.getInstance(this).getAccount(userName);
    // The refresh's result is ignored, since both callbacks are empty.
    if (account != null && isAccountTrap()) {
      ((AccountBase) account).refreshToken(this, new RefreshCallback() {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onError(int error) {
        }
      });
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {

    super.onNewIntent(intent);

  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Saved before super so that both values are in the bundle read back in onCreate.
    outState.putString(SAVED_URL, url);
    outState.putString(SAVED_TRAP_TYPE, trapType);
    super.onSaveInstanceState(outState);
  }

  static class IntentBuilder {
    private String url;
    private String userName;
    private String trapType;

    public IntentBuilder setUrl(String url) {
      this.url = url;
      return this;
    }

    public IntentBuilder setUserName(String userName) {
      this.userName = userName;
      return this;
    }

    public IntentBuilder setTrapType(String trapType) {
      this.trapType = trapType;
      return this;
    }

    /**
     * Null or empty values are left out of the intent. An intent built without a URL makes
     * onCreate finish the activity right away.
     */
    public Intent build(Context context) {
      Intent intent = new Intent(context, TrapActivity.class);

      if (!ObjectUtils.isEmpty(url)) {
        intent.putExtra(EXTRA_TRAP_URL, url);
      }

      if (!ObjectUtils.isEmpty(userName)) {
        intent.putExtra("userName", userName);
      }

      if (!ObjectUtils.isEmpty(trapType)) {
        intent.putExtra(EXTRA_TRAP_TYPE, trapType);
      }
      return intent;
    }
  }
}
