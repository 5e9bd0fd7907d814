/*
 * Builds each event as a JSON object holding a numeric event id and the parcel's tracking fields,
 * and appends it to one JSON array string kept under a single preferences key. Clicks use id 13
 * and add the action and custom payload; dismissals use id 14. Every instance reads and writes the
 * same stored array, so the order of calls is the order in storage.
 */
package com.pritanor.android.event

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Records notification events, in order, as a JSON array in the app's shared preferences. The
 * events live in storage, so each instance is only a handle on them.
 */
internal class EventTracker private constructor(private val context: Context) {

    fun trackNotificationClicked(
        trackingId: String?,
        metadata: String?,
        action: String,
        source: Int,
        customPayload: HashMap<String, String>,
        sourceType: Int
    ) {
        record(
            event(13, trackingId, metadata, source, sourceType)
                .put("action", action)
                .put("customPayload", JSONObject(customPayload as Map<*, *>))
        )
    }

    fun trackNotificationDismissed(trackingId: String?, metadata: String?, source: Int, sourceType: Int) {
        record(event(14, trackingId, metadata, source, sourceType))
    }

    private fun event(eventId: Int, trackingId: String?, metadata: String?, source: Int, sourceType: Int) =
        JSONObject().put("eventId", eventId).put("trackingId", trackingId).put("metadata", metadata)
            .put("source", source).put("sourceType", sourceType)

    /**
     * Read, append and write hold a lock on the class rather than on the instance, so two handles
     * appending at once cannot lose each other's event. apply updates the in-memory copy at once
     * and writes to disk later.
     */
    private fun record(event: JSONObject) = synchronized(EventTracker::class.java) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val events = JSONArray(preferences.getString(KEY_EVENTS, "[]")).put(event)
        preferences.edit().putString(KEY_EVENTS, events.toString()).apply()
    }

    companion object {
        const val PREFERENCES = "com.pritanor.android.events"
        const val KEY_EVENTS = "events"

        fun getInstance(context: Context) = EventTracker(context.applicationContext)
    }
}
