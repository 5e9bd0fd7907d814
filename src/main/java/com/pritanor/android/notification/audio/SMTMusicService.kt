/*
 * Each start command carries a parcel. ACTION_STOP releases the player and leaves the foreground
 * with the notification removed. Any other action reposts the notification through
 * startForeground, then plays or pauses according to isAudioPlaying. One player is kept across
 * commands, together with the path it was built for, so a pause followed by play resumes rather
 * than restarts.
 */
package com.pritanor.android.notification.audio

import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.os.IBinder
import androidx.core.app.ServiceCompat
import com.pritanor.android.notification.model.NotificationParcel

/** Plays a notification's downloaded audio in the foreground and keeps its notification current. */
internal class SMTMusicService : Service() {

    private var player: MediaPlayer? = null
    private var playerPath: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An intent without a parcel is ignored. START_NOT_STICKY means the system does not
        // restart the service with a null intent after killing it.
        val parcel = intent?.extras?.getParcelable<NotificationParcel>("notificationParcel")
            ?: return START_NOT_STICKY
        if (parcel.action == "ACTION_STOP") {
            releasePlayer()
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // startForeground posts the notification under its id, so it shows the new state.
        val notification = AudioNotificationManager.getInstance().createNotification(this, parcel, false)
        startForeground(parcel.notificationId, notification)
        // isAudioPlaying is nullable, and null is treated as pause.
        if (parcel.isAudioPlaying == true) play(parcel) else player?.pause()
        return START_NOT_STICKY
    }

    // Resumes the player when it holds the same file, else starts that file from its beginning.
    private fun play(parcel: NotificationParcel) {
        if (player == null || playerPath != parcel.mediaLocalPath) {
            releasePlayer()
            player = MediaPlayer().apply {
                setDataSource(parcel.mediaLocalPath)
                prepare()
                // When the file ends, the notification is redrawn with isAudioPlaying false, so
                // its button shows play again.
                setOnCompletionListener {
                    parcel.isAudioPlaying = false
                    AudioNotificationManager.getInstance().refreshNotification(this@SMTMusicService, parcel)
                }
            }
            playerPath = parcel.mediaLocalPath
        }
        player?.start()
    }

    private fun releasePlayer() {
        player?.release()
        player = null
    }

    override fun onDestroy() {
        releasePlayer()
        super.onDestroy()
    }
}
