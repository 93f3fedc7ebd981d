/*
 * Uploads files handed to it by a TransferManager to an HTTPS YQL endpoint and reports each result
 * to the registered observers. forceRefresh runs init once, which installs the process-wide TLS
 * socket factory and builds the base URL and user agent. Transfers read that URL and agent, so
 * they rely on init having run first. For each file, onReceived schedules startTransfer. It reads
 * the file's JSON through the VNodeDataProvider, POSTs its "body" with cookie-derived headers, and
 * publishes a FileUploadStatusData. Three fields are shared across uploads: mNetworkOK (whether
 * the next upload waits), mUploadAttemptCounter (a running attempt number sent in the URL) and
 * mCookieData (cached cookies, replaced by onCookieChanged).
 */
package com.yahoo.uda.yi13n.impl;

import config.CookieCallbacks;

import android.content.Context;
import android.net.Uri;

import com.yahoo.actorkit.EmbraceBridge;
import com.yahoo.uda.yi13n.internal.Callback;
import com.yahoo.uda.yi13n.internal.DataCapsuleBase;
import com.yahoo.uda.yi13n.internal.FileToBeUploadedData;
import com.yahoo.uda.yi13n.internal.FileUploadStatusData;
import com.yahoo.uda.yi13n.internal.Observer;
import com.yahoo.uda.yi13n.internal.Utils;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import bcookie.BCookieProviderFactory;
import bcookie.CookieData;
import bcookie.CookieProvider;

import resources.StringIds;

import org.json.JSONObject;

/**
 * This class listen to TransferManager for uploading tasks and connect to YQL to
 * upload these files.
 */
public class Uploader extends ProviderBase implements Observer.OnDataChangeObserver, CookieProvider.BCookieListener {
    /**
     * Delay in milliseconds before a transfer starts when the previous upload ended with a code
     * other than 200 or with an exception.
     */
    private static final long BACKOFF_5S = 5000L;

    public static final String TAG = "Uploader";

    /**
     * Running attempt number sent as the "up" parameter. It starts at 1 and goes up by one for
     * every request made by this instance, whatever the file or outcome. It is never reset here.
     */
    private int mUploadAttemptCounter;
    /**
     * Keeps init to a single run, so the TLS factory, URL and user agent are set up once per
     * instance.
     */
    private boolean mInitialized;
    /**
     * Outcome of the most recent upload: true after a 200 response, false after any other code or
     * an exception. It starts true, so the first file is not delayed.
     */
    private boolean mNetworkOK;

    private VNodeDataProvider mVnodeDataProvider;
    /**
     * Base endpoint URL with its fixed query parameters. startTransfer appends the per-request
     * "up", "try" and "pl" parameters to it.
     */
    private String mYQLURL;
    private String mUserAgent;
    private CookieProvider mBCookieProvider;
    /**
     * Cookie data cached from the provider. It stays null until the first transfer fetches it or
     * onCookieChanged delivers a non-null value.
     */
    private CookieData mCookieData;

    /**
     * Only stores its collaborators and sets starting values. No network or TLS work happens until
     * init runs through forceRefresh.
     */
    public Uploader(EmbraceBridge env, Properties prop, Context ctx, VNodeDataProvider clientNodeDataProvider,
            CookieProvider bcookie) {
        super(TAG, env, prop, ctx);
        mInitialized = false;
        mUploadAttemptCounter = 1;
        mNetworkOK = true;
        mVnodeDataProvider = clientNodeDataProvider;
        mBCookieProvider = bcookie;
    }

    private void init() {
        if (mInitialized) {
            return;
        }
        // If the TLS setup fails, the failure is only logged. The URL and user agent are still
        // built and mInitialized still becomes true, so init does not try the setup again.
        initHttpsUrlConnection();
        setYQLURL();
        setUserAgent();
        mInitialized = true;
    }

    private void initHttpsUrlConnection() {
        try {
            SSLContext sslcontext = SSLContext.getInstance("TLS");

            // Null arguments make the context use the default key managers, trust managers (unless
            // a dev-mode server's certificate is given) and random source. The factory set below
            // becomes the default for every HttpsURLConnection opened later in the process. On any
            // failure the error is only logged and the earlier default stays in place.
            sslcontext.init(null, devTrustManagers(), null);

            HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext.getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            Logger.e(TAG, "Https initialization error", e);
        } catch (KeyManagementException e) {
            Logger.e(TAG, "Https initialization error", e);
        } catch (Exception e) {
            Logger.e(TAG, "Https initialization error", e);
        }
    }

    /**
     * In MANUAL mode, the trust of the overridden server's own certificate: the DER or PEM file
     * that "__overridable_yql_certificate" names, which is then the only one trusted. Null (the
     * default trust) otherwise.
     */
    private TrustManager[] devTrustManagers() throws Exception {
        String certificate = mProperties.getProperty("__overridable_yql_certificate");
        // Both conditions must hold: devmode must equal the MANUAL constant's string, and a
        // certificate path must be given. In every other case null is returned, and
        // sslcontext.init then uses the default trust.
        if (!CookieCallbacks.Environment.MANUAL.toString().equals(mProperties.getProperty("devmode"))
                || Utils.isEmpty(certificate)) {
            return null;
        }
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty keystore, so the single entry added below is the only
        // trusted certificate.
        store.load(null, null);
        // The stream is closed even if parsing fails. A missing file or an invalid certificate
        // throws out of this method and ends up in initHttpsUrlConnection's generic catch.
        try (InputStream in = new FileInputStream(certificate)) {
            store.setCertificateEntry("yql", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        return factory.getTrustManagers();
    }

    private void setUserAgent() {
        // Computed once during init and sent unchanged on every request.
        mUserAgent = Utils.getUserAgent(mProperties, mContext);
    }

    private void setYQLURL() {
        // The host is chosen in this order. STAGING or DEBUG selects the staging host. MANUAL
        // selects "__overridable_yql_server" if it is non-empty; otherwise it logs and keeps the
        // default. Any other devmode value keeps the default host. A non-empty yqlHost string
        // resource then overrides every choice above.
        String devMode = mProperties.getProperty("devmode");
        String endPointDest = "analytics-query.example";

        if (devMode != null) {
            if (devMode.equals(CookieCallbacks.Environment.STAGING.toString())
                    || devMode.equals(CookieCallbacks.Environment.DEBUG.toString())) {
                endPointDest = "udc-staging.example";
            } else if (devMode.equals(CookieCallbacks.Environment.MANUAL.toString())) {
                String yql_server = mProperties
                        .getProperty("__overridable_yql_server");
                if (Utils.isEmpty(yql_server)) {
                    Logger.e(
                            TAG,
                            "Invalid setting for YI13N.OVERRIDABLE_YQL_SERVER."
                                    + "  Must be non-null and non-empty string.  "
                                    + "Setting YQL destination as production.");
                } else {
                    endPointDest = yql_server;
                }
            }
        } else {
            // A missing devmode is reported as the PROD constant's string, so yhlEnv always
            // carries a value. An unrecognised devmode is sent as given.
            devMode = CookieCallbacks.Environment.PROD.toString();
        }

        // Example: devmode MANUAL with a valid override, plus a non-empty yqlHost resource.
        // Requests go to the resource host, but yhlEnv is still MANUAL and debug/diagnostics are
        // still added.
        String yqlHost = mContext.getString(StringIds.yqlHost);
        if (!Utils.isEmpty(yqlHost)) {
            Logger.d(TAG, "yql host is set to" + yqlHost);
            endPointDest = yqlHost;
        }

        StringBuilder urlBuilder = new StringBuilder(256);
        urlBuilder.append("https://").append(endPointDest)
                .append("/v1/public/yql?format=json");
        urlBuilder.append("&yhlCompressed=true");
        urlBuilder.append("&yhlClient=app");
        // The timestamp is captured when the URL is built in init. Every later upload from this
        // instance repeats the same value.
        urlBuilder.append("&yhlBTMS=" + System.currentTimeMillis());
        urlBuilder.append("&yhlURLEncoded=0");
        urlBuilder.append("&yhlEnv=" + devMode);
        urlBuilder.append("&yhlVer=1");

        // Depends only on devmode. A MANUAL setup whose server override was empty still adds debug
        // and diagnostics, even while pointing at the default host.
        if (CookieCallbacks.Environment.MANUAL.toString().equals(devMode)) {
            urlBuilder.append("&debug=true");
            urlBuilder.append("&diagnostics=true");
        }
        urlBuilder.append("&yi13nVer=version");
        mYQLURL = urlBuilder.toString();
        Logger.d(TAG, "YQL URL is " + mYQLURL);
    }

    /**
     * Work passes through three scheduled steps. runAfter waits for the given delay, the file read
     * completes through a callback, and runAsync performs the network request and the observer
     * notification. A retry of 0 omits the "try" parameter.
     */
    private void startTransfer(final String fileName, long delay, final int retry) {
        final Uploader finalThis = this;
        runAfter(new Runnable() {
            public void run() {
                // read the content of the file
                mVnodeDataProvider.getJsonFromFile(fileName,
                        new Callback.FileContentReadCallback() {
                            public void onCompleted(int status, final JSONObject json) {
                                finalThis.runAsync(new Runnable() {
                                    public void run() {
                                        // A file that yields no JSON gets status -1 and no request
                                        // is sent. mNetworkOK and the attempt counter stay
                                        // unchanged.
                                        if (json == null) {
                                            // the content of the file is corrupted
                                            Logger.d(TAG, "File is corrupted");
                                            FileUploadStatusData status =
                                                    new FileUploadStatusData(fileName, -1,
                                                            "File has been corrupted");
                                            for (Observer.OnDataChangeObserver o : mObservers) {
                                                o.onReceived(finalThis, status);
                                            }
                                        } else {
                                            // optString gives an empty string when a key is
                                            // absent. A file without "body" therefore posts an
                                            // empty form, and one without "_di" sends no X-YDI
                                            // header.
                                            String body = json.optString("body");
                                            Logger.d(TAG, "Post body is " + body);
                                            String ydi = json.optString("_di");
                                            // Fetched from the provider only when nothing is
                                            // cached. Later changes arrive through
                                            // onCookieChanged.
                                            if (mCookieData == null) {
                                                mCookieData = mBCookieProvider
                                                        .getCookieData();
                                            }
                                            CookieStore store = mCookieData.cookieStore;

                                            // X-YT is built from two flags, with cookie names
                                            // matched case-insensitively. The values are: neither
                                            // = 0, only Y = 1, only T = 2, both = 3. Example: a
                                            // store holding "y" and "T" gives 3.
                                            boolean hasYCookie = false;
                                            boolean hasTCookie = false;
                                            List<HttpCookie> cookies = store
                                                    .getCookies();
                                            for (HttpCookie cookie : cookies) {
                                                if (cookie.getName()
                                                        .equalsIgnoreCase("Y")) {
                                                    hasYCookie = true;
                                                }
                                                if (cookie.getName()
                                                        .equalsIgnoreCase("T")) {
                                                    hasTCookie = true;
                                                }
                                            }
                                            String xYTValue = "0";
                                            if (hasYCookie && !hasTCookie) {
                                                xYTValue = "1";
                                            } else if (!hasYCookie && hasTCookie) {
                                                xYTValue = "2";
                                            } else if (hasYCookie && hasTCookie) {
                                                xYTValue = "3";
                                            }
                                            // The Cookie header is built for the base URL, not the
                                            // full endpoint with per-request parameters.
                                            String cookieStr = BCookieProviderFactory
                                                    .buildCookieHeader(store, Uri.parse(mYQLURL));

                                            // finally start the connection.
                                            int responseCode = 0;
                                            // These defaults are what observers receive when an
                                            // exception occurs before a response is read: code 0
                                            // and empty text.
                                            String response = "";
                                            URL url = null;
                                            HttpsURLConnection conn = null;
                                            OutputStream os = null;
                                            BufferedWriter writer = null;
                                            Scanner scr = null;

                                            try {
                                                // The counter's value is appended before it is
                                                // incremented. Example: counter 3 and retry 2 give
                                                // "...&up=3&try=2&pl=5", and the counter becomes 4.
                                                // It advances even if the request then fails.
                                                StringBuilder endpointUrl = new StringBuilder();
                                                endpointUrl.append(mYQLURL)
                                                        .append("&up=")
                                                        .append(mUploadAttemptCounter);
                                                mUploadAttemptCounter++;
                                                if (retry != 0) {
                                                    endpointUrl.append("&try=")
                                                            .append(retry);
                                                }
                                                endpointUrl.append("&pl=5");
                                                url = new URL(endpointUrl
                                                        .toString());
                                                Logger.d(TAG, "Endpoint URL is "
                                                        + endpointUrl.toString());
                                                conn = (HttpsURLConnection) url
                                                        .openConnection();
                                                conn.setDoInput(true);
                                                conn.setDoOutput(true);
                                                // Only the read timeout is set here, at 10 seconds.
                                                conn.setReadTimeout(10000);
                                                conn.setRequestMethod("POST");
                                                conn.setRequestProperty(
                                                        "Content-Type",
                                                        "application/x-www-form-urlencoded");
                                                conn.setRequestProperty(
                                                        "User-Agent",
                                                        mUserAgent);
                                                conn.setRequestProperty(
                                                        "X-GUC",
                                                        "1");
                                                if (!Utils.isEmpty(ydi)) {
                                                    conn.setRequestProperty(
                                                            "X-YDI",
                                                            ydi);
                                                    Logger.d(TAG, "X_YDI is set to "
                                                            + ydi);
                                                }

                                                if (!Utils.isEmpty(cookieStr)) {
                                                    conn.setRequestProperty(
                                                            "Cookie",
                                                            cookieStr);
                                                }
                                                conn.setRequestProperty(
                                                        "X-YT",
                                                        xYTValue);

                                                if (mCookieData.provisionStatus == 7) {
                                                    conn.setRequestProperty(
                                                            "X-BCPEOL",
                                                            "1");
                                                    Logger.d(TAG,
                                                            "X-BCPEOL header is set to 1");
                                                }
                                                // Opening the output stream starts the request, so
                                                // every request property must be set before this
                                                // line.
                                                os = conn.getOutputStream();
                                                writer = new BufferedWriter(
                                                        new OutputStreamWriter(
                                                                os, "UTF-8"));
                                                writer.write(body);
                                                writer.flush();
                                                // Flushing first makes sure the whole body is
                                                // written before waiting for the response.
                                                responseCode = conn.getResponseCode();
                                                StringBuilder res = new StringBuilder();
                                                // Only exactly 200 counts as success. Every other
                                                // code marks the network as not OK and reads the
                                                // error stream.
                                                if (responseCode == 200) {
                                                    scr = new Scanner(
                                                            conn.getInputStream());
                                                    mNetworkOK = true;
                                                } else {
                                                    scr = new Scanner(
                                                            conn.getErrorStream());
                                                    mNetworkOK = false;
                                                }
                                                // Lines are joined without separators, so a
                                                // multi-line response arrives as one run of text.
                                                while (scr.hasNextLine()) {
                                                    res.append(scr.nextLine());
                                                }
                                                response = res.toString();
                                            } catch (Exception e) {
                                                // Any failure, including a timeout, delays the next
                                                // file's upload by BACKOFF_5S.
                                                mNetworkOK = false;
                                                Logger.e(
                                                        TAG,
                                                        "Error happened when uploading to YQL"
                                                                + e.toString());
                                            } finally {
                                                // Each resource is released independently, so a
                                                // failing close does not keep the connection from
                                                // being disconnected or the scanner from being
                                                // closed.
                                                try {
                                                    if (writer != null) {
                                                        writer.close();
                                                    }
                                                } catch (Exception ex) {
                                                }
                                                try {
                                                    if (os != null) {
                                                        os.close();
                                                    }
                                                } catch (Exception e) {
                                                }
                                                if (conn != null) {
                                                    conn.disconnect();
                                                }
                                                if (scr != null) {
                                                    scr.close();
                                                }
                                            }
                                            Logger.d(TAG, "Upload done: " + response);
                                            // Observers always receive the response code and text,
                                            // whether or not the upload succeeded.
                                            FileUploadStatusData status =
                                                    new FileUploadStatusData(fileName,
                                                            responseCode, response);
                                            for (Observer.OnDataChangeObserver o : mObservers) {
                                                o.onReceived(finalThis, status);
                                            }
                                        }
                                    }
                                });
                            }
                        });
            }
        }, delay);
    }

    @Override
    protected void forceRefresh(final Callback.ForceRefreshCallback cb) {
        // Runs init on the async runner, then reports 0 to the callback. After the first call,
        // init returns immediately.
        runAsync(new Runnable() {

            @Override
            public void run() {
                init();
                if (cb != null) {
                    cb.onCompleted(0);
                }
            }

        });
    }

    @Override
    public void onCookieChanged(final CookieProvider src, final CookieData data) {
        // The cache is replaced on the async runner. Null data is ignored, so the previous cookies
        // stay in use.
        runAsync(new Runnable() {

            @Override
            public void run() {
                if (data != null) {
                    mCookieData = data;
                }
                Logger.d(TAG, "Cookie data has been refreshed");
            }

        });
    }

    /*
     * Starts a transfer for each file handed over by the TransferManager,
     * delayed when the previous upload failed.
     */
    @Override
    public void onReceived(final ProviderBase src, final DataCapsuleBase data) {
        // Only TransferManager notifications are handled, and their data is cast to
        // FileToBeUploadedData.
        if (src instanceof TransferManager) {
            Logger.d(TAG, "New mission comes for uploader");
            final FileToBeUploadedData pendingFile = (FileToBeUploadedData) data;
            Logger.d(TAG, "Begin transferrring file" + pendingFile.mFileName);
            runAsync(new Runnable() {

                @Override
                public void run() {
                    // mNetworkOK is read when this task runs, so it reflects the last upload that
                    // finished by then. Uploads still in flight cannot affect it.
                    if (mNetworkOK) {
                        startTransfer(pendingFile.mFileName, 0, pendingFile.mRetryCounter);
                    } else {
                        startTransfer(pendingFile.mFileName, BACKOFF_5S,
                                pendingFile.mRetryCounter);
                    }
                }

            });

        } else {
            Logger.e(TAG, "Unknown notification received");
        }
    }

}
