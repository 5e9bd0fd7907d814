/*
 * Drops broadcasts that have no extras or whose type extra is not audio. The cleared action goes
 * to onNotificationCleared, and every other action goes to handleNotificationAction.
 */
package com.pritanor.android.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pritanor.android.notification.audio.AudioNotificationManager

/** Takes the taps and swipes on audio notifications and hands them to the audio handler. */
class SMTPNActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val extras = intent.extras ?: return
        if (extras.getString("type") != NotificationType.AUDIO.type) return
        val handler = AudioNotificationManager.getInstance()
        // Only the delete intent built by the base handler carries ACTION_CLEARED; button taps
        // arrive with other actions.
        if (intent.action == BaseNotificationHandler.ACTION_CLEARED) {
            handler.onNotificationCleared(context, extras)
        } else {
            handler.handleNotificationAction(context, extras)
        }
    }
}
