/*
 * Sends blocking HTTP requests to the sign-in server through HttpURLConnection, with every public
 * call funnelling into the four-argument request that maps the URL, sets the headers, writes the
 * body and reads the answer. A status of 400 or above becomes an ApiException carrying that status
 * and the error body. One process-wide instance also holds a lazily built OkHttpClient for the
 * avatars, and a static check reports whether an active network is connected.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

/** HTTP calls to the sign-in server (blocking: call off the main thread). */
public class AccountNetworkApi {
    private static AccountNetworkApi instance;
    private OkHttpClient httpClient;

    public static synchronized AccountNetworkApi getInstance(Context context) {
        if (instance == null) {
            instance = new AccountNetworkApi();
        }
        return instance;
    }

    /** The client for the server's pictures (the avatars). */
    public synchronized OkHttpClient getHttpClient() {
        // Built on the first call and reused, so all avatar loads share one client and its
        // connection pool.
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        return httpClient;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        // No connectivity service and no active network both count as not available.
        return network != null && network.isConnected();
    }

    /** POSTs the body and gives the answer; an error status throws ApiException. */
    public String execute(Context context, String url, Map<String, String> headers, String body) throws IOException {
        return request("POST", url, headers, body);
    }

    public String get(Context context, String url, Map<String, String> headers) throws IOException {
        return request("GET", url, headers, null);
    }

    /** POSTs the device callback with the account's token; gives the status code. */
    public int postDeviceCallback(Context context, String url, String accessToken, String body) throws IOException {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + accessToken);
        headers.put("Content-Type", "application/json");
        request("POST", url, headers, body);
        // request throws for any status of 400 and up, so reaching this line means success, and
        // 200 is reported for every success status.
        return 200;
    }

    /** POSTs the JSON body with the account's Authorization header (account key); a network failure is status 0. */
    public String request(Context context, String url, String authHeader, String body) throws ApiException {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", authHeader);
        headers.put("Content-Type", "application/json");
        try {
            return request("POST", url, headers, body);
        } catch (ApiException e) {
            throw e;
        } catch (IOException e) {
            throw new ApiException(0, String.valueOf(e.getMessage()));
        }
    }

    String request(String method, String url, Map<String, String> headers, String body) throws IOException {
        // Callers pass the URL in the form AppConfig.toServer takes, and the connection opens
        // whatever it returns.
        HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.toServer(url)).openConnection();
        try {
            connection.setRequestMethod(method);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                // Output is enabled only when there is a body, because enabling it makes
                // HttpURLConnection turn a GET into a POST.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Below 400 the answer comes from the input stream, otherwise from the error stream,
            // which may be null; an absent stream gives "", so a 404 with no body throws
            // ApiException(404, "").
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String answer = in == null ? "" : readAll(in);
            if (status >= 400) {
                throw new ApiException(status, answer);
            }
            return answer;
        } finally {
            // Disconnecting in finally releases the connection on the success path and on every
            // exception path.
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The 4096-byte buffer is never empty, so read gives 0 or less only at the end of the
            // stream.
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // The whole body is decoded once after reading, so a multi-byte UTF-8 character split
            // across two reads stays intact.
            return out.toString("UTF-8");
        }
    }
}
