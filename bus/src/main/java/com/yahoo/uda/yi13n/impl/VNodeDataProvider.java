/*
 * Provides file-backed storage for the tracking code: it reads and writes JSON files and a stored
 * sampling value, and lists pending ".YI13N" logging files in a data directory. forceRefresh runs
 * init(), which settles the directory and starts a file observer; that observer's events come back
 * through onChanged and are passed on as VNodeData to the registered observers. JSON reads and
 * writes, plain-value writes and observer events are queued with runAsync. Removal, sampling and
 * listing go through runSync and hand back a result filled inside the task. Calls made before
 * init() use the constructor's directory, since init() may move mDirPath to a folder for the
 * current process.
 */
package com.yahoo.uda.yi13n.impl;

import tracking.LogParams;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.yahoo.actorkit.EmbraceBridge;
import com.yahoo.uda.yi13n.internal.Callback;
import com.yahoo.uda.yi13n.internal.Observer;
import com.yahoo.uda.yi13n.internal.Utils;
import com.yahoo.uda.yi13n.internal.VNodeData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class VNodeDataProvider extends ProviderBase implements Observer.onFileChanged {
    // Directory holding the data files; null means the app's files directory
    private String mDirPath;
    // Indicates whether init() has already run
    private boolean mInitialized = false;
    /**
     * Watches the resolved data directory and reports changes to onChanged; it is created once, by
     * init().
     */
    private YI13NFileObserver mFileMonitor;

    public static final String TAG = "VNodeDataProvider";
    /**
     * Accepts only names ending in ".YI13N", and the match is case-sensitive, so "a.yi13n" is
     * skipped.
     */
    public static FilenameFilter sLoggingFileNameFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            if (filename.endsWith(".YI13N")) {
                return true;
            }
            return false;
        }
    };
    /**
     * Static, so every instance draws sampling values from the same generator.
     */
    private static Random sRandom = new Random();

    /**
     * dirPath may be null, in which case the app's private files directory is used; init() may
     * later replace it.
     */
    public VNodeDataProvider(String pluginId, EmbraceBridge context, Properties config, Context androidContext, String dirPath) {
        super(pluginId, context, config, androidContext);
        mDirPath = dirPath;
    }

    /**
     * Returns "" when the package lookup throws, and init() treats that as "not multi-process".
     */
    private String getPackageName(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            return info.packageName;
        } catch (Exception e) {
            Logger.e(TAG, "Error happened when we try to get app name : ", e);
        }

        return "";
    }

    private String getProcessName() {
        StringBuilder processName = null;
        try {
            // The kernel exposes this process's command line as NUL-separated bytes, and the first
            // field is the process name.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/"
                    + android.os.Process.myPid() + "/cmdline"), "iso-8859-1"));
            int c;
            processName = new StringBuilder();
            try {
                // read() returns 0 on the NUL terminator and -1 at end of stream, so the loop
                // stops at either; for example, "com.example.app:sync\0..." yields
                // "com.example.app:sync".
                while ((c = reader.read()) > 0) {
                    processName.append((char) c);
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            Logger.e(TAG, "Error happened when we try to getProcessName : ", e);
        }
        // The builder is still null only if opening the file threw, so any failure ends as "".
        return processName == null ? "" : processName.toString();
    }

    /**
     * Always reads from the app's private files directory through openFileInput, ignoring
     * mDirPath, and returns "" on any failure, including a missing file.
     */
    private String getValueFromFile(String filename) {
        try {
            FileInputStream inStream = mContext.openFileInput(filename);

            // available() is taken as the file size and the buffer is filled with a single read.
            int bytesRead = inStream.available();
            byte[] contentRaw = new byte[bytesRead];
            inStream.read(contentRaw, 0, bytesRead);
            inStream.close();
            return new String(contentRaw, "UTF-8");
        } catch (FileNotFoundException e) {
            Logger.d(TAG, "Error happened when we try to get value from file. File not found : ", e);
        } catch (IOException e) {
            Logger.e(TAG, "Error happened when we try to get value from file. IO Error : ", e);
        }catch (Exception e) {
            Logger.e(TAG, "Error happened when we try to get value from file", e);
        }
        return "";
    }

    /**
     * Not guarded by a lock; it relies on the mInitialized flag, and forceRefresh calls it from
     * the worker task.
     */
    private void init() {
        // If already been initialized, move on
        if (mInitialized) return;
        
        String processName = getProcessName();
        String packageName = getPackageName(mContext);
        // A secondary process reports a name that differs from the package, for example
        // "com.example.app:sync" beside "com.example.app". It then gets its own folder under the
        // files directory, which replaces any directory passed to the constructor.
        if (!Utils.isEmpty(processName) && !Utils.isEmpty(packageName) && !processName.equals(packageName)) {
            Logger.d(TAG, "processName and packageName doesn't match. Must be a multi-process application");
            mDirPath = mContext.getFilesDir().getAbsolutePath() + File.separator + processName;
        }

        File dir = null;
        if (mDirPath != null) {
            dir = new File(mDirPath);
        } else {
            dir = mContext.getFilesDir();
        }

        // mkdirs() also creates missing parents; its result is not checked, so a failed create
        // still reaches the observer setup.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        Logger.d(TAG, "File repo created" + dir.getAbsolutePath());

        mFileMonitor = new YI13NFileObserver(dir.getAbsolutePath(), this);
        mFileMonitor.startWatching();
        // The flag is set only after the observer has started, so a call that throws earlier can
        // be retried on the next refresh.
        mInitialized = true; 
    }

    @Override
    protected void forceRefresh(final Callback.ForceRefreshCallback callback) {

        runAsync(new Runnable() {

            @Override
            public void run() {
                init();
                // Always reports 0 here, even when init() returned early because it had already
                // run.
                if (callback != null) callback.onCompleted(0);
            }

        });
    }

    @Override
    public void onChanged(final String filename, final int flags) {
        Logger.d(TAG, "Notification from YI13NFileObserver got");
        // Inside the Runnable, this would mean the anonymous class, so the provider is captured
        // first to be passed to observers as the source.
        final VNodeDataProvider thiz = this;
        runAsync(new Runnable() {

            @Override
            public void run() {

                // A new VNodeData carrying the file name and the observer's event flags is built
                // for each event and given to each registered observer in turn.
                VNodeData savedData = new VNodeData(filename, flags);
                for (Observer.OnDataChangeObserver obs : mObservers)
                    obs.onReceived(thiz, savedData);
            }

        });

    }

    protected void getJsonFromFile(final String filename, final Callback.FileContentReadCallback callback) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                String exception = "";
                boolean isFailure = true;

                JSONObject json = null;
                FileInputStream inStream = null;
                try {
                    // Uses the same directory rule as writeJsonToFile and removeFile: mDirPath
                    // when set, else the private files directory.
                    if (mDirPath == null) inStream = mContext.openFileInput(filename);
                    else inStream = new FileInputStream(new File(mDirPath, filename));
                    int bytesRead = inStream.available();
                    byte[] contentRaw = new byte[bytesRead];
                    inStream.read(contentRaw, 0, bytesRead);
                    inStream.close();

                    String contentInString = new String(contentRaw, "UTF-8");

                    json = new JSONObject(contentInString);
                    // Reached only after the JSON parsed, so json is non-null exactly when
                    // isFailure is false.
                    isFailure = false;
                } catch (JSONException e) {
                    Logger.e(TAG, "JSONException happened when we read json out", e);
                    exception = "JSONException" + e.getMessage();
                } catch (FileNotFoundException e) {
                    Logger.e(TAG, "FileNotFoundException happened when we read json out", e);
                    exception = "FileNotFoundException" + e.getMessage();
                } catch (IOException e) {
                    Logger.e(TAG, "IOException happened when we read json out", e);
                    exception = "IOException" + e.getMessage();
                } catch (Exception e) {
                    Logger.e(TAG, "Error happened when we read json out", e);
                    exception = "Exception" + e.getMessage();
                } finally {
                    // Repeats the close for the exception paths; a close failure here marks the
                    // whole read as failed.
                    try {
                        if (inStream != null) inStream.close();
                    } catch (IOException e) {
                        exception = "Exception during final close";
                        isFailure = true;
                    }
                }

                // Keeps the logged reason short; for example, "FileNotFoundException" is 21
                // characters, which leaves room for 19 characters of the message.
                if (exception.length() > 40) {
                    exception = exception.substring(0, 40);
                }

                if (callback != null) {
                    // On failure the callback gets -1 with a null JSON object; on success it gets
                    // 0 with the parsed object.
                    if (isFailure) callback.onCompleted(-1, json);
                    else callback.onCompleted(0, json);
                }

                if (isFailure) {
                    // Log this failure
                    LogParams params = new LogParams();
                    params.addPair("fileName", Utils.isEmpty(filename) ? "" : filename);
                    params.addPair("Exception", exception);
                    // Only failures are reported as internal events, tagged with the file name and
                    // the trimmed reason.
                    YI13NImpl.getInstance().logInternal("Read file failure", params);
                } else {
                    Logger.d(TAG, "JSON has been read out from file system " + filename);
                }
            }
        });
    }

    protected void writeJsonToFile(final String filename, final JSONObject json, final Callback.FileContentWriteCallback callback) {
        // Don't write empty json object
        if (json == null || json.length() == 0) {
            if (callback != null) callback.onCompleted(0);
            return;
        }
        
        // Dispatch all i/o operations to our working thread
        runAsync(new Runnable() {
            @Override
            public void run() {
                boolean isSuccess = true;
                String exception = "";

                FileOutputStream outStream = null;
                try {
                    if (mDirPath == null) outStream = mContext.openFileOutput(filename, Context.MODE_PRIVATE); // Create if not exist
                    else outStream = new FileOutputStream(new File(mDirPath, filename));
                    outStream.write(json.toString().getBytes("UTF-8"));
                } catch (FileNotFoundException e) {
                    Logger.e(TAG, "FileNotFoundException happened when we write json onto disk", e);
                    exception = "FileNotFoundException";
                    isSuccess = false;
                } catch (IOException e) {
                    Logger.e(TAG, "IOException happened when we write json onto disk", e);
                    exception = "IOException";
                    isSuccess = false;
                } catch (Exception e) {
                    Logger.e(TAG, "Error happened when we write json onto disk", e);
                    exception = "Exception";
                    isSuccess = false;
                } finally {
                    try {
                        if (outStream != null) outStream.close();
                    } catch (IOException e) {
                        exception = "Exception during final close";
                        isSuccess = false;
                    }
                }

                // This debug line is also logged when the write failed; the callback code and the
                // internal event are what separate the two cases.
                Logger.d(TAG, "JSON has been written into file system " + filename);

                // Reports 0 when the write and close succeeded and -1 otherwise.
                if (callback != null) {
                    if (isSuccess)
                        callback.onCompleted(0);
                    else
                        callback.onCompleted(-1);
                }

                if (!isSuccess) {
                    LogParams params = new LogParams();
                    params.addPair("fileName", Utils.isEmpty(filename) ? "" : filename);
                    params.addPair("Exception", exception);
                    YI13NImpl.getInstance().logInternal("Write file failure", params);
                }
            }
        });
    }

    protected boolean removeFile(final String filename) {
        // A one-element array lets the Runnable hand back a result; the value is read only after
        // runSync returns.
        final boolean[] ret = new boolean[1];
        runSync(new Runnable() {

            @Override
            public void run() {
                if (mDirPath == null) ret[0] = mContext.deleteFile(filename);
                else {
                    File toRemove = new File(mDirPath, filename);
                    // delete() returns false for a missing file as well as for a failed delete, so
                    // callers cannot tell those cases apart.
                    ret[0] = toRemove.delete();
                }
            }

        });

        return ret[0];
    }

    /**
     * Like getValueFromFile, always writes to the private files directory. Failures are only
     * logged, and there is no callback to report them.
     */
    protected void writeValueToFile(final String filename, final String value) {
        runAsync(new Runnable() {

            @Override
            public void run() {
                try {
                    FileOutputStream outStream = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
                    outStream.write(value.getBytes("UTF-8"));
                    outStream.close();
                } catch (FileNotFoundException e) {
                    Logger.e(TAG, "Error happened when we try to write value to file. File not found : ", e);
                } catch (IOException e) {
                    Logger.e(TAG, "Error happened when we try to write value to file. IO Error : ", e);
                } catch (Exception e) {
                    Logger.e(TAG, "Error happened when we try to write value to file", e);
                }
            }

        });
    }

    private int resetSamplingValue() {
        // nextInt(100) gives 0 to 99, and the value is returned at once while its write is only
        // queued.
        int sample = sRandom.nextInt(100);
        writeValueToFile("sampling", Integer.toString(sample));
        return sample;
    }

    protected int getSamplingValue() {
        final int[] ret = new int[1];
        runSync(new Runnable() {

            @Override
            public void run() {
                String sampling = getValueFromFile("sampling");
                // A missing or unreadable file comes back as "", which starts a new sample.
                if (Utils.isEmpty(sampling)) {
                    ret[0] = resetSamplingValue();
                    return;
                }

                int parsed = 0;
                try {
                    parsed = Integer.parseInt(sampling);
                    // Values from 0 to 100 are kept, for example "42" gives 42. "150" or "-3"
                    // draws a new value, and text such as "abc" fails parsing and draws one too.
                    if (parsed < 0 || parsed > 100) ret[0] = resetSamplingValue();
                    else ret[0] =  parsed;
                } catch (Exception e) {
                    ret[0] = resetSamplingValue();
                }
            }

        });

        return ret[0];
    }

    public List<String> lsLoggingFiles() {
        final List<String> allXAFiles = new ArrayList<String>();
        runSync(new Runnable() {
            @Override
            public void run() {
                File dir = null;
                if (mDirPath != null) dir =  new File(mDirPath);
                else dir = mContext.getFilesDir();
                // list() returns bare file names, not paths, and returns null if the directory is
                // missing or cannot be read.
                String[] yi13nFiles = dir.list(sLoggingFileNameFilter);
                if (yi13nFiles != null) {
                    for (String file : yi13nFiles) {
                        allXAFiles.add(file);
                    }
                }
            }

        });
        // Returns an empty list when nothing matches or the directory could not be listed.
        return allXAFiles;
    }
}
