/*
 * Turns push metadata into an object holding nine string fields, with an empty string for any key
 * that is absent or unreadable. A Gson JsonObject goes through the builder: each setter copies one
 * key into metaMap via putInMap, and build reads the map back through getData. An org.json
 * JSONObject skips the builder and is read with optString. The Intent and RemoteMessage entry
 * points take the "rmeta" string, parse it with getShadowfaxMetaDataJson, and return null at the
 * first missing or malformed step.
 */
package com.quatador.mobile.shadowfax

import android.content.Intent
import androidx.annotation.VisibleForTesting
import com.google.firebase.messaging.RemoteMessage
import com.yahoo.mobile.client.share.crashmanager.YCrashManager
import com.google.gson.JsonObject
import org.json.JSONObject

class ShadowfaxMetaData {
    @JvmField
    val rid: String
    @JvmField
    val nid: String
    @JvmField
    val pTime: String
    @JvmField
    val mProducer: String
    @JvmField
    val logString: String
    @JvmField
    val mType: String
    @JvmField
    val mTopic: String
    @JvmField
    val mMabLog: String
    @JvmField
    val customFields: String

    /**
     * Returns customFields under another name so tests can read it.
     */
    @get:VisibleForTesting
    internal val customField: String
        get() = customFields

    /**
     * The builder's init seeds every key, so each field holds either the value putInMap stored or
     * the empty fallback.
     */
    private constructor(builder: RivendellMetaDataBuilder) {
        rid = builder.getData(RID)
        nid = builder.getData(NID)
        pTime = builder.getData(PTIME)
        mProducer = builder.getData(MPRODUCER)
        logString = builder.getData(LOGSTRING)
        mType = builder.getData(MTYPE)
        mTopic = builder.getData(MTOPIC)
        mMabLog = builder.getData(MLS)
        customFields = builder.getData(CUSTOMFIELDS)
    }

    /**
     * Each missing key yields FALLBACK. Unlike the builder path, customFields is not required to
     * be a JSON object here.
     */
    private constructor(rmeta: JSONObject) {
        rid = rmeta.optString(RID, FALLBACK)
        nid = rmeta.optString(NID, FALLBACK)
        pTime = rmeta.optString(PTIME, FALLBACK)
        mProducer = rmeta.optString(MPRODUCER, FALLBACK)
        logString = rmeta.optString(LOGSTRING, FALLBACK)
        mType = rmeta.optString(MTYPE, FALLBACK)
        mTopic = rmeta.optString(MTOPIC, FALLBACK)
        mMabLog = rmeta.optString(MLS, FALLBACK)
        customFields = rmeta.optString(CUSTOMFIELDS, FALLBACK)
    }

    class RivendellMetaDataBuilder {
        /**
         * Public and mutable, so a caller can edit or replace the map before build. getData covers
         * keys that are missing after such a change.
         */
        @JvmField
        var metaMap: MutableMap<String, String>

        /**
         * Seeds all nine keys so build gives empty strings for keys whose setter was never called.
         */
        init {
            metaMap = HashMap()
            metaMap[RID] = FALLBACK
            metaMap[NID] = FALLBACK
            metaMap[PTIME] = FALLBACK
            metaMap[MPRODUCER] = FALLBACK
            metaMap[LOGSTRING] = FALLBACK
            metaMap[MTYPE] = FALLBACK
            metaMap[MTOPIC] = FALLBACK
            metaMap[MLS] = FALLBACK
            metaMap[CUSTOMFIELDS] = FALLBACK
        }

        fun build(): ShadowfaxMetaData {

            val rmeta = ShadowfaxMetaData(this)
            return rmeta
        }

        /**
         * A key absent from metaMap yields "", the same value as FALLBACK.
         */
        fun getData(key: String): String {
            val ret = metaMap[key]
            return ret ?: ""

        }

        /**
         * If reading fails, the throwable is reported to the crash manager and metaMap keeps its
         * earlier value for that key. For example, asString throws on a JSON null or a nested
         * object. One bad key therefore leaves the others intact.
         */
        internal fun putInMap(rmeta: JsonObject, key: String) {
            try {
                var ret = FALLBACK

                // customFields keeps its JSON text through toString(); other keys are read as plain strings
                if (CUSTOMFIELDS == key) {
                    val elem = rmeta.get(key)
                    // For example, {"customFields":{"a":1}} stores "{\"a\":1}", while
                    // {"customFields":"x"} stores FALLBACK.
                    ret = if (elem != null && elem.isJsonObject) {
                        elem.toString()
                    } else {
                        FALLBACK
                    }
                } else {
                    if (rmeta.has(key)) {
                        // Primitive values are converted to text: a number 5 is stored as "5".
                        ret = rmeta.get(key).asString
                    }
                }
                metaMap[key] = ret
            } catch (t: Throwable) {
                println("+++ !!! exp in putInMap($key), $t")
                YCrashManager.logHandledException(RuntimeException(t))
            }

        }

        /**
         * Each setter reads only its own key from rmeta and returns this so calls can be chained.
         */
        fun seCustomFields(rmeta: JsonObject): RivendellMetaDataBuilder {
            putInMap(rmeta, CUSTOMFIELDS)
            return this
        }

        fun setLogString(rmeta: JsonObject): RivendellMetaDataBuilder {
            putInMap(rmeta, LOGSTRING)
            return this
        }

        fun setMLS(rmeta: JsonObject): RivendellMetaDataBuilder {
            putInMap(rmeta, MLS)
            return this
        }

        fun setMProducer(rmeta: JsonObject): RivendellMetaDataBuilder {
            putInMap(rmeta, MPRODUCER)
            return this
        }

        fun setMTopic(rmeta: JsonObject): RivendellMetaDataBuilder {
            putInMap(rmeta, MTOPIC)
            return this
        }

        fun setMType(rmeta: JsonObject): RivendellMetaDataBuilder {
            putInMap(rmeta, MTYPE)
            return this
        }

        fun setNid(rmeta: JsonObject): RivendellMetaDataBuilder {
            putInMap(rmeta, NID)
            return this
        }

        fun setPTime(rmeta: JsonObject): RivendellMetaDataBuilder {
            putInMap(rmeta, PTIME)
            return this
        }

        fun setRid(rmeta: JsonObject): RivendellMetaDataBuilder {
            putInMap(rmeta, RID)
            return this
        }
    }

    companion object {
        const val RID = "rid"
        const val NID = "nid"
        const val PTIME = "pTime"
        const val MPRODUCER = "mProducer"
        const val LOGSTRING = "logString"
        const val MTYPE = "mType"
        const val MTOPIC = "mTopic"
        const val MLS = "mLS"
        const val CUSTOMFIELDS = "customFields"
        const val FALLBACK = ""

        /**
         * The setters write distinct keys, so their order does not change the result.
         */
        @JvmStatic
        fun from(rmeta: JsonObject): ShadowfaxMetaData {
            return RivendellMetaDataBuilder()
                    .setRid(rmeta)
                    .setNid(rmeta)
                    .setPTime(rmeta)
                    .setMProducer(rmeta)
                    .setLogString(rmeta)
                    .setMType(rmeta)
                    .setMTopic(rmeta)
                    .setMLS(rmeta)
                    .seCustomFields(rmeta)
                    .build()

        }

        /**
         * Logs the parse error and returns null instead of throwing. The Intent and RemoteMessage
         * overloads rely on that null to return null themselves.
         */
        @JvmStatic
        fun getShadowfaxMetaDataJson(json: String): JSONObject? {
            return try {
                JSONObject(json)
            } catch (e: Exception) {
                YCrashManager.logHandledException(RuntimeException("ShadowfaxMetaData: " + e.message))
                null
            }

        }

        /**
         * Parses the "rmeta" extra of the intent into a ShadowfaxMetaData object
         *
         * @param intent which carries the Rivendell payload
         * @return instance of ShadowfaxMetaData, or null if the payload is missing or invalid
         */
        @JvmStatic
        fun from(intent: Intent?): ShadowfaxMetaData? {
            if (intent == null) {
                return null
            }

            val rmetaString = intent.getStringExtra("rmeta") ?: return null
            val json = getShadowfaxMetaDataJson(rmetaString) ?: return null
            return from(json)

        }

        /**
         * Parses the "rmeta" data entry of the remote message into a ShadowfaxMetaData object
         *
         * @param message which is remoteMessage
         * @return instance of ShadowfaxMetaData, or null if the payload is missing or invalid
         */
        @JvmStatic
        fun from(message: RemoteMessage?): ShadowfaxMetaData? {
            if (message == null) {
                return null
            }

            val maybeRmeta = message.data["rmeta"] ?: return null
            val rmeta = getShadowfaxMetaDataJson(maybeRmeta) ?: return null
            return from(rmeta)
        }

        /**
         * Reads the fields directly with optString, bypassing the builder and its per-key error
         * logging.
         */
        @JvmStatic
        fun from(rmeta: JSONObject): ShadowfaxMetaData {
            return ShadowfaxMetaData(rmeta)
        }
    }
}
