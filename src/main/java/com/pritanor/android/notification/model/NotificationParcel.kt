/*
 * Carries a notification through intents as one array of its eighteen fields. writeToParcel writes
 * them in constructor order, and createFromParcel reads them back by position and casts each one.
 * The two lists must change together: a field added or moved in one shifts every later index, so
 * the casts throw or values land in the wrong field.
 */
package com.pritanor.android.notification.model

import android.os.Parcel
import android.os.Parcelable

/** A push notification as the app hands it over, with the state the module adds to it. */
class NotificationParcel(
    var notificationId: Int = 0,
    var notificationType: String? = null,
    var title: String? = null,
    var message: String? = null,
    var subtitle: String? = null,
    var mediaUrl: String? = null,
    var mediaLocalPath: String? = null,
    var deepLink: String? = null,
    var payload: String? = null,
    var customPayload: HashMap<String, String>? = null,
    var trackingId: String? = null,
    var metadata: String? = null,
    var source: Int = 0,
    var sourceType: Int = 0,
    var downloadStatus: Int = 0,
    var isSticky: Boolean = false,
    var isAudioPlaying: Boolean? = false,
    var action: String? = null
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeArray(
            arrayOf(
                notificationId, notificationType, title, message, subtitle, mediaUrl,
                mediaLocalPath, deepLink, payload, customPayload, trackingId, metadata, source,
                sourceType, downloadStatus, isSticky, isAudioPlaying, action
            )
        )
    }

    @Suppress("UNCHECKED_CAST")
    companion object CREATOR : Parcelable.Creator<NotificationParcel> {
        override fun createFromParcel(parcel: Parcel): NotificationParcel {
            // readArray returns null only when a null array was written, and writeToParcel always
            // writes one. The class loader is needed to read the map element.
            val v = parcel.readArray(NotificationParcel::class.java.classLoader)!!
            return NotificationParcel(
                v[0] as Int, v[1] as String?, v[2] as String?, v[3] as String?, v[4] as String?,
                v[5] as String?, v[6] as String?, v[7] as String?, v[8] as String?,
                v[9] as HashMap<String, String>?, v[10] as String?, v[11] as String?, v[12] as Int,
                v[13] as Int, v[14] as Int, v[15] as Boolean, v[16] as Boolean?, v[17] as String?
            )
        }

        override fun newArray(size: Int) = arrayOfNulls<NotificationParcel>(size)
    }
}
