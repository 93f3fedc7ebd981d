/*
 * Stores every report as a JSON file in ycm_reports under the config's report folder and posts it
 * from a single background sender thread, deleting it only after a 2xx reply. start must run
 * first: it creates the folder, reads and removes the crash marker left by a fatal crash, installs
 * the uncaught-exception handler and queues left-over reports. Reports that fail to send stay on
 * disk for the next start or a later approval.
 */
package com.yahoo.mobile.client.share.crashmanager;

import android.app.Application;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps each report as a file "TIME-LEVEL.json" until the crash endpoint has it: fatal ones go to
 * the config's crashes URL, the others to its exceptions URL. With report approval required a
 * report waits for {@link #approveReport}; otherwise it is sent at once, and left-over reports are
 * sent at the next start. Uncaught exceptions are logged as fatal before the previous handler runs.
 */
final class ReportManager {
    private final YCrashManagerConfig.FrozenConfig config;
    private final ReportProcessor processor;
    private final File dir;
    /**
     * Created when an uncaught exception is reported; if it is present at the next start, that run
     * crashed. Its name has no .json ending, so it is never listed as a report.
     */
    private final File crashMarker;
    /**
     * A single thread, so queued reports go out one at a time in the order they were queued.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * Released by start, so didCrashOnLastLoad waits until the marker has been checked.
     */
    private final CountDownLatch started = new CountDownLatch(1);
    private boolean crashedLastLoad;

    ReportManager(Application application, YCrashManagerConfig.FrozenConfig config, ReportProcessor processor) {
        this.config = config;
        this.processor = processor;
        dir = new File(config.reportDir, "ycm_reports");
        crashMarker = new File(dir, "crashed");
    }

    void start() {
        dir.mkdirs();
        // delete returns true only if the marker existed, meaning the previous run ended in an
        // uncaught exception.
        crashedLastLoad = crashMarker.delete();
        started.countDown();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            File report = saveReport(throwable, YCrashSeverity.FATAL);
            try {
                crashMarker.createNewFile();
            } catch (IOException ignored) {
            }
            if (report != null && !config.requireReportApproval) {
                // Sent on the crashing thread itself rather than queued, so the post finishes
                // before the previous handler runs, which may end the process.
                send(report);
            }
            // Keeps the handler chain intact: whatever handler was set before still receives the
            // exception.
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
        if (!config.requireReportApproval) {
            // Reports left from earlier runs are queued now, oldest name first.
            for (String name : reportNames()) {
                sendLater(new File(dir, name));
            }
        }
    }

    /**
     * Blocks the caller until start has run.
     */
    boolean didCrashOnLastLoad() throws InterruptedException {
        started.await();
        return crashedLastLoad;
    }

    void logException(Throwable throwable, YCrashSeverity severity) {
        File report = saveReport(throwable, severity);
        if (report != null && !config.requireReportApproval) {
            sendLater(report);
        }
    }

    String[] unapprovedReportNames() {
        // Empty when approval is not required, because those reports are sent without asking.
        return config.requireReportApproval ? reportNames() : new String[0];
    }

    String prettyPrintedReport(String reportName) {
        try {
            return read(new File(dir, reportName)).toString(2);
        } catch (IOException | JSONException e) {
            // Returns null when the file is missing, unreadable or not valid JSON.
            return null;
        }
    }

    boolean approveReport(String reportName) {
        File report = new File(dir, reportName);
        if (!report.exists()) {
            return false;
        }
        // true only means the report was queued; the file is deleted later, if the post succeeds.
        sendLater(report);
        return true;
    }

    boolean deleteReport(String reportName) {
        return new File(dir, reportName).delete();
    }

    private String[] reportNames() {
        // Lists only .json names, sorted as text; a missing folder gives an empty array.
        String[] names = dir.list((d, name) -> name.endsWith(".json"));
        if (names == null) {
            return new String[0];
        }
        Arrays.sort(names);
        return names;
    }

    /**
     * Synchronized so two threads cannot pick the same name. A name already taken at the same
     * millisecond and level moves to the next free time: with 1000-3.json present, the report
     * becomes 1001-3.json.
     */
    private synchronized File saveReport(Throwable throwable, YCrashSeverity severity) {
        long time = System.currentTimeMillis();
        File file = new File(dir, time + "-" + severity.level() + ".json");
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, (time + i) + "-" + severity.level() + ".json");
        }
        try {
            Files.write(file.toPath(), processor.makeReport(throwable, severity, time).toString().getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (IOException | JSONException e) {
            // On failure the error is logged and null is returned, so callers send nothing.
            util.Logger.exception(e, "in ReportManager.saveReport");
            return null;
        }
    }

    private void sendLater(final File report) {
        sender.execute(() -> send(report));
    }

    /** Posts the report; it is deleted once the endpoint has taken it. */
    private void send(File report) {
        HttpURLConnection connection = null;
        try {
            // The endpoint is chosen from the severity in the file name. A name that does not
            // parse throws; the exception is caught below and the file is kept.
            URL url = SeverityParser.severityForReport(report.getName()).isFatal() ? config.crashesURL() : config.exceptionsURL();
            byte[] body = Files.readAllBytes(report.toPath());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            if (code >= 200 && code < 300) {
                // Only a 2xx reply removes the file. Any other code, or an I/O error, leaves it
                // for a later try.
                report.delete();
            } else {
                util.Logger.warn("report %s refused: HTTP %d", report.getName(), code);
            }
        } catch (IOException | RuntimeException e) {
            util.Logger.exception(e, "in ReportManager.send(%s)", report.getName());
        } finally {
            if (connection != null) {
                // The connection is released on every path.
                connection.disconnect();
            }
        }
    }

    private static JSONObject read(File file) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
