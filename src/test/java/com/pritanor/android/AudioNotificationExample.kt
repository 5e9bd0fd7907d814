/*
 * Builds an audio parcel from system properties with defaults, delivers it, then polls the main
 * looper until a notification appears under the parcel's id. It prints the id, type, title and
 * text. It then inflates the custom view with a click handler that captures each button's extra
 * instead of sending it, and prints whether the play button shows the pause icon and what each
 * button would send.
 */
package com.pritanor.android

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.pritanor.android.notification.NotificationDeliverer
import com.pritanor.android.notification.model.NotificationParcel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's part, under Robolectric as the host: hands a parcel built from -D properties to the
 * module and prints what the posted notification shows. Started as the README says.
 */
@RunWith(RobolectricTestRunner::class)
class AudioNotificationExample {

    @Test
    fun showAudioNotification() {
        val app = RuntimeEnvironment.getApplication()
        val parcel = NotificationParcel(
            notificationType = "audio",
            title = System.getProperty("title", "Morning news"),
            message = System.getProperty("message", "Today's headlines"),
            mediaUrl = System.getProperty("mediaUrl"),
            deepLink = System.getProperty("deepLink", "")
        )
        NotificationDeliverer().showNotification(app, parcel)

        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        var notification: Notification? = null
        // The download runs off the main thread; its answer arrives on the main looper.
        while (notification == null) {
            // The sleep gives the download thread time to work, and idling runs the callback it
            // posted.
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
            notification = manager.getNotification(parcel.notificationId)
        }
        println("id: ${parcel.notificationId}, type: ${parcel.notificationType}")
        println("title: ${notification.extras.getCharSequence(Notification.EXTRA_TITLE)}")
        println("message: ${notification.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        // A plain notification has no custom view, as when the download fails, so the run ends
        // after printing its texts.
        val views = notification.contentView ?: return
        // Reads each button's PendingIntent as a tap would hand it on, without sending it.
        var action: String? = null
        // The handler receives every click's PendingIntent, and returning true marks the click as
        // handled, so nothing is sent.
        val view = views.apply(app, FrameLayout(app)) { _, pendingIntent, _ ->
            action = shadowOf(pendingIntent).savedIntent.getStringExtra("audio_clicked_key")
            true
        }
        // The play button shows the pause drawable while audio plays.
        val icon = shadowOf(view.findViewById<ImageView>(R.id.audio_icon_play)!!.drawable).createdFromResId
        println("icon: " + if (icon == R.drawable.ic_audio_pause) "pause" else "play")
        for ((name, id) in listOf("play button" to R.id.audio_icon_play, "close button" to R.id.audio_icon_close)) {
            view.findViewById<View>(id)!!.performClick()
            println("$name: $action")
        }
    }
}
