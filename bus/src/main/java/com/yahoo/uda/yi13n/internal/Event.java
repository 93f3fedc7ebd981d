package com.yahoo.uda.yi13n.internal;

import tracking.ClickInfo;
import tracking.LogParams;
import tracking.TelemetryData;
import tracking.ViewParams;

import com.yahoo.uda.yi13n.impl.Logger;

import java.util.Properties;

import bcookie.CookieData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal representation of a logged event in YI13N.
 */
public class Event {

    /**
     * Types of events
     */
    public enum EventType {
        PAGEVIEW,  // tracking pageviews
        EVENT,  // tracking custom event
        CLICK,  // tracking click
        LINKVIEWS,  // tracking linkviews
        DUMMY,
        EXCEPTION,
        ORIENTATION_CHANGE,
        TELEMETRY;

        /* Helpers */
        public EventType eventTypeForString(String typeStr) {
            // Instance method, so it needs an existing constant to call it on. A null typeStr
            // throws NullPointerException. It is the reverse of toString for every constant except
            // DUMMY.
            if(typeStr.equals("pv")) {
                return PAGEVIEW;
            } else if(typeStr.equals("ev")) {
                return EVENT;
            } else if(typeStr.equals("cl")) {
                return CLICK;
            } else if(typeStr.equals("lv")) {
                return LINKVIEWS;
            } else if(typeStr.equals("exception")) {
                return EXCEPTION;
            } else if(typeStr.equals("orient_change")) {
                return ORIENTATION_CHANGE;
            } else if((typeStr.equals("telemetry"))) {
                return TELEMETRY;
            }

            // Any code not matched above, including "dummy" itself, falls back to DUMMY.
            return DUMMY;
        }

        @Override
        public String toString() {
            // These short codes are what toJSONObject writes under "t". Renaming one breaks
            // round-tripping through eventTypeForString.
            switch(this) {
                case PAGEVIEW:
                    return "pv";
                case EVENT:
                    return "ev";
                case CLICK:
                    return "cl";
                case LINKVIEWS:
                    return "lv";
                case DUMMY:
                    return "dummy";
                case EXCEPTION:
                    return "exception";
                case ORIENTATION_CHANGE:
                    return "orient_change";
                case TELEMETRY:
                    return "telemetry";
                // Not reached while every constant has its own case.
                default:
                    return "";
            }
        }
    }

    private final EventType mEventType;

    /**
     * Not final: updateTimeStamp may overwrite the constructor value from "_ts" (and "_ms" below).
     */
    private int mTimeStamp;

    private int mTimeStamp_ms;

    private final long mSpaceId;

    /* Prepared page params; combined page params when creating the event. So don't mutate this! */
    private final LogParams mPageParams;

    /* LinkViews */
    private final ViewParams mLinkViews;

    /* Click info */
    private final ClickInfo mClickInfo;

    /* A snapshot of location data */
    private final LocationData mLocationData;

    /* A snapshot of reachability data */
    private final ReachabilityData mReachabilityData;

    /* A snapshopt of device data */
    private final DeviceData mDeviceData;

    /* A snapshot of cookie data */
    private final CookieData mCookieData;

    /* A snapshot of app data */
    private final AppData mAppData;

    private final TelemetryData mTelemetry;

    /* A sequence number */
    private final long mSequenceNo;

    public static final String TAG = "Event";

    /* Constructor */
    public Event(EventType type, long spaceId, String pageName, String eventName,
                 LogParams pageParams, ViewParams linkViews, ClickInfo clickInfo,
                 JSONObject eventParams, int timestamp, int timestamp_ms,
                 LocationData locationData, ReachabilityData reachabilityData,
                 DeviceData deviceData, CookieData cookieData, AppData appData,
                 TelemetryData telemetry, Properties props, long sequenceNo) {

        mEventType = type;
        mSpaceId = spaceId;
        // Assigned before updateTimeStamp runs, so these values stay whenever pageParams is null
        // or carries no parsable "_ts"/"_ms".
        mTimeStamp = timestamp;
        mTimeStamp_ms = timestamp_ms;
        mLocationData = locationData;
        mReachabilityData = reachabilityData;
        mDeviceData = deviceData;
        mCookieData = cookieData;
        mAppData = appData;
        mTelemetry = telemetry;
        mSequenceNo = sequenceNo;

        // A fresh object is filled here, so the caller's pageParams is never the stored one.
        LogParams combPageParams = new LogParams();

        /* Set timestamp */
        updateTimeStamp(pageParams);

        /* Add reachability, device and app data */
        Utils.addToPageParams(combPageParams, reachabilityData, deviceData, appData, props, sequenceNo);

        /* Add json obj params */
        Utils.addToPageParams(combPageParams, eventParams);

        /* Add page params */
        Utils.addToPageParams(combPageParams, pageParams);

        /* Add event name if necessary */
        if (!Utils.isEmpty(eventName)) {
            // "_E" is only written when the event name is non-empty.
            combPageParams.addPair("_E", eventName);
        }

        /* Add page name if necessary */
        if (type == EventType.PAGEVIEW && !Utils.isEmpty(pageName)) {
            // "_sn" is only written for page views, never for other event types.
            combPageParams.addPair("_sn", pageName);
        }

        /* Finish the combined page params */
        combPageParams.finish();

        /* Set mPageParams */
        mPageParams = combPageParams;

        /* Set linkview and click info */
        mLinkViews = linkViews;

        mClickInfo = clickInfo;
    }

    /* Update time stamp if needed */
    private void updateTimeStamp(LogParams pageParams) {
        // With null pageParams, the constructor timestamps are kept as given.
        if(pageParams != null) {
            String timeStampStr = pageParams.get("_ts");
            String timeStampMs = pageParams.get("_ms");
            // Removes the keys from the caller's own object, even when the values later fail to
            // parse. Because this runs before pageParams is merged, "_ts"/"_ms" never reach the
            // combined page params.
            pageParams.remove("_ts");
            pageParams.remove("_ms");

            if(!Utils.isEmpty(timeStampStr)) {
                try {
                    // On a parse failure the error is logged and the previous value is kept.
                    mTimeStamp = Integer.parseInt(timeStampStr);
                } catch (NumberFormatException e) {
                    Logger.e(TAG, "update time stamp exception : " + e);
                }
            }
            if(!Utils.isEmpty(timeStampMs)) {
                try {
                    mTimeStamp_ms = Integer.parseInt(timeStampMs);
                } catch (NumberFormatException e) {
                    Logger.e(TAG, "update time stamp exception : " + e);
                }
            }
        }
    }

    /**
     * Returns a timestamp, in millisecond precision
     *
     * @return timestamp.
     */
    public long getTimeStampMillis() {
        // Widened to long before multiplying, so large second counts don't overflow int. Example:
        // 1700000000 s and 250 ms give 1700000000250.
        return ((long) mTimeStamp) * 1000L + (long) mTimeStamp_ms;
    }

    /* Convert to json */
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();

        // A JSONException stops the remaining puts. The partly filled object is still returned.
        try {
            /* Put type */
            obj.put("t", mEventType.toString());

            /* Put spaceId */
            obj.put("s", mSpaceId);

            /* Put timestamp */
            obj.put("_ts", mTimeStamp);
            /* Put timestamp_ms */
            obj.put("_ms", mTimeStamp_ms);

            /* Put page params */
            obj.put("pp", mPageParams.toJSONObject());

            /* Set linkviews */
            if (mLinkViews != null) {
                // Optional sections are left out entirely when null.
                obj.put("lv", mLinkViews.toJson());
            }

            /* Set click info */
            if (mClickInfo != null) {
                obj.put("ci", mClickInfo.toJSONObject());
            }

            /* Set location data */
            if (mLocationData != null) {
                obj.put("_loc", mLocationData.toJSONObject());
            }

            /* Set telemetry */
            if (mTelemetry != null) {
                obj.put("_telemetry", mTelemetry.toJson());
            }
        } catch(JSONException e) {
            Logger.e(TAG, "Error happened when converting event to json object", e);
        }

        return obj;
    }
}
