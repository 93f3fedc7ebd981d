package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.text.TextUtils;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

import net.openid.appauth.GrantTypeValues;
import net.openid.appauth.TokenRequest;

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
    long expiresAt;
    long lastUsedTime;
    boolean active = true;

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
        return new ArrayList<>();
    }

    public boolean hasValidToken() {
        return !TextUtils.isEmpty(accessToken) && System.currentTimeMillis() < expiresAt;
    }

    public void setLastUsedTime(long time) {
        lastUsedTime = time;
        manager.save(this);
    }

    /** Signs the account out on this device: its tokens are dropped, the account stays listed. */
    public void clearSession(Context context, Runnable onDone) {
        accessToken = null;
        refreshToken = null;
        idToken = null;
        expiresAt = 0;
        manager.save(this);
        if (onDone != null) {
            onDone.run();
        }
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
                    if (response.refreshToken != null) {
                        refreshToken = response.refreshToken;
                    }
                    expiresAt = response.accessTokenExpirationTime == null ? 0 : response.accessTokenExpirationTime;
                    manager.save(this);
                    callback.onSuccess();
                });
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
                .put("refreshToken", refreshToken).put("idToken", idToken).put("expiresAt", expiresAt)
                .put("lastUsedTime", lastUsedTime).put("active", active);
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
        account.expiresAt = json.optLong("expiresAt");
        account.lastUsedTime = json.optLong("lastUsedTime");
        account.active = json.optBoolean("active", true);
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
