/*
 * Routes a parcel by its type. Audio goes to the audio handler, which downloads the media before
 * anything is posted. Any other type is built at once by the base handler and posted under the
 * parcel's id.
 */
package com.pritanor.android.notification

import android.app.NotificationManager
import android.content.Context
import com.pritanor.android.notification.audio.AudioNotificationManager
import com.pritanor.android.notification.model.NotificationParcel

/** Shows a notification the app hands over: audio ones with their player, the rest plainly. */
class NotificationDeliverer {

    fun showNotification(context: Context, parcel: NotificationParcel) {
        if (parcel.notificationType == NotificationType.AUDIO.type) {
            AudioNotificationManager.getInstance().showAudioNotification(context, parcel, 0)
            return
        }
        // Missing texts become empty strings, and no content intent is set, so tapping the body
        // opens nothing.
        val builder = BaseNotificationHandler().getNotificationBuilder(
            context, parcel.title ?: "", parcel.message ?: "", parcel.subtitle ?: "", null, parcel
        )
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(parcel.notificationId, builder.build())
    }
}
