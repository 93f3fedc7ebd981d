/*
 * Builds the download URLs, API paths and local file names the app uses, choosing them by build
 * region and language. init reads the package name once to fix the region, and on each call
 * rereads the language from AppSettings and the API key from resources. All three are kept in
 * static fields that every getter shares. Region-dependent getters go through pickByRegion, which
 * takes the Taichung, Taipei and island-wide values in that order, and language-dependent ones add
 * a zh or en suffix. Before init, language reads as English, getApiKey returns 0 and the three
 * region checks are all false.
 */
package com.weltevio.bustracker.data;

import android.content.Context;

import com.weltevio.bustracker.AppResources;
import com.weltevio.bustracker.util.CommonUtils;

import java.util.Locale;

public class AppConfig {

    /**
     * Only Chinese changes any output; every getter that tests the language treats any other
     * value, including null before init, as English.
     */
    private enum Language {
        Chinese,
        English
    }

    /**
     * Taiwan covers package names that name neither city, and pickByRegion maps it to the last of
     * its three values.
     */
    private enum Region {
        Taichung,
        Taipei,
        Taiwan
    }

    /**
     * Both stay null until init; region is never reset once set, while language is overwritten on
     * each init.
     */
    private static Language language = null;
    private static Region region = null;

    /**
     * Read from an integer resource in init, so it stays 0 until then.
     */
    private static int apiKey;

    /**
     * Call before any URL or file-name getter; pickByRegion throws NullPointerException while
     * region is null.
     */
    public static void init(Context context) {
        // determine region from the package name
        if (region == null) {
            // Lower-casing makes the match case-insensitive, so a package name containing
            // "BusTaipei" still counts as Taipei.
            String packageName = context.getApplicationInfo().packageName.toLowerCase();
            // "taichung" is tested before "taipei", so a package name containing both counts as
            // Taichung. Anything else falls back to Taiwan.
            if (packageName.contains("taichung"))
                region = Region.Taichung;
            else if (packageName.contains("taipei"))
                region = Region.Taipei;
            else
                region = Region.Taiwan;
        }
        // Unlike region, the language is recomputed every time init runs, so a later call after
        // isChineseLocale changes its answer switches the suffixes of URLs built afterwards.
        AppSettings appSettings = new AppSettings(context);
        if (appSettings.isChineseLocale())
            language = Language.Chinese;
        else
            language = Language.English;
        apiKey = context.getResources().getInteger(AppResources.IntResources.bustracker_api_key);
    }

    /**
     * The system property bustracker.server, e.g. "http://127.0.0.1:8080", points every host the
     * app fetches from at one stand-in server: "https://files.transit.example/a" becomes
     * "http://127.0.0.1:8080/files.transit.example/a". Unset, a URL stays as it is.
     */
    public static String toServer(String url) {
        // Read on each call rather than cached, so setting the property at run time affects URLs
        // built after that.
        String server = System.getProperty("bustracker.server");
        return (server == null || url == null) ? url : url.replaceFirst("^https?://", server + "/");
    }

    public static int getApiKey() {
        return apiKey;
    }

    public static boolean isTaichung() {
        return (region == Region.Taichung);
    }

    public static boolean isTaipei() {
        return (region == Region.Taipei);
    }

    public static boolean isTaiwan() {
        return (region == Region.Taiwan);
    }

    /**
     * The fare tool's data covers Taichung only.
     */
    public static boolean hasPriceTool() {
        return isTaichung();
    }

    /**
     * The metro tool is offered only in Taipei builds; Taichung and island-wide builds get false.
     */
    public static boolean hasMetroTool() {
        return isTaipei();
    }

    /**
     * The island-wide build picks its metro city from the metro screen's menu.
     */
    public static boolean hasAltMetroTool() {
        return isTaiwan();
    }

    public static boolean isChinese() {
        return (language == Language.Chinese);
    }

    public static String getMd5Url() {
        // Language suffix: a Chinese locale in a Taipei build gives ".../dat_tpe_zh.md5".
        String c = ((isChinese()) ? "_zh" : "_en");
        return pickByRegion("https://files.transit.example/bustracker/data/dat_tcc"+c+".md5",
                "https://files.transit.example/bustracker/data/dat_tpe"+c+".md5",
                "https://files.transit.example/bustracker/data/dat_twn"+c+".md5");
    }

    /**
     * Independent of both region and language.
     */
    public static String getDataListUrl() {
        return "https://files.transit.example/bustracker/data/dataurl.txt";
    }

    /**
     * baseUrl is concatenated directly, so it must end with a separator: "b/" gives
     * "b/dat_tpe_zh.txt" in a Chinese Taipei build.
     */
    public static String getDataFileUrl(String baseUrl) {
        String c = ((isChinese()) ? "_zh" : "_en");
        return pickByRegion(baseUrl+"dat_tcc"+c+".txt",
                baseUrl+"dat_tpe"+c+".txt",
                baseUrl+"dat_twn"+c+".txt");
    }

    /**
     * Same naming as getDataFileUrl with a .gz ending, so "b/" gives "b/dat_tcc_zh.gz" in a
     * Chinese Taichung build.
     */
    public static String getDataArchiveUrl(String baseUrl) {
        String c = ((isChinese()) ? "_zh" : "_en");
        return pickByRegion(baseUrl+"dat_tcc"+c+".gz",
                baseUrl+"dat_tpe"+c+".gz",
                baseUrl+"dat_twn"+c+".gz");
    }

    /**
     * Language-independent; only the region picks the file.
     */
    public static String getBikeUrl() {
        return pickByRegion("https://busserver.transit.example/busserver/bike_tcc.xml",
                "https://busserver.transit.example/busserver/bike_tpe.xml",
                "https://busserver.transit.example/busserver/bike_twn.xml");
    }

    /**
     * city is inserted as given, so "x" yields ".../metros/x_metros_v1.zip"; no region or language
     * is applied here.
     */
    public static String getMetrosZipUrl(String city) {
        return String.format("https://files.transit.example/bustracker/metros/%s_metros_v1.zip", city);
    }

    /**
     * The language comes from isZh rather than the configured language, so callers can ask for
     * either one.
     */
    public static String getMetroHtmlUrl(String city, String code, boolean isZh) {
        return String.format("https://files.transit.example/bustracker/metros/%s_%s_%s.html", city, code, (isZh ? "zh" : "en"));
    }

    public static String getTaiwanTripUrl(boolean isZh) {
        return String.format("https://files.transit.example/bustracker/data/taiwantrip_%s.xml", (isZh ? "zh" : "en"));
    }

    /**
     * A bare file name with no directory, e.g. isZh true gives "train_data_zh.xml", the same last
     * segment as getTrainDataUrl.
     */
    public static String getTrainDataFileName(boolean isZh) {
        return String.format("train_data_%s.xml", (isZh ? "zh" : "en"));
    }

    public static String getTrainDataUrl(boolean isZh) {
        return String.format("https://files.transit.example/bustracker/trains/train_data_%s.xml", (isZh ? "zh" : "en"));
    }

    /**
     * Uses the same type, id and language order as getTrainUrl, so the cached name matches the
     * remote one.
     */
    public static String getTrainFileName(boolean isZh, String type, String trainId) {
        return String.format("%s_%s_%s.xml", type, trainId, (isZh ? "zh" : "en"));
    }

    public static String getTrainUrl(boolean isZh, String type, String trainId) {
        return String.format("https://files.transit.example/bustracker/trains/%s/%s_%s.xml", type, trainId, (isZh ? "zh" : "en"));
    }

    public static String getTrainInfoUrl(boolean isZh, String providerId) {
        return String.format("https://files.transit.example/bustracker/trains/info/%s_%s.xml", providerId, (isZh ? "zh" : "en"));
    }

    /**
     * %f writes six fraction digits, so latitude 25.5 becomes "25.500000".
     */
    public static String getNearbyUrl(long time, double latitude, double longitude) {
        String l = (isChinese() ? "zh" : "en");
        // Locale.US keeps '.' as the decimal separator; under a comma locale %f would write the
        // comma into the path instead.
        return String.format(Locale.US, "https://busapi.transit.example/api/v4/nearby/%d/%s/%f/%f", time, l, latitude, longitude);
    }

    public static String getPassbyUrl(long time, String routeId, double latitude, double longitude) {
        String l = (isChinese() ? "zh" : "en");
        // routeId is URL-encoded so it can sit in a single path segment.
        return String.format(Locale.US, "https://busapi.transit.example/api/v4/passby/%d/%s/%s/%f/%f", time, l, CommonUtils.urlEncode(routeId), latitude, longitude);
    }

    /**
     * Takes longitude before latitude for both points and keeps that order in the path, unlike
     * getNearbyUrl and getPassbyUrl, which put latitude first.
     */
    public static String getDirectionsUrl(long time, double baseLongitude, double baseLatitude, double bearingLongitude, double bearingLatitude) {
        String l = (isChinese() ? "zh" : "en");
        return String.format(Locale.US, "https://busapi.transit.example/api/v4/directions/%d/%s/%f/%f/%f/%f", time, l, baseLongitude, baseLatitude, bearingLongitude, bearingLatitude);
    }

    public static String getRouteUrl(int routeId) {
        String c = (isChinese() ? "_zh" : "_en");
        // The suffix is concatenated into the format pattern before formatting, so route 42 in a
        // Chinese build gives ".../routes/42_zh.dat".
        return String.format("http://files.transit.example/bustracker/routes/%d"+c+".dat", routeId);
    }

    /**
     * Unlike getRouteUrl, this and the next two route-id URLs carry no language part.
     */
    public static String getRouteInfoUrl(int routeId) {
        return String.format(Locale.getDefault(), "https://files.transit.example/bustracker/info/%d.html", routeId);
    }

    public static String getLineUrl(int routeId) {
        return String.format(Locale.getDefault(), "http://files.transit.example/bustracker/line/%d.line", routeId);
    }

    public static String getRouteApiUrl(int routeId) {
        return String.format(Locale.getDefault(), "http://busserver.transit.example/api/route/%d", routeId);
    }

    /**
     * carId goes into the path as given, without the encoding applied to routeId in getPassbyUrl.
     */
    public static String getBusApiUrl(String carId) {
        return String.format(Locale.getDefault(), "http://busserver.transit.example/api/bus/%s", carId);
    }

    /**
     * This and the tracker, place history and notifications names are the same in every region,
     * whereas getBackupFileName varies by region.
     */
    public static String getFavoritesFileName() {
        return "favorites.xml";
    }

    public static String getBackupFileName() {
        return pickByRegion("bus_taichung.xml",
                "bus_taipei.xml",
                "bus_taiwan.xml");
    }

    /**
     * Must match the authority declared for the FileProvider in the build for that region.
     */
    public static String getFileProviderAuthority() {
        return pickByRegion("com.weltevio.bustaichung.fileprovider",
                "com.weltevio.bustaipei.fileprovider",
                "com.weltevio.bustaiwan.fileprovider");
    }

    public static String getTrackerFileName() {
        return "tracker.xml";
    }

    public static String getPlaceHistoryFileName() {
        return "placehistories.xml";
    }

    public static String getNotificationsFileName() {
        return "notifications.xml";
    }

    /**
     * Each region has its own app id and unit id, picked through pickByRegion like the region
     * URLs.
     */
    public static String getAdAppId() {
        return pickByRegion("<ADMOB_APP_ID_TAICHUNG>",
                "<ADMOB_APP_ID_TAIPEI>",
                "<ADMOB_APP_ID_TAIWAN>");
    }

    public static String getAdUnitId() {
        return pickByRegion("<ADMOB_AD_UNIT_ID_TAICHUNG>",
                "<ADMOB_AD_UNIT_ID_TAIPEI>",
                "<ADMOB_AD_UNIT_ID_TAIWAN>");
    }

    /**
     * Any region other than Taichung or Taipei gets taiwanVal.
     */
    private static String pickByRegion(String taichungVal,
                                       String taipeiVal,
                                       String taiwanVal) {
        // value starts as taiwanVal, so the default branch needs no assignment of its own.
        String value = taiwanVal;
        switch (region) {
            case Taichung:
                value = taichungVal;
                break;
            case Taipei:
                value = taipeiVal;
                break;
            default:
                break;
        }
        return value;
    }
}
