/*
 * Holds crash-reporting settings in a mutable builder whose setters return the same instance for
 * chaining, and turns them into a FrozenConfig snapshot through freeze. FrozenConfig copies each
 * setting through the builder's getters and adds an app id and report directory. It then builds
 * the crash and exception endpoint URLs from the base URLs, compares itself with another builder,
 * and renders itself as indented JSON. SettingsNamespace names the groups of system settings a
 * report may include and offers ready-made sets used as defaults. Later changes to the builder do
 * not reach an existing snapshot, because the array and set values are copied when it is taken.
 */
package com.yahoo.mobile.client.share.crashmanager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YCrashManagerConfig {

    /**
     * Ends in a slash, like every non-null value the URL setters store, so relative API paths are
     * appended to it rather than replacing its last path segment.
     */
    public static final String CRASHES_API_BASE_URL = "https://crashes.reporting.example/";

    public static final String EXCEPTIONS_API_BASE_URL = "https://exceptions.reporting.example/";

    public static YCrashManagerConfig defaultConfig() {
        return new YCrashManagerConfig();
    }

    private boolean nativeReportingEnabled = true;

    private boolean nativeUnwindingEnabled = true;

    private boolean requireReportApproval = false;

    /**
     * Build-config field names in the order they were first added, with no duplicates; the number
     * is only an initial capacity and the list starts empty.
     */
    private List<String> buildConfigDetailList = new ArrayList<String>(5);

    private boolean includeCarrierName = true;

    private boolean includeDisplayDetails = true;

    private boolean includeEnvironmentDetails = true;

    private boolean includeLocaleName = true;

    private boolean includeLogCat = true;

    private boolean includeSystemFeatureDetails = true;

    /**
     * Starts as the shared defaultSettings set (SYSTEM and GLOBAL). This class only ever replaces
     * the field and never edits the set in place, and readers get a clone, so the shared constant
     * is not altered through it.
     */
    private EnumSet<SettingsNamespace> includeSystemSettings = SettingsNamespace.defaultSettings;

    private boolean includeWebViewPackageInfo = false;

    /**
     * DEBUG has level 10, the lowest of all severities, so by default no severity lies below the
     * minimum.
     */
    private YCrashSeverity minimumReportingSeverity = YCrashSeverity.DEBUG;

    private String crashesBaseURL = CRASHES_API_BASE_URL;

    private String exceptionsBaseURL = EXCEPTIONS_API_BASE_URL;

    public YCrashManagerConfig() {}

    /**
     * Uses a linear indexOf check, so adding the same name twice leaves a single entry and keeps
     * the position of its first addition.
     */
    public YCrashManagerConfig addIncludeBuildConfigDetails(String fieldName) {
        if (buildConfigDetailList.indexOf(fieldName) == -1) {
            buildConfigDetailList.add(fieldName);
        }
        return this;
    }

    @Deprecated
    public String baseUrl() {
        return crashesBaseURL();
    }

    @Deprecated
    public String crashEventName() {
        return null;
    }

    public String crashesBaseURL() {
        return crashesBaseURL;
    }

    public String exceptionsBaseURL() {
        return exceptionsBaseURL;
    }

    public FrozenConfig freeze(final String appId, final File reportDir) {
        return new FrozenConfig(this, appId, reportDir);
    }

    /**
     * Builds a new array on each call, so neither callers nor FrozenConfig can change the list
     * through the result.
     */
    public String[] includeBuildConfigDetails() {
        return buildConfigDetailList.toArray(new String[buildConfigDetailList.size()]);
    }

    public boolean includeCarrierName() {
        return includeCarrierName;
    }

    public boolean includeDisplayDetails() {
        return includeDisplayDetails;
    }

    public boolean includeEnvironmentDetails() {
        return includeEnvironmentDetails;
    }

    public boolean includeLocaleName() {
        return includeLocaleName;
    }

    public boolean includeLogCat() {
        return includeLogCat;
    }

    @Deprecated
    public boolean includeProcessStatusDetails() {
        return true;
    }

    public boolean includeSystemFeatureDetails() {
        return includeSystemFeatureDetails;
    }

    /**
     * True while at least one namespace is selected, so passing an empty set to
     * setIncludeSystemSettings turns this off just as setIncludeSystemSettingDetails(false) does.
     */
    public boolean includeSystemSettingDetails() {
        return !includeSystemSettings.isEmpty();
    }

    /**
     * Returns a copy, so editing the result leaves this config unchanged.
     */
    public EnumSet<SettingsNamespace> includeSystemSettings() {
        return includeSystemSettings.clone();
    }

    public boolean includeWebViewPackageInfo() {
        return includeWebViewPackageInfo;
    }

    public YCrashSeverity minimumReportingSeverity() {
        return minimumReportingSeverity;
    }

    @Deprecated
    public String nativeCrashEventName() {
        return null;
    }

    public boolean nativeReportingEnabled() {
        return nativeReportingEnabled;
    }

    public boolean nativeUnwindingEnabled() {
        return nativeUnwindingEnabled;
    }

    public boolean registerPrivacyClient() {
        return false;
    }

    public boolean requireReportApproval() {
        return requireReportApproval;
    }

    @Deprecated
    public YCrashManagerConfig setBaseUrl(String baseUrl) {
        return setCrashesBaseURL(baseUrl);
    }

    @Deprecated
    public YCrashManagerConfig setCrashEventName(String crashEventName) {
        return this;
    }

    /**
     * Null restores CRASHES_API_BASE_URL, and otherwise a missing trailing slash is appended, so
     * an empty string becomes "/". The slash matters because makeURL resolves "api/v1/crash/ID"
     * relative to this base: a base path of /a resolves to /api/v1/crash/ID and drops a, while /a/
     * gives /a/api/v1/crash/ID.
     */
    public YCrashManagerConfig setCrashesBaseURL(String crashesBaseURL) {
        if (crashesBaseURL == null) {
            this.crashesBaseURL = CRASHES_API_BASE_URL;
        } else {
            this.crashesBaseURL = crashesBaseURL.endsWith("/") ? crashesBaseURL :
                    crashesBaseURL + "/";
        }
        return this;
    }

    /**
     * Applies the same normalization as setCrashesBaseURL: null restores EXCEPTIONS_API_BASE_URL,
     * and a missing trailing slash is added before makeURL resolves "api/v1/hx/ID" against the
     * base.
     */
    public YCrashManagerConfig setExceptionsBaseURL(String exceptionsBaseURL) {
        if (exceptionsBaseURL == null) {
            this.exceptionsBaseURL = EXCEPTIONS_API_BASE_URL;
        } else {
            this.exceptionsBaseURL = exceptionsBaseURL.endsWith("/") ? exceptionsBaseURL :
                    exceptionsBaseURL + "/";
        }
        return this;
    }

    public YCrashManagerConfig setIncludeCarrierName(boolean include) {
        includeCarrierName = include;
        return this;
    }

    public YCrashManagerConfig setIncludeDisplayDetails(boolean include) {
        includeDisplayDetails = include;
        return this;
    }

    public YCrashManagerConfig setIncludeEnvironmentDetails(boolean include) {
        includeEnvironmentDetails = include;
        return this;
    }

    public YCrashManagerConfig setIncludeLocaleName(boolean include) {
        includeLocaleName = include;
        return this;
    }

    public YCrashManagerConfig setIncludeLogCat(boolean include) {
        includeLogCat = include;
        return this;
    }

    @Deprecated
    public YCrashManagerConfig setIncludeProcessStatusDetails(boolean include) {
        return this;
    }

    public YCrashManagerConfig setIncludeSystemFeatureDetails(boolean include) {
        includeSystemFeatureDetails = include;
        return this;
    }

    /**
     * True selects defaultSettings (SYSTEM and GLOBAL, without SECURE), not allSettings, and false
     * selects the empty set.
     */
    public YCrashManagerConfig setIncludeSystemSettingDetails(boolean include) {
        includeSystemSettings =
                include ? SettingsNamespace.defaultSettings : SettingsNamespace.noSettings;
        return this;
    }

    /**
     * Stores a clone, so later edits to the caller's set have no effect; a null set throws
     * NullPointerException at clone.
     */
    public YCrashManagerConfig setIncludeSystemSettings(final EnumSet<SettingsNamespace> include) {
        includeSystemSettings = include.clone();
        return this;
    }

    public YCrashManagerConfig setIncludeWebViewPackageInfo(boolean include) {
        includeWebViewPackageInfo = include;
        return this;
    }

    public YCrashManagerConfig setMinimumReportingSeverity(final YCrashSeverity minimumSeverity) {
        minimumReportingSeverity = minimumSeverity;
        return this;
    }

    @Deprecated
    public YCrashManagerConfig setNativeCrashEventName(String nativeCrashEventName) {
        return this;
    }

    public YCrashManagerConfig setNativeReportingEnabled(final boolean enabled) {
        nativeReportingEnabled = enabled;
        return this;
    }

    public YCrashManagerConfig setNativeUnwindingEnabled(final boolean enabled) {
        nativeUnwindingEnabled = enabled;
        return this;
    }

    public YCrashManagerConfig setRegisterPrivacyClient(final boolean enabled) {
        return this;
    }

    public YCrashManagerConfig setRequireReportApproval(final boolean isRequired) {
        requireReportApproval = isRequired;
        return this;
    }

    @Deprecated
    public YCrashManagerConfig setSilentCrashEventName(String silentCrashEventName) {
        return this;
    }

    @Deprecated
    public String silentCrashEventName() {
        return null;
    }

    /**
     * Freezes with no app id or report directory, and the JSON form leaves out those two fields in
     * any case.
     */
    @Override
    public String toString() {
        return freeze(null, null).toString();
    }

    /**
     * Snapshot returned by freeze; every field is final and is set once in the constructor.
     */
    static final class FrozenConfig {

        public final String appId;

        public final boolean enableNative;

        public final boolean enableNativeUnwind;

        public final boolean registerPrivacyClient = false;

        public final boolean requireReportApproval;

        public final File reportDir;

        public final String[] includeBuildConfigDetails;

        public final boolean includeCarrierName;

        public final boolean includeDisplayDetails;

        public final boolean includeEnvironmentDetails;

        public final boolean includeLocaleName;

        public final boolean includeLogCat;

        public final boolean includeSystemFeatureDetails;

        public final EnumSet<SettingsNamespace> includeSystemSettings;

        public final boolean includeWebViewPackageInfo;

        public final YCrashSeverity minimumReportingSeverity;

        public final String crashesBaseURL;

        public final String exceptionsBaseURL;

        /**
         * Reads each value through the builder's getters, which already hand back fresh copies of
         * the array and the set. The id and dir are stored as given and may be null, as they are
         * when toString and isSameConfig freeze.
         */
        FrozenConfig(final YCrashManagerConfig config, final String id, final File dir) {
            enableNative = config.nativeReportingEnabled();
            enableNativeUnwind = config.nativeUnwindingEnabled();
            requireReportApproval = config.requireReportApproval();
            includeBuildConfigDetails = config.includeBuildConfigDetails();
            includeCarrierName = config.includeCarrierName();
            includeDisplayDetails = config.includeDisplayDetails();
            includeEnvironmentDetails = config.includeEnvironmentDetails();
            includeLocaleName = config.includeLocaleName();
            includeLogCat = config.includeLogCat();
            includeSystemFeatureDetails = config.includeSystemFeatureDetails();
            includeSystemSettings = config.includeSystemSettings();
            includeWebViewPackageInfo = config.includeWebViewPackageInfo();
            minimumReportingSeverity = config.minimumReportingSeverity();
            crashesBaseURL = config.crashesBaseURL();
            exceptionsBaseURL = config.exceptionsBaseURL();
            appId = id;
            reportDir = dir;
        }

        /**
         * Resolves path against baseURL using java.net.URL relative-resolution rules. If either
         * part is malformed, the exception is caught and null is returned, so crashesURL and
         * exceptionsURL can return null.
         */
        private static URL makeURL(final String baseURL, final String path) {
            URL url = null;
            try {
                url = new URL(new URL(baseURL), path);
            } catch (MalformedURLException mfuex) {
                LogUtil.Logger2.e(mfuex, "in makeURL(%s, %s)", baseURL, path);
            }
            return url;
        }

        /**
         * The relative path has no leading slash, so it keeps the base URL's own path: a base path
         * of /r/ yields /r/api/v1/crash/ followed by appId.
         */
        public URL crashesURL() {
            return makeURL(crashesBaseURL, "api/v1/crash/" + appId);
        }

        public URL exceptionsURL() {
            return makeURL(exceptionsBaseURL, "api/v1/hx/" + appId);
        }

        /**
         * Freezes the other builder and compares every setting, but not this snapshot's appId or
         * reportDir. Build-config names are compared in order with Arrays.equals, so the same
         * names added in a different order count as different. The URL strings can be compared
         * with equals directly because the setters never store null.
         */
        public boolean isSameConfig(final YCrashManagerConfig other) {
            FrozenConfig that = other.freeze(null, null);
            return enableNative == that.enableNative && enableNativeUnwind == that.enableNativeUnwind && requireReportApproval ==
                    that.requireReportApproval && Arrays.equals(includeBuildConfigDetails,
                    that.includeBuildConfigDetails) && includeCarrierName == that.includeCarrierName && includeDisplayDetails ==
                    that.includeDisplayDetails && includeEnvironmentDetails == that.includeEnvironmentDetails && includeLocaleName ==
                    that.includeLocaleName && includeLogCat == that.includeLogCat && includeSystemFeatureDetails ==
                    that.includeSystemFeatureDetails && includeWebViewPackageInfo == that.includeWebViewPackageInfo &&
                    includeSystemSettings.equals(that.includeSystemSettings) && minimumReportingSeverity == that.minimumReportingSeverity &&
                    crashesBaseURL.equals(that.crashesBaseURL) && exceptionsBaseURL.equals(that.exceptionsBaseURL);
        }

        /**
         * JSON keys follow the builder's getter names rather than these field names; for example,
         * enableNative is written as nativeReportingEnabled. The output is indented by two spaces,
         * and null is returned if building the JSON throws.
         */
        @Override
        public String toString() {
            JSONObject json = new JSONObject();
            try {
                json.put("nativeReportingEnabled", enableNative);
                json.put("nativeUnwindingEnabled", enableNativeUnwind);
                json.put("requireReportApproval", requireReportApproval);
                json.put("includeBuildConfigDetails", new JSONArray(
                        Arrays.asList(includeBuildConfigDetails)));
                json.put("includeCarrierName", includeCarrierName);
                json.put("includeDisplayDetails", includeDisplayDetails);
                json.put("includeEnvironmentDetails", includeEnvironmentDetails);
                json.put("includeLocaleName", includeLocaleName);
                json.put("includeLogCat", includeLogCat);
                json.put("includeSystemFeatureDetails", includeSystemFeatureDetails);
                json.put("includeSystemSettings", new JSONArray(
                        SettingsNamespace.toStringArray(includeSystemSettings)));
                json.put("includeWebViewPackageInfo", includeWebViewPackageInfo);
                json.put("minimumReportingSeverity", minimumReportingSeverity.levelName());
                json.put("crashesBaseURL", crashesBaseURL);
                json.put("exceptionsBaseURL", exceptionsBaseURL);
                return json.toString(2);
            } catch (JSONException jsexc) {
                return null;
            }
        }

    }

    /**
     * Groups of system settings a report may include; the three public set constants below are
     * shared by every config.
     */
    public static enum SettingsNamespace {

        SYSTEM,

        SECURE,

        GLOBAL;

        public static final EnumSet<SettingsNamespace> allSettings =
                EnumSet.allOf(SettingsNamespace.class);

        /**
         * Every namespace except SECURE, namely SYSTEM and GLOBAL.
         */
        public static final EnumSet<SettingsNamespace> defaultSettings = EnumSet.complementOf(
                EnumSet.of(SettingsNamespace.SECURE));

        public static final EnumSet<SettingsNamespace> noSettings =
                EnumSet.noneOf(SettingsNamespace.class);

        /**
         * EnumSet iterates in declaration order, so the names come out in that order; for
         * defaultSettings this gives SYSTEM then GLOBAL.
         */
        private static String[] toStringArray(final EnumSet<SettingsNamespace> settings) {
            List<String> list = new ArrayList<String>(settings.size());
            for (SettingsNamespace namespace : settings) {
                list.add(namespace.toString());
            }
            return list.toArray(new String[list.size()]);
        }

    }

}
