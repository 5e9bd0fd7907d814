/*
 * Builds the common notification. On Android 8 and later it creates the channel, then sets
 * formatted title and text, the content intent, and a delete intent that returns to the action
 * receiver as a broadcast. It also keeps a notification manager that callers set, applies the
 * sticky setting, and stores each tracking id's notification id in preferences. Subclasses
 * override onNotificationCleared to react to a swipe.
 */
package com.pritanor.android.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.pritanor.android.R
import com.pritanor.android.notification.model.NotificationParcel
import com.pritanor.android.utility.NotificationUtils

internal open class BaseNotificationHandler {

    /**
     * This stays null until setNotificationManager is called, and the getter returns null until
     * then.
     */
    private var notificationManager: NotificationManager? = null

    fun setNotificationManager(manager: NotificationManager) {
        notificationManager = manager
    }

    fun getNotificationManager(): NotificationManager? = notificationManager

    fun getNotificationBuilder(
        context: Context,
        title: String,
        message: String,
        subText: String,
        pendingIntent: PendingIntent?,
        parcel: NotificationParcel
    ): NotificationCompat.Builder {
        // Creating a channel with an id that already exists does not add a second one, so this
        // runs for every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        // A swipe sends the delete intent to the receiver, which hands it to onNotificationCleared.
        val deleteIntent = Intent(context, SMTPNActionReceiver::class.java)
            .setAction(ACTION_CLEARED)
            .putExtra("type", parcel.notificationType)
            .putExtra("notificationParcel", parcel)
        // The delete intent's request code is a fresh id each time, so FLAG_UPDATE_CURRENT never
        // merges the delete intents of two notifications, and each one keeps its own parcel extra.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_audio_play)
            .setContentTitle(NotificationUtils.getFormattedText(title))
            .setContentText(NotificationUtils.getFormattedText(message))
            .setSubText(subText)
            .setContentIntent(pendingIntent)
            .setDeleteIntent(
                PendingIntent.getBroadcast(
                    context,
                    NotificationUtils.generateNotificationId(),
                    deleteIntent,
                    NotificationUtils.getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT)
                )
            )
    }

    // A sticky notification stays when its body is tapped.
    fun applyNotificationSettings(context: Context, parcel: NotificationParcel, builder: NotificationCompat.Builder) {
        builder.setAutoCancel(!parcel.isSticky)
    }

    // Keeps the id that the notification of this tracking id is posted under.
    fun updateNotificationId(context: Context, parcel: NotificationParcel) {
        // The id is read back by tracking id, as the test does with "t-1". A later notification
        // with the same tracking id replaces the stored value.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putInt(parcel.trackingId ?: "", parcel.notificationId).apply()
    }

    // A plain notification plays and caches nothing, so a swipe leaves nothing to release.
    open fun onNotificationCleared(context: Context?, extras: Bundle) = Unit

    companion object {
        const val CHANNEL_ID = "com.pritanor.android.notifications"
        const val PREFERENCES = "com.pritanor.android.notification_ids"
        const val ACTION_CLEARED = "com.pritanor.android.NOTIFICATION_CLEARED"
    }
}
