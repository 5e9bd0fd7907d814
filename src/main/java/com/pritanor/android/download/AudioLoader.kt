/*
 * Copies the parcel's media URL into a cache file on a new thread and records the file's path on
 * the parcel. Success and failure both reach the callback through a handler on the main looper, so
 * the callback always runs on the main thread.
 */
package com.pritanor.android.download

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.pritanor.android.logger.Logger
import com.pritanor.android.notification.model.NotificationParcel
import java.io.File
import java.net.URL

/** Downloads a parcel's media into the app's cache off the main thread and answers on it. */
internal class AudioLoader {

    interface AudioLoadCallback {
        fun onDownloadSuccess(notification: NotificationParcel)
        fun onDownloadFailed(notification: NotificationParcel)
    }

    fun download(context: Context, parcel: NotificationParcel, callback: AudioLoadCallback) {
        val mainHandler = Handler(Looper.getMainLooper())
        Thread {
            // There is one file per notification id, so a later download for the same id
            // overwrites it.
            val file = File(context.cacheDir, "audio_${parcel.notificationId}")
            try {
                URL(parcel.mediaUrl).openStream().use { input ->
                    file.outputStream().use { input.copyTo(it) }
                }
                parcel.mediaLocalPath = file.absolutePath
                mainHandler.post { callback.onDownloadSuccess(parcel) }
            } catch (e: Exception) {
                // A failed copy may leave part of the file behind, and mediaLocalPath is only set
                // after a full copy.
                file.delete()
                Logger.e("AudioLoader", "Download of ${parcel.mediaUrl} failed: $e")
                mainHandler.post { callback.onDownloadFailed(parcel) }
            }
        }.start()
    }
}
