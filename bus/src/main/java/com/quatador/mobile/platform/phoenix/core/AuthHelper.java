/*
 * A sign-in needs its calls in this order: construct with the caller's parameters or restore from
 * a Bundle, bind to open an AuthorizationService, saveState while the activity may be killed,
 * handleAuthRedirect when the redirect arrives, then dispose. requestTokens runs client
 * registration and assertion signing on one background thread, then sends the token request on the
 * main thread. The client id is kept in the library's preferences under dcr_client_id and reused
 * only while KeyStoreUtils still reports its key pair.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One sign-in through AppAuth: the authorization request (code flow with PKCE, state and nonce)
 * for the sign-in page, the check of the redirect that comes back, and the exchange of its code
 * for tokens at the token endpoint, authenticated by the client assertion of this install's
 * registered client (registered on first use). The signed-in account is then stored and made current.
 */
public class AuthHelper {
    /** The library's own error codes (beside AppAuth's). */
    static final int NO_REFRESH_TOKEN = 16;

    /**
     * Bundle key of the serialized request; saveState writes it and the Bundle constructor reads
     * it.
     */
    private static final String KEY_REQUEST = "com.quatador.mobile.platform.phoenix.core.AuthHelper.Request";
    private static final String KEY_CLIENT_ID = "dcr_client_id";
    /**
     * One thread for all token requests, so registrations and assertion signing run one at a time
     * and off the main thread.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** The end of a sign-in: RESULT_OK with the account's name, or 9001 with the error. */
    public interface AuthCallback {
        void onResult(int resultCode, Intent data, AuthError error);
    }

    /** Makes the token request once the client assertion's parameters are known. */
    interface TokenRequestFactory {
        TokenRequest create(Map<String, String> clientAssertion);
    }

    /**
     * Null for a helper restored from a Bundle, so getAuthRequestBuilder returns null then.
     */
    private final AuthorizationRequest.Builder requestBuilder;
    private final AuthorizationRequest request;
    /**
     * Null until bind and after dispose; while it is null, requestTokens opens a temporary service
     * for each request.
     */
    private AuthorizationService service;

    public AuthHelper(Context context, Map<String, Object> params) {
        requestBuilder = new AuthorizationRequest.Builder(serviceConfiguration(),
                new AppConfig(context).getClientID(), ResponseTypeValues.CODE,
                Uri.parse(AppConfig.getRedirectUri(context)))
                .setScope("openid profile email");
        Map<String, String> additional = new HashMap<>();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            // Values are turned into strings; a null value is dropped for additional parameters
            // but passed on as null for login_hint and prompt.
            String value = param.getValue() == null ? null : param.getValue().toString();
            // login_hint and prompt go through their builder setters because AppAuth rejects its
            // built-in parameter names among the additional parameters.
            if ("login_hint".equals(param.getKey())) {
                requestBuilder.setLoginHint(value);
            } else if ("prompt".equals(param.getKey())) {
                requestBuilder.setPrompt(value);
            } else if (value != null) {
                additional.put(param.getKey(), value);
            }
        }
        // mfa, partner auth: a registered client's request carries its client assertion
        String clientId = AppStorage.AppPrefs.getSharedPreferences(context).getString(KEY_CLIENT_ID, null);
        try {
            // The assertion is added only when both the stored id and its key pair exist;
            // otherwise the request goes without it, and registration happens during the token
            // exchange.
            if (clientId != null && KeyStoreUtils.isDcrKeyPairAvailable(context)) {
                additional.putAll(new ClientAssertion(context, clientId).getClientAssertionQueryParamsMap(serviceConfiguration().authorizationEndpoint));
            }
        } catch (Exception e) {
            AppUtils.logger.error("AuthHelper", "no client assertion: " + e);
        }
        requestBuilder.setAdditionalParameters(additional);
        // build generates the state, nonce and PKCE code verifier; they live only in request,
        // which is why saveState must keep it for the redirect.
        request = requestBuilder.build();
    }

    /** The sign-in of an activity re-created after its process was stopped. */
    public AuthHelper(Bundle savedState) throws JSONException {
        String json = savedState.getString(KEY_REQUEST);
        if (json == null) {
            // A Bundle without the key throws the same JSONException type as a corrupt saved
            // request, so one catch covers both.
            throw new JSONException("no saved auth request");
        }
        request = AuthorizationRequest.jsonDeserialize(json);
        requestBuilder = null;
    }

    public AuthorizationRequest.Builder getAuthRequestBuilder() {
        return requestBuilder;
    }

    /** Opens the AppAuth service that this sign-in's token exchange goes through. */
    public void bind(Context context) {
        // The application context keeps the service from holding the activity.
        service = createService(context.getApplicationContext());
    }

    public void dispose() {
        if (service != null) {
            service.dispose();
            // Cleared so a second dispose does nothing and a later token request opens its own
            // service.
            service = null;
        }
    }

    public void saveState(Bundle outState) {
        // The serialized request includes the state and code verifier, which a restored helper
        // needs to accept the redirect and exchange its code.
        outState.putString(KEY_REQUEST, request.jsonSerializeString());
    }

    /**
     * Checks the redirect (an error from the server, then the state) and exchanges its code for
     * the account's tokens. The callback runs on the main thread.
     */
    public void handleAuthRedirect(Activity activity, Uri uri, AuthCallback callback) {
        Context app = activity.getApplicationContext();
        if (uri == null) {
            // A missing redirect is reported as AppAuth's program-canceled error; 9001 is the
            // failure result code on every path here.
            callback.onResult(9001, null, new AuthError(AuthorizationException.GeneralErrors.PROGRAM_CANCELED_AUTH_FLOW.code, "no redirect", true));
            return;
        }
        if (uri.getQueryParameter("error") != null) {
            // fromOAuthRedirect maps the error parameter to AppAuth's matching exception and keeps
            // the server's description.
            AuthorizationException error = AuthorizationException.fromOAuthRedirect(uri);
            callback.onResult(9001, null, new AuthError(error.code, error.errorDescription, true));
            return;
        }
        // A redirect whose state differs from the one sent is refused before any code is
        // exchanged; TextUtils.equals also handles a missing state parameter.
        if (!TextUtils.equals(request.state, uri.getQueryParameter("state"))) {
            AuthorizationException error = AuthorizationException.AuthorizationRequestErrors.STATE_MISMATCH;
            callback.onResult(9001, null, new AuthError(error.code, error.errorDescription, true));
            return;
        }
        // fromUri takes the code from the redirect, and the request supplies the code verifier the
        // exchange needs.
        AuthorizationResponse response = new AuthorizationResponse.Builder(request).fromUri(uri).build();
        // createTokenExchangeRequest receives the client assertion parameters as its additional
        // parameters; the bound service is used if there is one.
        requestTokens(app, service, response::createTokenExchangeRequest, (tokens, error) -> {
            if (error != null) {
                // AppAuth errors may have no description, so the exception's message is used
                // instead.
                callback.onResult(9001, null, new AuthError(error.code, error.errorDescription != null ? error.errorDescription : error.getMessage(), true));
                return;
            }
            try {
                // The account name is the preferred_username claim; a token without it throws
                // JSONException and is reported as an ID-token parsing error.
                String name = claims(tokens.idToken).getString("preferred_username");
                AccountBase account = ((AccountManager) AccountManager.getInstance(app)).addAccount(name);
                account.setIdToken(tokens.idToken);
                account.accessToken = tokens.accessToken;
                account.tcrumb = tokens.additionalParameters.get("tcrumb");
                account.refreshToken = tokens.refreshToken;
                // A response without an access-token expiry stores 0.
                account.expiresAt = tokens.accessTokenExpirationTime == null ? 0 : tokens.accessTokenExpirationTime;
                account.active = true;
                account.setLastUsedTime(System.currentTimeMillis());
                // The account is made current before the callback, so the caller already sees it
                // as current on RESULT_OK.
                CurrentAccount.set(app, name);
                // A trap page that the answer names for the account (its type: account or privacy) opens over the caller.
                String trapUrl = tokens.additionalParameters.get("trap_url");
                // The trap page starts from the caller's activity, and success is still reported
                // right after.
                if (trapUrl != null) {
                    activity.startActivity(new TrapActivity.IntentBuilder().setUrl(trapUrl).setUserName(name)
                            .setTrapType(tokens.additionalParameters.get("trap_type")).build(activity));
                }
                ((AccountManager) AccountManager.getInstance(app)).getNotificationManager().subscribe(account);
                callback.onResult(Activity.RESULT_OK, createResultIntent(name), null);
            } catch (JSONException e) {
                AuthorizationException parse = AuthorizationException.GeneralErrors.ID_TOKEN_PARSING_ERROR;
                callback.onResult(9001, null, new AuthError(parse.code, e.getMessage(), true));
            }
        });
    }

    /**
     * Callers read the signed-in account's name from the username extra.
     */
    static Intent createResultIntent(String userName) {
        return new Intent().putExtra("username", userName);
    }

    /**
     * Sends a token request for this install's client: registers the client first when it has not
     * been, signs the client assertion, and hands the answer (or error) to the callback on the
     * main thread. Without a bound service, one is opened for this request.
     */
    static void requestTokens(Context app, AuthorizationService bound, TokenRequestFactory factory, AuthorizationService.TokenResponseCallback callback) {
        // Bound to the main looper whatever thread calls, so every callback lands on the main
        // thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            TokenRequest tokenRequest;
            try {
                // May register the client over the network, which is why this runs on the
                // executor.
                String clientId = registeredClientId(app);
                Uri tokenEndpoint = serviceConfiguration().tokenEndpoint;
                // The assertion parameters are made for the token endpoint's URI and passed to the
                // factory, which builds the request with them.
                tokenRequest = factory.create(new ClientAssertion(app, clientId).getClientAssertionQueryParamsMap(tokenEndpoint));
            } catch (Exception e) {
                AppUtils.logger.error("AuthHelper", "client registration failed: " + e);
                // Any failure before the request exists is reported as AppAuth's network error,
                // with the cause attached.
                mainHandler.post(() -> callback.onTokenRequestCompleted(null,
                        AuthorizationException.fromTemplate(AuthorizationException.GeneralErrors.NETWORK_ERROR, e)));
                return;
            }
            mainHandler.post(() -> {
                // performTokenRequest is called on the main thread; without a bound service, a new
                // one is made for this request only.
                AuthorizationService service = bound != null ? bound : createService(app);
                service.performTokenRequest(tokenRequest, (TokenResponse response, AuthorizationException error) -> {
                    // Only the temporary service is disposed, before the callback runs; a bound
                    // one stays with its helper until dispose.
                    if (service != bound) {
                        service.dispose();
                    }
                    callback.onTokenRequestCompleted(response, error);
                });
            });
        });
    }

    /** AppAuth's service, fetching from the sign-in server through the setting bus.login.base. */
    static AuthorizationService createService(Context app) {
        // Every endpoint URL that AppAuth fetches is first passed through AppConfig.toServer, and
        // the result must open as an HttpURLConnection because it is cast to one.
        return new AuthorizationService(app, new AppAuthConfiguration.Builder()
                .setConnectionBuilder(endpoint -> (HttpURLConnection) new URL(AppConfig.toServer(endpoint.toString())).openConnection())
                .build());
    }

    /** This install's client id at the sign-in server, registering the client the first time. */
    static synchronized String registeredClientId(Context app) throws Exception {
        String clientId = AppStorage.AppPrefs.getSharedPreferences(app).getString(KEY_CLIENT_ID, null);
        // A stored id is reused only while its key pair is present; if the pair is gone, the
        // client registers again and the new id replaces the old one.
        if (clientId != null && KeyStoreUtils.isDcrKeyPairAvailable(app)) {
            return clientId;
        }
        ClientRegistrationResponse registration = new ClientRegistration(app)
                .register(Collections.singletonList(Uri.parse(AppConfig.getRedirectUri(app))), false);
        if (registration == null || registration.getClientId() == null) {
            // A missing answer or id throws, and requestTokens turns that into a network error.
            throw new IOException("no client id: " + (registration == null ? "no answer" : registration.getError()));
        }
        // Saved with commit before returning, so the next call finds it.
        AppStorage.AppPrefs.saveString(app, KEY_CLIENT_ID, registration.getClientId());
        return registration.getClientId();
    }

    static AuthorizationServiceConfiguration serviceConfiguration() {
        // A new configuration on each call, with both endpoints under /oauth2/ on
        // AppConfig.LOGIN_HOST over https.
        String base = "https://" + AppConfig.LOGIN_HOST + "/oauth2/";
        return new AuthorizationServiceConfiguration(Uri.parse(base + "authorize"), Uri.parse(base + "token"));
    }

    /** The claims of a JWT (its payload; the signature is the server's to check). */
    static JSONObject claims(String jwt) throws JSONException {
        // Example: a token a.b.c splits into three parts and part b is decoded; null or a string
        // without a dot throws JSONException.
        String[] parts = jwt == null ? new String[0] : jwt.split("\\.");
        if (parts.length < 2) {
            throw new JSONException("not a JWT");
        }
        // Android's URL_SAFE decoding treats padding as optional, so the unpadded base64url of JWT
        // parts decodes.
        return new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
    }
}
