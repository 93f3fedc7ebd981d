/*
 * Performs one conditional GET of a config with HttpURLConnection and keeps the outcome in fields
 * that the getters read after run returns. run rewrites the URL with the device cookie query, then
 * sends the cookie header, the request tag and any stored ETag. On 200 it reads the body, replaces
 * the ETag and saves a hash of the cookie URL. On 304 it leaves the body and ETag as they were.
 * Any other status, or an IOException, becomes the error. Set the request tag before calling run
 * so that it is sent.
 */
package network;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import bcookie.BCookieProviderFactory;
import errors.FetchError;
import utils.StringUtils;

/**
 * One GET of the config: the device cookies go along as query parameters and header, the last
 * ETag as If-None-Match (so an unchanged config answers 304), the request's tag as X-Request-Tag.
 * A network failure or an HTTP error is kept as the task's error.
 */
public class FetchTask implements Runnable {
    private final Context context;
    private final String url;
    /**
     * Sent as If-None-Match and replaced after each 200, so a reused task always asks with the
     * latest ETag.
     */
    private String etag;
    /**
     * Defaults to empty, so an X-Request-Tag header is sent on every run.
     */
    private String requestTag = "";
    private int responseCode;
    /**
     * run never clears this field, so a body from an earlier 200 survives a later 304 or failure.
     */
    private String responseBody;
    private FetchError error;
    /**
     * The connection of the last run that read its answer without throwing. The header getters
     * read from it and return null before such a run.
     */
    private HttpURLConnection answered;

    public FetchTask(Context context, String url, String etag) {
        this.context = context;
        this.url = url;
        this.etag = etag;
    }

    @Override
    public void run() {
        // Cleared first so that an error from an earlier run does not outlive a successful one.
        error = null;
        String cookieHeader = BCookieProviderFactory.getProvider(context).getCookieData().cookieHeader;
        // The request goes to the URL that buildCookieQuery returns, not to url itself. This same
        // URL's MD5 is what gets saved after a 200.
        String cookieQuery = StringUtils.buildCookieQuery(cookieHeader, Uri.parse(url));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(cookieQuery).openConnection();
            connection.setRequestProperty("Cookie", cookieHeader);
            connection.setRequestProperty("X-Request-Tag", requestTag);
            // With no ETag yet, the header is left out and the server answers in full.
            if (!StringUtils.isEmpty(etag)) {
                connection.setRequestProperty("If-None-Match", etag);
            }
            responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                responseBody = read(connection.getInputStream());
                // A 200 without an ETag header sets etag to null. getEtag then reports it as
                // empty, and the next run does not send If-None-Match.
                etag = connection.getHeaderField("ETag");
                StringUtils.saveCookieHash(context, StringUtils.md5(cookieQuery));
            } else if (responseCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
                error = new FetchError(FetchError.ErrorType.SERVER, "HTTP " + responseCode);
            }
            // Reached only when reading the body did not throw.
            answered = connection;
        } catch (IOException e) {
            // A malformed URL (MalformedURLException is an IOException), a connection failure and
            // a read failure all end here as a network error.
            error = new FetchError(FetchError.ErrorType.NETWORK, e.toString());
        } finally {
            // Runs on every path once a connection object exists.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies the stream in 8 KiB chunks until read returns -1, then decodes the bytes as UTF-8.
     * The try-with-resources block closes the stream even on failure.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private String header(String name) {
        return answered == null ? null : answered.getHeaderField(name);
    }

    public String getUrl() {
        return url;
    }

    public FetchError getError() {
        return error;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Throws instead of returning null, for example when no run has yet received a 200.
     */
    public String getResponseBody() throws IOException {
        if (responseBody == null) {
            throw new IOException("no config body (HTTP " + responseCode + ")");
        }
        return responseBody;
    }

    public JSONObject getJsonBody() throws JSONException {
        // Returns null where getResponseBody would throw. A body that is not a JSON object throws
        // JSONException.
        return responseBody == null ? null : new JSONObject(responseBody);
    }

    public String getEtag() {
        return etag == null ? "" : etag;
    }

    public String getRequestTag() {
        return requestTag;
    }

    public void setRequestTag(String requestTag) {
        this.requestTag = requestTag;
    }

    /** The experiment the server ran this answer under, and when; the refresh's trigger tag and user. */
    public String getExperimentId() {
        return header("X-Experiment-Id");
    }

    public long getExperimentTime() {
        String time = header("X-Experiment-Time");
        // A missing header gives 0. A value that is not a number throws NumberFormatException.
        return time == null ? 0 : Long.parseLong(time);
    }

    public String getTriggerTag() {
        return header("X-Trigger-Tag");
    }

    public String getRefId() {
        return header("X-Ref-Id");
    }
}
