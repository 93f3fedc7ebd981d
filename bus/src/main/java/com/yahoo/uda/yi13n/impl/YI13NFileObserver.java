/*
 * Polls a folder once a second on a daemon timer instead of relying on file system events. Each
 * check records the size of every .YI13N file. A file is reported once its size is above 0 and
 * equal to the previous check's, and only once while it stays in the folder.
 */
package com.yahoo.uda.yi13n.impl;

import android.os.FileObserver;

import com.yahoo.uda.yi13n.internal.Observer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Watches the SDK's folder for batch files (".YI13N"): each new one is reported to the listener
 * (as CLOSE_WRITE) once it is complete, i.e. its size held for a whole check. The folder is
 * checked every second while watching.
 */
public class YI13NFileObserver {
    private static final long PERIOD_MILLIS = 1000;

    private final File mDir;
    private final Observer.onFileChanged mListener;
    private final Map<String, Long> mPending = new HashMap<>();
    /**
     * Files already reported. It is trimmed each check to the files still present, so a file that
     * is deleted and written again is reported again.
     */
    private final Map<String, Long> mReported = new HashMap<>();
    private Timer mTimer;

    public YI13NFileObserver(String path, Observer.onFileChanged listener) {
        mDir = new File(path);
        mListener = listener;
    }

    public synchronized void startWatching() {
        // Calling start twice keeps a single timer; the first check runs one second after start.
        if (mTimer == null) {
            mTimer = new Timer("YI13NFileObserver", true);
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    check();
                }
            }, PERIOD_MILLIS, PERIOD_MILLIS);
        }
    }

    public synchronized void stopWatching() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private synchronized void check() {
        File[] files = mDir.listFiles((dir, name) -> name.endsWith(".YI13N"));
        Map<String, Long> sizes = new HashMap<>();
        for (File file : files == null ? new File[0] : files) {
            sizes.put(file.getName(), file.length());
        }
        mReported.keySet().retainAll(sizes.keySet());
        for (Map.Entry<String, Long> file : sizes.entrySet()) {
            String name = file.getKey();
            // For example, a.YI13N at 100 bytes in one check and 100 in the next is reported then;
            // had it grown to 200, it would wait another check. An empty file is never reported.
            if (!mReported.containsKey(name) && file.getValue().equals(mPending.get(name)) && file.getValue() > 0) {
                mReported.put(name, file.getValue());
                // The listener runs on the timer thread while this object's lock is held.
                mListener.onChanged(name, FileObserver.CLOSE_WRITE);
            }
        }
        mPending.clear();
        mPending.putAll(sizes);
    }
}
