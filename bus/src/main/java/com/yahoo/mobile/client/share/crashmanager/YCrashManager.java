package com.yahoo.mobile.client.share.crashmanager;

import android.annotation.SuppressLint;
import android.app.Application;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry point for crash reporting
 */
public class YCrashManager {

    /**
     * The holder idiom creates the singleton on first getInstance, with thread safety from class
     * initialization. The lint suppression covers the Application kept in a field of this static
     * instance.
     */
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static final YCrashManager instance = new YCrashManager();
    }

    /**
     * The instance methods below route into the same internals as the static API.
     */
    public void handleSilentException(Throwable e) {
        logExceptionInternal(e, YCrashSeverity.INFO);
    }

    public void init(Application app, String appId) {
        initializeInternal(app, appId);
    }

    public void init(Application app, String appId, boolean nativeReportingEnabled) {
        initializeWithNativeFlag(app, appId, nativeReportingEnabled);
    }

    public void init(Application app, String appId, YCrashManagerConfig config) {
        initializeWithConfig(app, appId, config);
    }

    public boolean isCrashManagerStarted() {
        return isStartedInternal();
    }

    public void trackBreadcrumb(String breadcrumb) {
        leaveBreadcrumbInternal(breadcrumb);
    }

    /**
     * Captured when this class is initialized, not when init is called. It is the start time
     * passed to CrashReporter.
     */
    private static final long startTimeMillis = System.currentTimeMillis();

    public static final String SDK_VERSION_NUMBER = "4.8.0";

    private Application application = null;
    private Breadcrumbs breadcrumbs = null;
    private CrashReporter crashReporter = null;
    private YCrashManagerCallback callback = null;
    private YCrashManagerConfig.FrozenConfig config = null;
    private ReportManager reportManager = null;
    private boolean started = false;
    private boolean embraceWrapperMode = false;

    /**
     * Instances come only from InstanceHolder.
     */
    private YCrashManager() {
    }

    public static YCrashManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Generate an NDK crash for testing
     */
    public static void induceNativeCrashForTesting() {
        YNativeCrashManager.induceNativeCrashForTesting();
    }

    /**
     * These getters lock the instance; calls from other synchronized methods re-enter the same
     * lock.
     */
    private synchronized boolean isEmbraceWrapperMode() {
        return embraceWrapperMode;
    }

    private synchronized boolean isStartedInternal() {
        return started;
    }

    public static boolean isStartedAsEmbraceWrapper() {
        return getInstance().isEmbraceWrapperMode();
    }

    public static boolean isStarted() {
        return getInstance().isStartedInternal();
    }

    /**
     * Initialize and start crash reporting.
     * YCrashManager will not be started (see {@link #isStarted()}) if the app is null or the app ID
     * is null or empty.
     *
     * @param context
     *            The application to report crashes for.
     * @param appId
     *            The app ID used for reporting.
     */
    public static void initialize(Application context, String appId) {
        getInstance().initializeInternal(context, appId);
    }

    public static void initialize(Application context, String appId, boolean nativeReportingEnabled) {
        getInstance().initializeWithNativeFlag(context, appId, nativeReportingEnabled);
    }

    public static void initialize(Application context, String appId, YCrashManagerConfig config) {
        getInstance().initializeWithConfig(context, appId, config);
    }

    /**
     * The sentinel is a string literal, so it is the same interned reference that the identity
     * test in initializeWithConfig looks for.
     */
    public static void initializeAsEmbraceWrapper() {
        getInstance().initializeInternal(null, "INIT_AS_EMBRACE_WRAPPER");
    }

    private void initializeInternal(Application context, String appId) {
        initializeWithConfig(context, appId, new YCrashManagerConfig());
    }

    private void initializeWithNativeFlag(Application context, String appId, boolean nativeReportingEnabled) {
        initializeWithConfig(context, appId, new YCrashManagerConfig().setNativeReportingEnabled(nativeReportingEnabled));
    }

    private synchronized void initializeWithConfig(Application context, String appId, YCrashManagerConfig config) {
        // Once in wrapper mode, every later init is rejected before any argument checks.
        if (isEmbraceWrapperMode()) {
            util.Logger.warn("YCrashManager already initialized as Embrace wrapper");
            return;
        }
        if (context == null) {
            util.Logger.error("init: app is null");
            return;
        }
        if (util.StringUtil.isEmpty(appId)) {
            util.Logger.error("init: appId is null or empty");
            return;
        }
        if (config == null) {
            config = YCrashManagerConfig.defaultConfig();
        }
        // A repeated init keeps the first frozen config. Differences in appId or settings are only
        // logged, never applied.
        if (isStartedInternal()) {
            util.Logger.warn("init: called more than once (YCrashManager already started)");
            // only check config, not startedAsEmbraceWrapper
            if (!this.config.appId.equals(appId)) {
                util.Logger.warn("init: with different appId: %s != %s", this.config.appId, appId);
            }
            if (!this.config.isSameConfig(config)) {
                util.Logger.warn("init: with different YCrashManagerConfig: %s != %s",
                    this.config.toString(),
                    config.toString());
            }
            return;
        }
        // This is a three-way split. An Embrace SDK that is already running wins even over a
        // regular appId, so that call switches to wrapper mode and no local reporting is set up.
        // The sentinel appId with Embrace not running logs an error and leaves started false.
        boolean isEmbraceSDKStarted = EmbraceBridge.getInstance().isStarted();
        // the sentinel app ID is compared by reference
        if (appId != "INIT_AS_EMBRACE_WRAPPER" && !isEmbraceSDKStarted) {
            application = context;
            // The stored config is frozen with the appId and the app files directory. This is why
            // a non-null app is required above.
            this.config = config.freeze(appId, application.getFilesDir());
            try {
                startCrashReporting();
            } catch (RuntimeException e) {
                util.Logger.exception(e, "in initImpl");
                return;
            }
            // started is set only after startCrashReporting returns. If it throws, started stays
            // false while application and config are already assigned, so a later init retries. On
            // that retry, components built before the failure are kept and reused.
            started = true;
        } else if (isEmbraceSDKStarted) {
            started = true;
            embraceWrapperMode = true;
            util.Logger.info("YCrashManager initialized as Embrace wrapper");
        } else {
            util.Logger.error("init: Embrace SDK must be started before initializing YCrashManager as Embrace wrapper");
        }
    }

    /**
     * Adds a tag with key/value String pair to the set of tags that will be reported with the next crash.
     * This method is simpler than calling {@link #addTags} for adding only one tag-pair without
     * replacing other existing ones.
     * Adding a pair with an already existing key will cause the value of the existing tag to be replaced.
     *
     * @param key tag key.
     * @param value tag value.
     * @return {@code void}.
     * @see #addTags(Map)
     * @see #clearTags()
     * @see #setTags(Map)
     */
    public static void setTag(String key, String value) {
        getInstance().setTagInternal(key, value);
    }

    /**
     * Replaces all current tags with the given set of tags that will be reported with the next crash.
     *
     * @param tags {@link Map} of tags.
     * @return {@code void}.
     * @see #addTags(Map)
     * @see #clearTags()
     * @see #setTag(String, String)
     */
    public static void setTags(Map<String, String> tags) {
        getInstance().setTagsInternal(tags);
    }

    /**
     * Adds a set of tags that will be reported with the next crash.
     * Setting a pair with an already existing key will cause the value of the existing tag 
     * to be replaced. Other pairs that were before but not included in the new {@link Map} 
     * will be kept.
     * 
     * @param tags {@link Map} of tags.
     * @return {@code void}.
     * @see #setTags(Map)
     * @see #clearTags()
     */
    public static void addTags(Map<String, String> tags) {
        getInstance().addTagsInternal(tags);
    }

    /**
     * Lets the developer clear all the current tags.
     *
     * @return {@code void}.
     * @see #addTags(Map)
     * @see #setTags(Map)
     */
    public static void clearTags() {
        getInstance().clearTagsInternal();
    }

    /**
     * This stays null until a local start succeeds, and stays null in wrapper mode because config
     * is never assigned there.
     */
    private synchronized YCrashManagerConfig.FrozenConfig getConfigInternal() {
        return this.config;
    }

    /**
     * Get the crash reporting configuration settings that were provided to initialize().
     * May return null when YCrashManager has not been started.
     *
     * @return The frozen config object that was passed in to YCrashManager.
     */
    public static YCrashManagerConfig.FrozenConfig getConfig() {
        return getInstance().getConfigInternal();
    }

    /**
     * Get tags that will be reported in the next crash.
     *
     * @return {@link Map} with tags.
     */
    public static Map<String, String> getTags() {
        return getInstance().getTagsInternal();
    }

    /**
     * In wrapper mode the installation id comes from Embrace without the started check.
     */
    private synchronized String getInstallationIdInternal() {
        if (isEmbraceWrapperMode()) {
            return EmbraceBridge.getInstance().getInstallationId();
        }
        if (!isStartedInternal()) {
            util.Logger.warn("getInstallationId: YCrashManager not started");
            return null;
        }
        try {
            return install.InstallationIdStore.get(application);
        } catch (RuntimeException e) {
            util.Logger.exception(e, "in YCrashManager.getInstallationIdImpl");
            return null;
        }
    }

    /**
     * Get installation id, which is a unique identifier for the application installation.
     *
     * @return {@link String} with the installation id.
     */
    public static String getInstallationId() {
        return getInstance().getInstallationIdInternal();
    }

    private synchronized Map<String, String> getTagsInternal() {
        if (isEmbraceWrapperMode()) {
            return EmbraceBridge.getInstance().getSessionProperties();
        }
        if (!isStartedInternal()) {
            util.Logger.warn("getTags: YCrashManager not started");
            return null;
        }
        try {
            return crashReporter.getTags();
        } catch (RuntimeException e) {
            util.Logger.exception(e, "in YCrashManager.getTagsImpl");
            return null;
        }
    }

    private synchronized YCrashManagerCallback getCallbackInternal() {
        return this.callback;
    }

    /**
     * Get the configuration callback
     *
     * @return the last set {@link YCrashManagerCallback} instance.
     */
    public static YCrashManagerCallback getCallback() {
        return getInstance().getCallbackInternal();
    }

    /**
     * The callback is stored whether or not crash reporting has started.
     */
    private synchronized void setCallbackInternal(YCrashManagerCallback callback) {
        this.callback = callback;
        util.Logger.debug("Callback set to %s", callback);
    }

    /**
     * Set the configuration callback
     *
     * @param callback Any implementation of the {@link YCrashManagerCallback} interface.
     */
    public static void setCallback(YCrashManagerCallback callback) {
        getInstance().setCallbackInternal(callback);
    }

    /**
     * shouldClear is true for setTags and clearTags, which replace all tags. It is false for
     * setTag and addTags, which merge.
     */
    private synchronized void updateTags(Map<String, String> tags, boolean shouldClear) {
        // In wrapper mode, tags map to Embrace session properties. Clearing removes every existing
        // property before the new ones are added.
        if (isEmbraceWrapperMode()) {
            if (shouldClear) {
                for (String existingKey : EmbraceBridge.getInstance().getSessionProperties().keySet()) {
                    EmbraceBridge.getInstance().removeSessionProperty(existingKey);
                }
            }
            if (tags == null) {
                return;
            }
            for (Map.Entry<String, String> entry : tags.entrySet()) {
                String k = entry.getKey();
                String v = entry.getValue();
                // Entries with an empty key are skipped. An empty value means removal when
                // merging; when clearing, the key is already gone.
                if (!util.StringUtil.isEmpty(k)) {
                    if (!util.StringUtil.isEmpty(v)) {
                        EmbraceBridge.getInstance().addSessionProperty(k, v, true);
                    } else if (!shouldClear) {
                        EmbraceBridge.getInstance().removeSessionProperty(k);
                    }
                }
            }
            return;
        }

        if (!isStartedInternal()) {
            util.Logger.warn("setTags: YCrashManager not started");
            return;
        }
        try {
            // When merging, the new pairs are written over the existing map, so a duplicate key
            // takes the new value. For example, existing {a=1, b=2} plus {b=3} gives {a=1, b=3}.
            if (!shouldClear) {
                Map<String, String> existingTags = crashReporter.getTags();
                if (existingTags != null) {
                    existingTags.putAll(tags);
                    tags = existingTags;
                }
            }
            // clearTags reaches here with a null map, which is handed to setTags as is.
            crashReporter.setTags(tags);
        } catch (RuntimeException e) {
            util.Logger.exception(e, "in YCrashManager.setTagsImpl");
        }
    }

    /**
     * The single pair goes through the merge path, so other tags are kept. In wrapper mode,
     * setTag(k, "") removes k.
     */
    private void setTagInternal(String key, String value) {
        Map<String, String> tags = new HashMap<>(1);
        tags.put(key, value);
        updateTags(tags, false);
    }

    private void setTagsInternal(Map<String, String> tags) {
        updateTags(tags, true);
    }

    private void addTagsInternal(Map<String, String> tags) {
        updateTags(tags, false);
    }

    private void clearTagsInternal() {
        updateTags(null, true);
    }

    private synchronized String getUsernameInternal() {
        if (isEmbraceWrapperMode()) {
            return null;
        }
        if (!isStartedInternal()) {
            util.Logger.warn("getUsername: YCrashManager not started");
            return null;
        }
        try {
            return crashReporter.getUsername();
        } catch (RuntimeException e) {
            util.Logger.exception(e, "in YCrashManager.getUsernameImpl");
            return null;
        }
    }

    /**
     * Gets the current user name for reporting with the next crash.
     *
     * @return {@link java.lang.String} with the username.
     */
    public static String getUsername() {
        return getInstance().getUsernameInternal();
    }

    /**
     * In wrapper mode an empty or null name clears the Embrace username. In local mode the value
     * is passed through as given, null included.
     */
    private synchronized void setUsernameInternal(String username) {
        if (isEmbraceWrapperMode()) {
            if (util.StringUtil.isEmpty(username)) {
                EmbraceBridge.getInstance().clearUsername();
            } else {
                EmbraceBridge.getInstance().setUsername(username);
            }
            return;
        }
        if (!isStartedInternal()) {
            util.Logger.warn("setUsername: YCrashManager not started");
            return;
        }
        try {
            crashReporter.setUsername(username);
        } catch (RuntimeException e) {
            util.Logger.exception(e, "in YCrashManager.setUsernameImpl");
        }
    }

    /**
     * Sets the current user name for reporting with the next crash.
     *
     * @param username {@link java.lang.String} to set.
     * @return {@code void}
     * @see #getUsername()
     */
    public static void setUsername(String username) {
        getInstance().setUsernameInternal(username);
    }

    /**
     * Release names are ignored in wrapper mode.
     */
    private synchronized void setReleaseNameInternal(String newVersion) {
        if (isEmbraceWrapperMode()) {
            return;
        }
        if (!isStartedInternal()) {
            util.Logger.warn("setReleaseName: YCrashManager not started");
            return;
        }
        try {
            crashReporter.setReleaseName(newVersion);
        } catch (RuntimeException e) {
            util.Logger.exception(e, "in YCrashManager.setReleaseNameImpl");
        }
    }

    public static void setReleaseName(String releaseName) {
        getInstance().setReleaseNameInternal(releaseName);
    }

    /**
     * Helper method to check if a previous session ended in crash.
     *
     * @return boolean value with the result.
     * @throws InterruptedException
     */
    public static boolean didCrashOnLastLoad() throws InterruptedException {
        return getInstance().didCrashOnLastLoadInternal();
    }

    /**
     * Not synchronized, so the call that may throw InterruptedException does not hold the instance
     * lock. The field is read once into a local. This method has no wrapper-mode branch: started
     * is true there but reportManager was never built, so it returns false.
     */
    private boolean didCrashOnLastLoadInternal() throws InterruptedException {
        if (!isStartedInternal()) {
            util.Logger.warn("didCrashOnLastLoad: YCrashManager not started");
            return false;
        }
        ReportManager rm = reportManager;
        return rm != null ? rm.didCrashOnLastLoad() : false;
    }

    private synchronized String getBreadcrumbsInternal() {
        if (isEmbraceWrapperMode()) {
            return null;
        }
        if (!isStartedInternal()) {
            util.Logger.warn("getInstallationId: YCrashManager not started");
            return null;
        }
        try {
            return breadcrumbs.toString();
        } catch (RuntimeException e) {
            util.Logger.exception(e, "in YCrashManager.getBreadcrumbsImpl");
            return null;
        }
    }

    /**
     * Obtain breadcrumb string.
     *
     * @return a string with breadcrumbs.
     */
    public static String getBreadcrumbs() {
        return getInstance().getBreadcrumbsInternal();
    }

    private void leaveBreadcrumbInternal(String breadcrumb) {
        leaveBreadcrumbImpl(breadcrumb, false);
    }

    /**
     * Leave a breadcrumb trail which is given to the server upon crash.
     *
     * @param breadcrumb A breadcrumb that will be used to indicate a status change.
     */
    public static void leaveBreadcrumb(String breadcrumb) {
        getInstance().leaveBreadcrumbInternal(breadcrumb);
    }

    /**
     * Leave a detailed breadcrumb trail which is given to the server upon crash.
     *
     * @param breadcrumb A breadcrumb that will be used to indicate a status change.
     */
    public static void leaveBreadcrumb2(String breadcrumb) {
        getInstance().leaveBreadcrumbImpl(breadcrumb, true);
    }

    /**
     * Wrapper mode forwards the breadcrumb unchanged, including an empty one, and ignores the
     * detailed flag.
     */
    private synchronized void leaveBreadcrumbImpl(String breadcrumb, boolean detailed) {
        if (isEmbraceWrapperMode()) {
            EmbraceBridge.getInstance().addBreadcrumb(breadcrumb);
            return;
        }
        if (!isStartedInternal()) {
            util.Logger.warn("leaveBreadcrumb: YCrashManager not started");
            return;
        }
        // Empty or null breadcrumbs are dropped only in local mode.
        if (util.StringUtil.isEmpty(breadcrumb)) {
            util.Logger.info("leaveBreadcrumb: ignoring empty breadcrumb");
            return;
        }
        try {
            if (detailed) {
                breadcrumbs.addDetailed(breadcrumb);
            } else {
                breadcrumbs.add(breadcrumb);
            }
        } catch (RuntimeException e) {
            util.Logger.exception(e, "in YCrashManager.leaveBreadcrumbImpl");
        }
    }

    /**
     * Each component is created only if still null, so a retry after a failed start does not
     * rebuild them. Breadcrumbs and CrashReporter must exist before the ReportProcessor that takes
     * both.
     */
    private synchronized void startCrashReporting() {
        if (breadcrumbs == null) {
            breadcrumbs = new Breadcrumbs();
        }
        if (crashReporter == null) {
            crashReporter = new CrashReporter(application, config, startTimeMillis, SeverityParser.getAppMetadata(application));
        }
        if (reportManager == null) {
            reportManager = new ReportManager(application, config,
                new ReportProcessor(application, config, breadcrumbs, crashReporter));
        }
        YI13NApi.register(reportManager);
        util.Logger.info("Crash reporting enabled");
        // The && short-circuits, so native init is never attempted when enableNative is false. A
        // false result from native init only skips the log line; Java reporting stays enabled.
        if (config.enableNative && YNativeCrashManager.init(application, config, breadcrumbs.getNativeBuffer(),
            crashReporter.getNativeMetadata())) {
            util.Logger.info("Native crash reporting enabled");
        }
        // start runs last, after registration and native setup, so everything the report manager
        // uses is already in place.
        reportManager.start();
    }

    /**
     * In wrapper mode the minimumReportingSeverity filter is not applied. The severity travels as
     * the "ycm_severity" property instead, on both Embrace paths.
     */
    private synchronized void logExceptionInternal(Throwable throwable, YCrashSeverity severity) {
        if (isEmbraceWrapperMode()) {
            Map<String, Object> properties = new HashMap<>(1);
            properties.put("ycm_severity", severity.levelName());
            if (EmbraceBridge.getInstance().isSeverityLoggingSupported()) {
                EmbraceBridge.getInstance().logException(throwable, severity, properties);
            } else {
                util.Logger.info("Logging handled exception to Embrace via logError");
                EmbraceBridge.getInstance().logError(throwable, properties, false);
            }
            return;
        }
        if (!isStartedInternal()) {
            util.Logger.warn("logException(%s): YCrashManager not started", severity);
            return;
        }
        // Severities whose level is below the configured minimum are dropped.
        // handleSilentException and logHandledException log at INFO, so they pass only if INFO
        // meets that minimum.
        if (severity.level() < config.minimumReportingSeverity.level()) {
            util.Logger.info("logException(%s): ignoring due to minimumReportingSeverity=%s", severity,
                config.minimumReportingSeverity);
            return;
        }
        try {
            reportManager.logException(throwable, severity);
        } catch (RuntimeException e) {
            util.Logger.exception(e, "in YCrashManager.logExceptionImpl");
        }
    }

    /**
     * Log an exception to the crash reporting console with the given severity
     *
     * @param throwable the exception to log
     * @param severity the severity to log it at
     */
    public static void logException(Throwable throwable, YCrashSeverity severity) {
        getInstance().logExceptionInternal(throwable, severity);
    }

    /**
     * Log a fatal exception to the crash reporting console
     *
     * @param throwable the exception to log
     */
    public static void logFatalException(Throwable throwable) {
        getInstance().logExceptionInternal(throwable, YCrashSeverity.FATAL);
    }

    /**
     * Log a handled exception to the crash reporting console
     *
     * @param throwable the exception to log
     */
    public static void logHandledException(Throwable throwable) {
        getInstance().logExceptionInternal(throwable, YCrashSeverity.INFO);
    }

    /**
     * Get the names of reports that have not been approved by the user.
     *
     * @see #approveReportWithName(String)
     * @return unapproved report names
     */
    public static String[] unapprovedReportNames() {
        return getInstance().unapprovedReportNamesInternal();
    }

    /**
     * Not synchronized; only the started check takes the lock. An empty array, never null, is
     * returned on every failure path so callers can iterate directly.
     */
    private String[] unapprovedReportNamesInternal() {
        if (isEmbraceWrapperMode()) {
            return new String[0];
        }
        if (!isStartedInternal()) {
            util.Logger.warn("unapprovedReportNames: YCrashManager not started");
            return new String[0];
        }
        try {
            return reportManager.unapprovedReportNames();
        } catch (RuntimeException e) {
            util.Logger.exception(e, "in YCrashManager.unapprovedReportNamesImpl");
            return new String[0];
        }
    }

    /**
     * Get the pretty printed report associated with a particular crash, or null,
     * <p />
     * if there is no such crash.
     *
     * @see #unapprovedReportNames()
     * @param reportName name of the crash.
     * @return The pretty printed crash report, or null, if there is no such crash.
     */
    public static String prettyPrintedReportWithName(String reportName) {
        // A null name is rejected before the instance is touched, so the internal methods never
        // receive null.
        if (reportName == null) {
            return null;
        }
        return getInstance().prettyPrintedReportWithNameInternal(reportName);
    }

    private String prettyPrintedReportWithNameInternal(String reportName) {
        if (isEmbraceWrapperMode()) {
            return null;
        }
        if (!isStartedInternal()) {
            util.Logger.warn("prettyPrintedReportWithName: YCrashManager not started");
            return null;
        }
        try {
            return reportManager.prettyPrintedReport(reportName);
        } catch (RuntimeException e) {
            util.Logger.exception(e, "in YCrashManager.prettyPrintedReportWithNameImpl");
            return null;
        }
    }

    /**
     * Get the severity associated with the report which has the provided name. Null if no such report exists.
     *
     * @see #unapprovedReportNames()
     * @param reportName name of the report.
     * @return The {@link com.yahoo.mobile.client.share.crashmanager.YCrashSeverity} corresponding to the report
     *         associated with the given name, or null, if there is no such report.
     */
    public static YCrashSeverity severityForReportWithName(String reportName) {
        // Same null guard as prettyPrintedReportWithName.
        if (reportName == null) {
            return null;
        }
        return getInstance().severityForReportWithNameInternal(reportName);
    }

    private YCrashSeverity severityForReportWithNameInternal(String reportName) {
        if (isEmbraceWrapperMode()) {
            return null;
        }
        if (!isStartedInternal()) {
            util.Logger.warn("prettyPrintedReportWithName: YCrashManager not started");
            return null;
        }
        try {
            // The severity is looked up through SeverityParser by name, not through reportManager.
            return SeverityParser.severityForReport(reportName);
        } catch (RuntimeException e) {
            util.Logger.exception(e, "in YCrashManager.severityForReportWithNameImpl");
            return null;
        }
    }

    /**
     * Approve the report identified by the provided name, allowing it to be uploaded.
     *
     * @see #unapprovedReportNames()
     * @param reportName name of the report.
     * @return true on success
     */
    public static boolean approveReportWithName(String reportName) {
        // A null name returns false without reaching the instance.
        if (reportName == null) {
            return false;
        }
        return getInstance().approveReportWithNameInternal(reportName);
    }

    private boolean approveReportWithNameInternal(String reportName) {
        if (isEmbraceWrapperMode()) {
            return false;
        }
        if (!isStartedInternal()) {
            util.Logger.warn("approveReportWithName: YCrashManager not started");
            return false;
        }
        try {
            return reportManager.approveReport(reportName);
        } catch (RuntimeException e) {
            util.Logger.exception(e, "in YCrashManager.approveReportWithNameImpl");
            return false;
        }
    }

    /**
     * Delete the report identified by the provided name.
     *
     * @see #unapprovedReportNames()
     * @param reportName name of the report.
     * @return true on success
     */
    public static boolean deleteReportWithName(String reportName) {
        // A null name returns false without reaching the instance.
        if (reportName == null) {
            return false;
        }
        return getInstance().deleteReportWithNameInternal(reportName);
    }

    private boolean deleteReportWithNameInternal(String reportName) {
        if (isEmbraceWrapperMode()) {
            return false;
        }
        if (!isStartedInternal()) {
            util.Logger.warn("deleteReportWithName: YCrashManager not started");
            return false;
        }
        try {
            return reportManager.deleteReport(reportName);
        } catch (RuntimeException e) {
            util.Logger.exception(e, "in YCrashManager.deleteReportWithNameImpl");
            return false;
        }
    }

    /**
     * Returns false in wrapper mode, since no local installation id is managed there.
     */
    private synchronized boolean deleteInstallationIdInternal() {
        if (isEmbraceWrapperMode()) {
            return false;
        }
        if (!isStartedInternal()) {
            util.Logger.warn("deleteInstallationId: YCrashManager not started");
            return false;
        }
        try {
            return install.InstallationIdStore.delete(application);
        } catch (RuntimeException e) {
            util.Logger.exception(e, "in YCrashManager.deleteInstallationIdImpl");
            return false;
        }
    }

    /**
     * Delete the installed application identification number
     *
     * @return true on success
     */
    public static boolean deleteInstallationId() {
        return getInstance().deleteInstallationIdInternal();
    }
}
