/*
 * Turns a buffer of events into a gzip-compressed, Base64-encoded, URL-encoded form body and hands
 * it, wrapped in a JSON record with a file version and device id, to the vnode data provider to
 * write under a millisecond-timestamp file name. Cookie data, the preferences editor and the batch
 * counter are read and changed inside runAsync tasks on this actor, which the class comments
 * describe as running without concurrency. The constructor queues the loading of the stored batch
 * number and the creation of the editor. Each body built takes the next batch number and saves it.
 * Static package-level accessors let other code read or replace the private state.
 */
package com.yahoo.uda.yi13n.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.yahoo.actorkit.Actor;
import com.yahoo.actorkit.EmbraceBridge;
import com.yahoo.uda.yi13n.internal.Callback;
import com.yahoo.uda.yi13n.internal.Event;
import com.yahoo.uda.yi13n.internal.I13NEventBuffer;
import com.yahoo.uda.yi13n.internal.Utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Properties;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import bcookie.CookieData;

import bcookie.CookieProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkSerializer extends Actor implements CookieProvider.BCookieListener {

    public static final String TAG = "NetworkSerializer";

    /**
     * Batch counter stamped into each body's transfer params; starts at 1, is replaced by the
     * stored value in init, and is post-incremented and persisted by preparePostBody.
     */
    private long mBatchNum = 1;

    private static final String BATCH_NUMBER_KEY = "I13NBATCHNUM";
    /**
     * Static, so every instance shares one preference file name; init sets it to the package name
     * plus "I13NBATCH", and setSharedPreferenceFile can replace it.
     */
    private static String SHARED_PREFERENCE_FILE = "";
    private final Context mContext;
    private final Properties mConfig;

    private CookieData mCookieData;

    private String mFilePath;

    private CookieProvider mBCookieProvider;
    private VNodeDataProvider mVnodeDataProvider;

    /**
     * Created in init and used only by saveBatchNumber, which swallows any exception, so a failed
     * init means the counter is simply not persisted.
     */
    private SharedPreferences.Editor mEditor;

    /*
     * constructor
     */
    public NetworkSerializer(EmbraceBridge embraceBridge,Properties config,String filePath,
                             Context context,VNodeDataProvider vNodeDataProvider,
                             CookieProvider cookieProvider) {
        super("NetworkSerializer",embraceBridge);
        mContext = context;
        mConfig = config;
        mFilePath = filePath;
        mVnodeDataProvider = vNodeDataProvider;
        mBCookieProvider = cookieProvider;
        init();
    }

    private void init() {
        // Queued rather than run inline, so the preference read and editor creation happen on the
        // actor thread instead of the caller's.
        runAsync(new Runnable(){
            public void run() {
                // Must be assigned before readBatchNumber, which opens the preferences by this
                // name.
                SHARED_PREFERENCE_FILE = Utils.getPackageName(mContext) + "I13NBATCH";
                mBatchNum = readBatchNumber();
                try {
                    mEditor = mContext.getApplicationContext().getSharedPreferences(SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE).edit();
                } catch (Exception e) {

                }
            }
        });
    }
    /*
     * update cookie info from Cookie manager
     */
    @Override
    public void onCookieChanged(CookieProvider cookieProvider, final CookieData cookieInfo) {
        // Swapping the field on the actor keeps it ordered with preparePostBody, which reads it
        // there; a null cookieInfo leaves the previous data in place.
        runAsync(new Runnable() {
            @Override
            public void run() {
                if (cookieInfo != null) {
                    mCookieData = cookieInfo;
                }
            }
        });
    }
    /**
     * this method does not call the passed callback. But returns when success
     * SYNC method
     */
    public boolean serializeSynchronous(final ArrayList<Event> dataSet) {
        return true;
    }
    /**
     * ASYNC method. no concurrency
     */
    public void serializeAsync(final I13NEventBuffer dataSet, final Callback.FlushCallback callback) {
        final NetworkSerializer finalThis = this;
        runAsync(new Runnable() {
            public void run() {
                // A null or empty buffer reports 0 to the callback and writes no file.
                if (dataSet == null || dataSet.length() == 0) {
                    if (callback != null) {
                        callback.onCompleted(0);
                    }
                    return;
                }
                JSONObject jsonObjFileContent = new JSONObject();
                try {
                    jsonObjFileContent.put("fileversion", 1);
                    // Building the body also consumes and saves one batch number.
                    jsonObjFileContent.put("body", buildPostBody(NetworkSerializer.this, dataSet.getEventArray()));
                    jsonObjFileContent.put("_di", mCookieData.deviceId);
                } catch (JSONException e) {
                }
                String fileName = System.currentTimeMillis() + ".YI13N";
                mVnodeDataProvider.writeJsonToFile(fileName, jsonObjFileContent, new Callback.FileContentWriteCallback() {
                    @Override
                    public void onCompleted(final int errorCode) {
                        // The write callback may arrive on another thread, so the flush result is
                        // posted back onto this actor before the caller's callback runs.
                        finalThis.runAsync(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onCompleted(errorCode);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /*
     * make a bp key and an events key-value pair and creates a string.
     */
    static String buildPostBody(NetworkSerializer networkSerializer, JSONArray events) {
        return networkSerializer.preparePostBody(events);
    }

    private String preparePostBody(JSONArray events) {
        StringBuilder param = new StringBuilder();
        JSONObject fileContent = new JSONObject();
        try {
            // Falls back to asking the cookie provider directly when no onCookieChanged update has
            // arrived yet.
            if (mCookieData == null) {
                mCookieData = mBCookieProvider.getCookieData();
            }
            // Post-increment: a counter of 5 sends 5 in the params and leaves 6 in the field,
            // which saveBatchNumber then stores.
            JSONObject bParams = Utils.createTransferParams(mCookieData, mBatchNum++);
            bParams.put("_evcnt", events.length());
            saveBatchNumber();

            fileContent.put("r",events); // put events in root.
            fileContent.put("bp", bParams);

            Logger.d(TAG, "JSON Written into file : " + fileContent.toString());
            Logger.d(TAG, "Batch param : " + bParams.toString());
            // Encode file into Base64
            String payload = fileContent.toString();
            byte[] fileContentBytes = payload.getBytes("UTF-8");
            payload = new String(fileContentBytes, "UTF-8");

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Default compression level with a 4096-byte buffer; close() flushes the buffer and
            // writes the gzip trailer, so the bytes must be taken only after it.
            OutputStream out = new BufferedOutputStream(
                    new GZIPOutputStream(baos) {
                        {
                            def.setLevel(Deflater.DEFAULT_COMPRESSION);
                        }
                    }, 4096);
            out.write(payload.getBytes("UTF-8"));
            out.close();
            // Flag 0 is Base64.DEFAULT, whose output includes line breaks; the later URL encoding
            // escapes them.
            String encoded = Base64.encodeToString(baos.toByteArray(), 0);
            // The encoded data is placed inside a single-quoted INSERT statement string, which
            // becomes the value of the form parameter q, giving a body of the form q=<url-encoded
            // statement>.
            String queryStatement = "INSERT INTO data.track2 (trackdata) VALUES ('" + encoded + "')";
            // build the params string
            param.append(URLEncoder.encode("q", "UTF-8"));
            param.append("=");
            param.append(URLEncoder.encode(queryStatement, "UTF-8"));
        } catch (Exception je) {
            Logger.e(TAG, "Error happened when constructing payload : ",je);
        }
        return param.toString();
    }

    /**
     * Static package-level accessors reaching private fields and methods without an instance
     * getter.
     */
    static CookieData getCookieData(NetworkSerializer networkSerializer) {
        return networkSerializer.mCookieData;
    }

    static VNodeDataProvider getVNodeDataProvider(NetworkSerializer networkSerializer) {
        return networkSerializer.mVnodeDataProvider;
    }

    static void setEditor(NetworkSerializer networkSerializer, SharedPreferences.Editor editor) {
        networkSerializer.mEditor = editor;
    }

    static void setCookieData(NetworkSerializer networkSerializer, CookieData cookieData) {
        networkSerializer.mCookieData = cookieData;
    }

    static void setBatchNum(NetworkSerializer networkSerializer, long batchNum) {
        networkSerializer.mBatchNum = batchNum;
    }

    static long getBatchNumber(NetworkSerializer networkSerializer) {
        return networkSerializer.readBatchNumber();
    }

    static Context getContext(NetworkSerializer networkSerializer) {
        return networkSerializer.mContext;
    }

    static String getSharedPreferenceFile() {
        return SHARED_PREFERENCE_FILE;
    }

    static void setSharedPreferenceFile(String sharedPreferenceFile) {
        SHARED_PREFERENCE_FILE = sharedPreferenceFile;
    }

    // Read batch number from sharedPreference
    private long readBatchNumber() {
        // Default of 1 covers both a missing key and a failed preference read.
        long batchNum = 1;
        try {
            batchNum = mContext.getApplicationContext().getSharedPreferences(SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE).getLong(BATCH_NUMBER_KEY, 1);
        } catch (Exception e) {
        }
        return batchNum;
    }

    private void saveBatchNumber() {

        // Saved to the SHARED_PREFERENCE_FILE preferences
        // under BATCH_NUMBER_KEY
        try {
            // Stores the already advanced counter, so a restart resumes with the next unused
            // number.
            mEditor.putLong(BATCH_NUMBER_KEY, mBatchNum);
            mEditor.apply();
        } catch (Exception e) {

        }
    }
}
