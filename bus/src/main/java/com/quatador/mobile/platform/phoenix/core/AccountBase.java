package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import executor.BackgroundExecutor;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.GrantTypeValues;
import net.openid.appauth.TokenRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An account signed in on this device: who it is (from the server's id token) and its tokens,
 * kept by the library's AccountManager.
 */
public class AccountBase implements Account {
    private final AccountManager manager;
    final String userName;
    String userId;
    String displayName;
    String email;
    String imageUrl;
    String accessToken;
    String refreshToken;
    String idToken;
    /** The crumb that the server's account pages ask for (the token answer's "tcrumb"). */
    String tcrumb;
    long expiresAt;
    long lastUsedTime;
    boolean active = true;
    final List<HttpCookie> cookies = new ArrayList<>();
    final Set<String> delightsShown = new HashSet<>();
    // account key (push side): the push kept while the account is not active, the last auth time
    String pendingNotification;
    long authTime;

    AccountBase(AccountManager manager, String userName) {
        this.manager = manager;
        this.userName = userName;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public boolean isActive() {
        return active && isLoggedIn();
    }

    @Override
    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(refreshToken);
    }

    @Override
    public String getAccessToken(Context context) {
        return accessToken;
    }

    @Override
    public String getAuthHeader(Context context) {
        return "Bearer " + accessToken;
    }

    @Override
    public String getAuthToken() {
        return accessToken;
    }

    @Override
    public String getSessionToken() {
        return idToken;
    }

    @Override
    public List<HttpCookie> getCookies() {
        return cookies;
    }

    public String getTcrumb() {
        return tcrumb;
    }

    public boolean hasValidToken() {
        return !TextUtils.isEmpty(accessToken) && System.currentTimeMillis() < expiresAt;
    }

    public void setLastUsedTime(long time) {
        lastUsedTime = time;
        manager.save(this);
    }

    /**
     * Ends the account's web session before another sign-in: its session cookies and the sign-in
     * pages' cookies of the WebView go; its tokens stay.
     */
    public void clearSession(Context context, Runnable onDone) {
        cookies.clear();
        manager.save(this);
        CookieManager.getInstance().removeSessionCookies(removed -> {
            if (onDone != null) {
                onDone.run();
            }
        });
    }

    /** Gets a new access token with the refresh token (refresh grant, signed client assertion). */
    public void refreshToken(Context context, RefreshCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(AuthHelper.NO_REFRESH_TOKEN);
            return;
        }
        Context app = context.getApplicationContext();
        AuthHelper.requestTokens(app, null, assertion -> new TokenRequest.Builder(AuthHelper.serviceConfiguration(), new AppConfig(app).getClientID())
                        .setGrantType(GrantTypeValues.REFRESH_TOKEN)
                        .setRefreshToken(refreshToken)
                        .setAdditionalParameters(assertion)
                        .build(),
                (response, error) -> {
                    if (error != null) {
                        callback.onError(error.code);
                        return;
                    }
                    accessToken = response.accessToken;
                    tcrumb = response.additionalParameters.get("tcrumb");
                    if (response.refreshToken != null) {
                        refreshToken = response.refreshToken;
                    }
                    expiresAt = response.accessTokenExpirationTime == null ? 0 : response.accessTokenExpirationTime;
                    manager.save(this);
                    callback.onSuccess();
                });
    }

    /** Makes the account's token valid again, for a sign-in's caller (a network failure told apart). */
    public void refreshToken(Context context, SignInCallback callback) {
        refreshToken(context, new RefreshCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError(int error) {
                callback.onError(error == AuthorizationException.GeneralErrors.NETWORK_ERROR.code
                        ? SignInCallback.SignInError.NETWORK_ERROR : SignInCallback.SignInError.GENERAL_ERROR);
            }
        });
    }

    /** Switches the account on for this app, once its session is renewed at the server. */
    public void toggleOn(Context context, AccountSwitchCallback callback) {
        refreshToken(context, new RefreshCallback() {
            @Override
            public void onSuccess() {
                active = true;
                manager.save(AccountBase.this);
                callback.onSuccess();
            }

            @Override
            public void onError(int error) {
                callback.onError(error == AuthorizationException.GeneralErrors.NETWORK_ERROR.code
                        ? AccountSwitchCallback.AccountSwitchError.NETWORK_ERROR
                        : AccountSwitchCallback.AccountSwitchError.SIGN_IN_REQUIRED);
            }
        });
    }

    /**
     * Switches the account off for this app: it stays listed, without an access token; its refresh
     * token stays for toggleOn. The callback runs on the main thread.
     */
    public void toggleOff(Context context, AccountOperationCallback callback, Boolean confirmed) {
        active = false;
        accessToken = null;
        expiresAt = 0;
        manager.save(this);
        new Handler(Looper.getMainLooper()).post(callback::onComplete);
    }

    /** Removes the account from this device. */
    public void removeFromDevice(Context context, AccountOperationCallback callback) {
        manager.remove(this);
        callback.onComplete();
    }

    /** Checks the account with the server's user info (updating its name, e-mail and picture). */
    public void verify(Context context, AccountCallback callback) {
        Context app = context.getApplicationContext();
        BackgroundExecutor.get().execute(() -> {
            try {
                JSONObject info = getFromApi(app, "/openid/v1/userinfo");
                displayName = info.optString("name", displayName);
                email = info.optString("email", email);
                imageUrl = info.optString("picture", imageUrl);
                manager.save(this);
                callback.onSuccess();
            } catch (ApiException e) {
                callback.onError(e.statusCode, e.errorMessage);
            } catch (Exception e) {
                callback.onError(AuthorizationException.GeneralErrors.NETWORK_ERROR.code, String.valueOf(e.getMessage()));
            }
        });
    }

    /** Loads the account's groups of pages (the account info screen's list) from the server. */
    public void loadGroups(Context context, GroupsCallback callback) {
        Context app = context.getApplicationContext();
        BackgroundExecutor.get().execute(() -> {
            try {
                callback.onSuccess(AccountGroup.listFromJson(getFromApi(app, "/account/groups").optJSONArray("groups")));
            } catch (ApiException e) {
                callback.onError(e.statusCode);
            } catch (Exception e) {
                callback.onError(AuthorizationException.GeneralErrors.NETWORK_ERROR.code);
            }
        });
    }

    /** GETs the server's API path with the account's token (blocking). */
    private JSONObject getFromApi(Context app, String path) throws IOException, JSONException {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", getAuthHeader(app));
        return new JSONObject(AccountNetworkApi.getInstance(app).get(app, "https://" + new AppConfig(app).apiHost + path, headers));
    }

    /** The account's new picture, once the server has it. */
    public void setAvatarUrl(String url) {
        imageUrl = url;
        manager.save(this);
    }

    /** The domain of the account's e-mail address (which may manage the account), or null. */
    public String getDomain() {
        return email == null || email.indexOf('@') < 0 ? null : email.substring(email.indexOf('@') + 1);
    }

    /** Whether the delight page of the event is still to be shown for this account. */
    public boolean shouldShowDelight(String event) {
        return !delightsShown.contains(event);
    }

    public void setShouldShowDelight(String event, boolean show) {
        if (show) {
            delightsShown.remove(event);
        } else {
            delightsShown.add(event);
        }
        manager.save(this);
    }

    // privacy consent (PrivacyConsentRefreshWorker): the account's consent record as the server keeps it
    /** The server's consent record of the account (JSON), and when it was read (ms). */
    String consent;
    long consentTime;

    /**
     * Reads the account's consent record from the server (blocking: the worker's thread), unless it
     * was read less than maxAgeSeconds ago; a failure keeps the record that was there.
     */
    public void refreshConsent(Context context, long maxAgeSeconds) {
        if (System.currentTimeMillis() - consentTime < maxAgeSeconds * 1000) {
            return;
        }
        try {
            consent = getFromApi(context.getApplicationContext(), "/account/consent").toString();
            consentTime = System.currentTimeMillis();
            manager.save(this);
        } catch (IOException | JSONException e) {
            AppUtils.logger.error("AccountBase", userName + ": consent not refreshed: " + e);
        }
    }

    // account key (push side)
    /** The account-key push (its data JSON) that came while the account was not active, or null. */
    public String getPendingNotification() {
        return pendingNotification;
    }

    void setPendingNotification(String json) {
        pendingNotification = json;
        manager.save(this);
    }

    public void clearPendingNotification() {
        setPendingNotification(null);
    }

    /** The account's last auth time; the account key clears it (0) before it sends an answer. */
    public void setAuthTime(Context context, long time) {
        authTime = time;
        manager.save(this);
    }

    /** Takes who the account is from the id token's claims (guid, name, email, picture). */
    void setIdToken(String idToken) throws JSONException {
        this.idToken = idToken;
        JSONObject claims = AuthHelper.claims(idToken);
        userId = claims.optString("guid", claims.optString("sub"));
        displayName = claims.optString("name", userName);
        email = claims.optString("email", null);
        imageUrl = claims.optString("picture", null);
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("userName", userName).put("userId", userId).put("displayName", displayName)
                .put("email", email).put("imageUrl", imageUrl).put("accessToken", accessToken)
                .put("refreshToken", refreshToken).put("idToken", idToken).put("tcrumb", tcrumb).put("expiresAt", expiresAt)
                .put("lastUsedTime", lastUsedTime).put("active", active)
                .put("consent", consent).put("consentTime", consentTime)
                .put("pendingNotification", pendingNotification).put("authTime", authTime)
                .put("delightsShown", new JSONArray(delightsShown));
    }

    static AccountBase fromJson(AccountManager manager, JSONObject json) {
        AccountBase account = new AccountBase(manager, json.optString("userName"));
        account.userId = json.optString("userId", null);
        account.displayName = json.optString("displayName", null);
        account.email = json.optString("email", null);
        account.imageUrl = json.optString("imageUrl", null);
        account.accessToken = json.optString("accessToken", null);
        account.refreshToken = json.optString("refreshToken", null);
        account.idToken = json.optString("idToken", null);
        account.tcrumb = json.optString("tcrumb", null);
        account.expiresAt = json.optLong("expiresAt");
        account.lastUsedTime = json.optLong("lastUsedTime");
        account.active = json.optBoolean("active", true);
        account.consent = json.optString("consent", null);
        account.consentTime = json.optLong("consentTime");
        account.pendingNotification = json.optString("pendingNotification", null);
        account.authTime = json.optLong("authTime");
        JSONArray delights = json.optJSONArray("delightsShown");
        for (int i = 0; delights != null && i < delights.length(); i++) {
            account.delightsShown.add(delights.optString(i));
        }
        return account;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AccountBase && userName.equals(((AccountBase) other).userName);
    }

    @Override
    public int hashCode() {
        return userName.hashCode();
    }
}
