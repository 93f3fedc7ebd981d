/*
 * Holds a fixed snapshot of one location reading and its nearby wifi surroundings, and turns it
 * into JSON through toJSONObject, using the string constants below as keys. Event puts that JSON
 * under "_loc" when a location snapshot was given. The three constructors differ only in whether
 * custom annotations are kept: just the additional-fields constructor sets them, and toJSONObject
 * adds them as a nested object.
 */
package com.yahoo.uda.yi13n.internal;

import tracking.LogParams;

import com.yahoo.uda.yi13n.impl.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Internal class used to represent a location coordinate
 */
public class LocationData extends DataCapsuleBase {

    /* Location fields */
    public static final String LATITUDE = "lat";
    public static final String LONGITUDE = "lon";
    public static final String TIMESTAMP = "ts";
    public static final String HORIZONTAL_ACCURACY = "horacc";
    public static final String ALTITUDE = "altitude";
    public static final String SPEED = "speed";
    public static final String SIGNALLVEL = "ss";
    public static final String DIR_ANGLE = "dir_angle";


    /**
     * WIFI is the key under which toJSONObject writes the mSurroundings array.
     */
    public static final String WIFI = "wifi";
    public static final String SSID = "ssid";
    public static final String CONNECTED = "connected";
    public static final String MAC = "mac";

    public static final String CUSTOM_FIELDS = "customAnnotations";

    /* Values */
    public final double mLatitude;
    public final double mLongitude;
    public final float mHorizontalAccuracy;
    public final double mAltitude;
    public final float mSpeed;
    public final float mDirAngle;
    public final long mTimestamp;
    public final JSONArray mSurroundings;
    /**
     * Stays null unless the additional-fields constructor ran; null makes toJSONObject leave out
     * the customAnnotations key.
     */
    public final LogParams mAdditionalFields;

    public static final String TAG = "LocationData";

    public LocationData(double latitude, double longitude, double altitude,
                        float horizontalAccuracy, float speed, float dirAngle, long timestamp,
                        JSONArray surroundings) {
        mLatitude = latitude;
        mLongitude = longitude;
        mAltitude = altitude;
        mHorizontalAccuracy = horizontalAccuracy;
        mSpeed = speed;
        mDirAngle = dirAngle;
        mTimestamp = timestamp;
        // If surroundings is null, org.json's put removes the key, so the output has no "wifi"
        // entry at all.
        mSurroundings = surroundings;
        mAdditionalFields = null;
    }

    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();

        // Any exception is logged and the partly filled object is returned: a NaN latitude, for
        // example, makes org.json's put throw, so no keys are written at all.
        try {
            obj.put(LocationData.LATITUDE, mLatitude);
            obj.put(LocationData.LONGITUDE, mLongitude);
            obj.put(LocationData.TIMESTAMP, mTimestamp);
            obj.put(LocationData.HORIZONTAL_ACCURACY, mHorizontalAccuracy);
            obj.put(LocationData.ALTITUDE, mAltitude);
            obj.put(LocationData.SPEED, mSpeed);
            obj.put(LocationData.DIR_ANGLE, mDirAngle);
            obj.put(LocationData.WIFI, mSurroundings);
            if(mAdditionalFields != null) {
                JSONObject customFields = new JSONObject();
                for(String key : mAdditionalFields.getMap().keySet()) {
                    // Map keys are unique, so accumulate stores each value directly; it would only
                    // build an array if a key repeated.
                    customFields.accumulate(key, mAdditionalFields.getMap().get(key));
                }
                obj.put(LocationData.CUSTOM_FIELDS, customFields);
            }
        } catch(Exception e) {
            Logger.e(TAG, "Error happened when converting location data to JSON : ", e);
        }

        return obj;
    }

    /* Constructor with custom additional fields */
    public LocationData(double latitude, double longitude, double altitude,
                        float horizontalAccuracy, float speed, float dirAngle, long timestamp,
                        JSONArray surroundings, LogParams additionalFields) {
        mLatitude = latitude;
        mLongitude = longitude;
        mAltitude = altitude;
        mHorizontalAccuracy = horizontalAccuracy;
        mSpeed = speed;
        mDirAngle = dirAngle;
        mTimestamp = timestamp;
        mSurroundings = surroundings;
        // Builds a separate LogParams from additionalFields and calls finish before storing it,
        // the same steps Event's constructor follows for its page params.
        LogParams obj = new LogParams();
        Utils.addToPageParams(obj, additionalFields);
        obj.finish();
        mAdditionalFields = obj;
    }

    // default constructor
    public LocationData() {
        mLatitude = 0.0;
        mLongitude = 0.0;
        mAltitude = 0.0;
        mHorizontalAccuracy = 0.0f;
        mSpeed = 0.0f;
        mDirAngle = 0.0f;
        mTimestamp = 0;
        // An empty array rather than null keeps the "wifi" key in the JSON output, which then
        // reads lat 0.0, lon 0.0 and ts 0.
        mSurroundings = new JSONArray();
        mAdditionalFields = null;
    }

}
