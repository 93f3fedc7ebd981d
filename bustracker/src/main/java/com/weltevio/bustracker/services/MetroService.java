/*
 * Downloads a city's metro map archive on the IntentService worker thread and unpacks it into the
 * app's files directory. startDownload queues a request. onHandleIntent downloads only when the
 * city's XML or SVG file is missing or the last recorded update is more than a day old. The static
 * helpers name and check those two files, and deleteCachedMetro removes them.
 */
package com.weltevio.bustracker.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.weltevio.bustracker.data.AppConfig;
import com.weltevio.bustracker.data.AppSettings;
import com.weltevio.bustracker.util.CommonUtils;
import com.weltevio.bustracker.util.DownloadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class MetroService extends IntentService {
    public MetroService() {
        super("MetroService");
    }

    public static void startDownload(Context context, String city) {
        Intent intent = new Intent(context, MetroService.class);
        intent.putExtra("city", city);
        context.startService(intent);
    }

    /**
     * True only when both files exist; either file alone counts as no cache.
     */
    public static boolean hasCachedMetro(Context context, String city) {
        File infoFile = context.getFileStreamPath(city + "_metros.xml");
        File metroFile = context.getFileStreamPath(city + "_metros.svg");
        return infoFile.exists() && metroFile.exists();
    }

    public static void deleteCachedMetro(Context context, String city) {
        File infoFile = getMetroXmlFile(context, city);
        File metroFile = getMetroSvgFile(context, city);
        if (infoFile.exists()) {
            infoFile.delete();
        }
        if (metroFile.exists()) {
            metroFile.delete();
        }
    }

    public static File getMetroXmlFile(Context context, String city) {
        return context.getFileStreamPath(city + "_metros.xml");
    }

    public static File getMetroSvgFile(Context context, String city) {
        return context.getFileStreamPath(city + "_metros.svg");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The city is lower-cased, so file names and the stored update date use lower case.
        String city = intent.getStringExtra("city").toLowerCase();

        AppSettings settings = new AppSettings(this);
        long updateTime = settings.getMetroUpdateDate(city);
        long timeDiff = System.currentTimeMillis() - updateTime;

        // Downloads when either file is missing or the recorded update is more than 24 × 60 × 60 ×
        // 1000 = 86,400,000 ms old.
        if (!hasCachedMetro(this, city) || timeDiff > 24 * 60 * 60 * 1000) {
            File tempFile = getFileStreamPath(city + "_metros.tmp");
            File zipFile = getFileStreamPath(city + "_metros.zip");
            File extractFolder = getFileStreamPath(city + "_metros");
            try {
                // Downloads to a .tmp file and only then renames it to .zip, so an interrupted
                // download never carries the zip name.
                DownloadUtils.downloadFile(AppConfig.getMetrosZipUrl(city), tempFile);
                tempFile.renameTo(zipFile);
                DownloadUtils.unzip(extractFolder, zipFile);
                if (extractFolder.isDirectory()) {
                    String[] files = extractFolder.list();
                    // Each extracted entry is copied into the files directory under its own name,
                    // so the archive must hold the <city>_metros.xml and .svg names that
                    // hasCachedMetro checks. Each extracted copy is deleted so that the folder is
                    // empty and can be removed.
                    for(String file : files) {
                        File name = new File(extractFolder, file);
                        File dest = getFileStreamPath(file);
                        InputStream is = new FileInputStream(name);
                        OutputStream os = new FileOutputStream(dest);
                        DownloadUtils.copyStream(is, os);
                        name.delete();
                    }
                }
                extractFolder.delete();
                zipFile.delete();
                // The update date is recorded only after every step succeeds. Any exception skips
                // it and is swallowed, so the next request tries again.
                settings.setMetroUpdateDate(city, System.currentTimeMillis());
                CommonUtils.logDebug("捷運路線圖下載完成：" + zipFile.getName());
            } catch (Exception ex) { }
        }
    }
}
