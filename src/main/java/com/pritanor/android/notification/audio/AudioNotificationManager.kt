/*
 * Builds and updates an audio-player notification whose custom views carry play/pause and close
 * buttons, each wired to a broadcast to SMTPNActionReceiver that carries an action string under
 * "audio_clicked_key", the same key handleNotificationAction reads. showAudioNotification gives
 * the parcel an id if it has none, downloads the audio when needed, then posts the first
 * notification; if the download fails it shows a simple notification instead. Play, pause and stop
 * requests go to SMTMusicService as intents that carry the parcel. The singleton holds one builder
 * that each createNotification call replaces and that buildNotification reads, so
 * buildNotification only works after createNotification has set it.
 */
package com.pritanor.android.notification.audio

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.pritanor.android.R
import com.pritanor.android.SMTDeeplinkActivity
import com.pritanor.android.download.AudioLoader
import com.pritanor.android.event.EventTracker
import com.pritanor.android.logger.Logger
import com.pritanor.android.notification.BaseNotificationHandler
import com.pritanor.android.notification.NotificationDeliverer
import com.pritanor.android.notification.NotificationLayoutFactory
import com.pritanor.android.notification.NotificationType
import com.pritanor.android.notification.SMTPNActionReceiver
import com.pritanor.android.notification.model.NotificationParcel
import com.pritanor.android.utility.NotificationUtils

/**
 * The constructor is private, so getInstance in the companion is the only way to get an instance.
 */
internal class AudioNotificationManager private constructor() :
    BaseNotificationHandler() {

    private val logTag = AudioNotificationManager::class.java.simpleName

    /**
     * Accessing this before createNotification assigns it throws
     * UninitializedPropertyAccessException; buildNotification is only called from
     * createNotification, after the assignment.
     */
    private lateinit var builder: NotificationCompat.Builder


    /**
     * Resets the parcel to not playing with action "ACTION_INIT", so the first notification shows
     * the play icon. Exceptions are logged and not rethrown, because this also runs inside the
     * download callback.
     */
    private fun postInitialNotification(context: Context, parcel: NotificationParcel) {
        parcel.isAudioPlaying = false
        parcel.action = "ACTION_INIT"
        try {
            createNotification(context, parcel, true)
        } catch (e: Exception) {
            Logger.e(logTag, e.message.toString())
            e.printStackTrace()
        }
    }


    private fun buildNotification(
        remoteView: RemoteViews,
        bigContentView: RemoteViews?
    ): Notification {
        val notification: Notification
        // On Android N and above, the custom views are set on the builder under
        // DecoratedCustomViewStyle, and the large icon is hidden in the layout and cleared on the
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            remoteView.setViewVisibility(R.id.audio_large_icon, View.GONE)

            // When the factory returns null, only the collapsed custom view is set.
            bigContentView?.let {
                builder.setCustomBigContentView(bigContentView)
            }
            builder.setCustomContentView(remoteView)
            builder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
            builder.setLargeIcon(null as Bitmap?)
            notification = builder.build()

        } else {
            // Below N, the builder's own notification is built and the collapsed audio layout
            // becomes the expanded view, so bigContentView is not used.
            notification = builder.build()
            notification.bigContentView = remoteView
        }
        return notification
    }

    private fun createActionIntent(
        context: Context,
        action: String,
        parcel: NotificationParcel
    ): PendingIntent {
        val intent = Intent(context, SMTPNActionReceiver::class.java)

        val bundle = Bundle()
        bundle.putString("type", NotificationType.AUDIO.type)
        bundle.putString("audio_clicked_key", action)
        bundle.putParcelable("notificationParcel", parcel)
        // For close, "stickyEnabled" is left out of the bundle entirely, rather than set to false.
        if (action != "ACTION_CLOSE") bundle.putBoolean(
            "stickyEnabled",
            parcel.isSticky
        )// Don't pass sticky option in CLOSE case.
        intent.putExtras(bundle)

        // A fresh request code per call keeps the play/pause and close PendingIntents distinct;
        // they target the same receiver and differ only in extras, which the system ignores when
        // matching. FLAG_ONE_SHOT lets each one fire only once.
        return PendingIntent.getBroadcast(
            context,
            NotificationUtils.generateNotificationId(),
            intent,
            NotificationUtils.getPendingIntentFlag(PendingIntent.FLAG_ONE_SHOT)
        )
    }

    private fun trackNotificationEvent(
        context: Context,
        eventType: Int,
        action: String?,
        parcel: NotificationParcel
    ) {
        // 13 means clicked and 14 means dismissed; any other code tracks nothing. A null action
        // becomes "" and a null custom payload becomes an empty map.
        when (eventType) {
            // Notification clicked
            13 -> {
                EventTracker.getInstance(context).trackNotificationClicked(
                    parcel.trackingId,
                    parcel.metadata,
                    action ?: "",
                    parcel.source,
                    parcel.customPayload ?: HashMap(),
                    parcel.sourceType
                )
            }
            // Notification dismissed
            14 ->
                EventTracker.getInstance(context).trackNotificationDismissed(
                    parcel.trackingId,
                    parcel.metadata,
                    parcel.source,
                    parcel.sourceType
                )

        }
    }

    /**
     * Binds the clicks to the respective icons on the view. The pending intents are delivered
     * to SMTPNActionReceiver.
     */
    private fun bindClickActions(
        remoteView: RemoteViews,
        context: Context,
        parcel: NotificationParcel
    ) {

        // The button sends the opposite of the current state: while playing, the tap pauses. A
        // null isAudioPlaying counts as not playing.
        val playIntent = if (parcel.isAudioPlaying == true) {
            createActionIntent(context, "ACTION_PAUSE", parcel)
        } else {
            createActionIntent(context, "ACTION_PLAY", parcel)
        }
        remoteView.setOnClickPendingIntent(R.id.audio_icon_play, playIntent)


        val closeIntent = createActionIntent(context, "ACTION_CLOSE", parcel)
        remoteView.setOnClickPendingIntent(R.id.audio_icon_close, closeIntent)
    }

    private fun deleteCachedAudio(
        parcel: NotificationParcel
    ) {

        // A null path deletes nothing; a non-null path is passed on as is.
        parcel.mediaLocalPath?.let { path ->
            NotificationUtils.deleteFile(path)
        }
    }

    private fun cancelNotification(
        context: Context,
        parcel: NotificationParcel
    ) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(parcel.notificationId)
    }

    // Intent for a click on the rest of the notification. For Android 12 or above, it starts an
    // activity instead of a receiver.
    private fun createOtherRegionIntent(
        context: Context,
        parcel: NotificationParcel
    ): PendingIntent {
        // The generated id is the request code, so each build gets its own PendingIntent.
        val id = NotificationUtils.generateNotificationId()

        // Sets parcel.action before the parcel goes into the bundle, so the parcel that is carried
        // also reports this click.
        parcel.action = "audio_other_region_clicked"
        val bundle = Bundle()
        bundle.putString("type", NotificationType.AUDIO.type)
        bundle.putString(
            "audio_clicked_key",
            "audio_other_region_clicked"
        )
        bundle.putParcelable("notificationParcel", parcel)
        bundle.putBoolean("stickyEnabled", parcel.isSticky)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val intent = Intent(context, SMTDeeplinkActivity::class.java)
            intent.putExtras(bundle)
            PendingIntent.getActivity(
                context,
                id,
                intent,
                NotificationUtils.getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT)
            )

        } else {
            val intent = Intent(context, SMTPNActionReceiver::class.java)
            intent.putExtras(bundle)
            PendingIntent.getBroadcast(
                context,
                id,
                intent,
                NotificationUtils.getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT)
            )
        }
    }

    /**
     * Gets the view having the audio title, message, play-pause and close icons. Also, binds the
     * on-click listeners to the respective icons.
     */
    private fun buildRemoteViews(context: Context, parcel: NotificationParcel): RemoteViews {

        // Looked up again in createNotification for the expanded view.
        val audioIcons = NotificationUtils.getNotificationAssets(context)
        val remoteView =
            RemoteViews(context.packageName, R.layout.notification_audio_layout)

        // The icon mirrors the state: playing shows pause and otherwise shows play, which matches
        // the intent bound in bindClickActions.
        if (parcel.isAudioPlaying == true) {
            remoteView.setImageViewResource(
                R.id.audio_icon_play,
                R.drawable.ic_audio_pause
            )
        } else {
            remoteView.setImageViewResource(
                R.id.audio_icon_play,
                R.drawable.ic_audio_play
            )
        }

        remoteView.setImageViewResource(
            R.id.audio_icon_close,
            R.drawable.ic_audio_close
        )

        // Without a brand logo name, the layout's default image for that view stays.
        audioIcons.brandLogo?.let { logoName ->
            remoteView.setImageViewResource(
                R.id.audio_icon_brand_logo,
                NotificationUtils.getResourceId(logoName, context)
            )
        }

        remoteView.setImageViewResource(
            R.id.audio_large_icon,
            NotificationUtils.getResourceId(audioIcons.largeIcon, context)
        )


        // Only a non-null but empty path hides the play button; a null path leaves it visible.
        parcel.mediaLocalPath?.let {
            if (it.isEmpty()) {
                remoteView.setViewVisibility(R.id.audio_icon_play, View.GONE)
            }
        }
        remoteView.setViewVisibility(R.id.audio_icon_close, View.VISIBLE)
        remoteView.setTextViewText(
            R.id.audio_title,
            NotificationUtils.getFormattedText(parcel.title)
        )
        remoteView.setTextViewText(
            R.id.audio_message,
            NotificationUtils.getFormattedText(parcel.message)
        )

        bindClickActions(remoteView, context, parcel)
        return remoteView
    }

    // Handles the deep link of the notification and decides how the notification should be
    // dismissed.
    private fun sendPendingNotification(context: Context, parcel: NotificationParcel?) {
        parcel?.let {
            try {
                // A null deep link is passed as "".
                NotificationUtils.handleDeepLink(context, it.deepLink ?: "", it.payload)
                if (!parcel.isSticky) {// If sticky option is not enabled, the notification gets cleared from the status bar
                    stopMusicService(context, parcel) // This will stop the music service
                    deleteCachedAudio(parcel) // Removes the cached audio file
                    cancelNotification(context, parcel) // Dismisses the notification
                } else {// If sticky option is enabled, the notification stays and the player state is updated
                    // Sets the state to not playing before starting the service, so the service
                    // receives a pause request.
                    parcel.isAudioPlaying = false
                    startPlayPauseService(context, parcel)
                }
                // The click is tracked with the deep link as its action, after the dismiss or
                // pause. If an earlier step throws, the catch skips tracking.
                trackNotificationEvent(
                    context,
                    13,
                    it.deepLink,
                    it
                )
            } catch (e: Exception) {
                Logger.e(logTag, "Unable to send notification's pendingIntent")
            }
        }
    }

    // Starts the music service that plays or pauses the audio
    private fun startPlayPauseService(context: Context, parcel: NotificationParcel) {
        try {
            val serviceIntent = Intent(context, SMTMusicService::class.java)
            // The request is set both as the intent action and in parcel.action.
            serviceIntent.action = "ACTION_PLAY_PAUSE"
            parcel.action = "ACTION_PLAY_PAUSE"
            val bundle = Bundle()
            bundle.putParcelable("notificationParcel", parcel)
            serviceIntent.putExtras(bundle)
            // On O and above the service is started as a foreground service, which Android
            // requires to call startForeground shortly after starting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Stops the music service
    private fun stopMusicService(context: Context, parcel: NotificationParcel?) {
        parcel?.let {
            val serviceIntent =
                Intent(context, SMTMusicService::class.java)
            // No intent action is set here; the stop request is carried only in parcel.action.
            parcel.action = "ACTION_STOP"
            val bundle = Bundle()
            bundle.putParcelable("notificationParcel", parcel)
            serviceIntent.putExtras(bundle)
            context.startService(serviceIntent)
        }
    }

    /**
     * Creates the notification containing collapsed and expanded view and returns it.
     */
    fun createNotification(
        context: Context,
        audioParcel: NotificationParcel,
        notify: Boolean
    ): Notification {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Stores the manager in the base handler so getNotificationManager can return it below.
        setNotificationManager(notificationManager)

        val title = audioParcel.title ?: ""
        val message = audioParcel.message ?: ""
        val subText = audioParcel.subtitle ?: ""
        val remoteView = buildRemoteViews(context, audioParcel)

        val openPageIntent = createOtherRegionIntent(context, audioParcel)
        // Replaces the shared builder, which buildNotification reads further down.
        builder = getNotificationBuilder(context, title, message, subText, openPageIntent, audioParcel)
        applyNotificationSettings(context, audioParcel, builder)


        val audioIcons = NotificationUtils.getNotificationAssets(context)
        // The expanded view uses the title and message after null has become "".
        val bigContentView = NotificationLayoutFactory().createContentView(audioIcons, context.packageName,
            title, message, context)

        val notification = buildNotification(remoteView, bigContentView)

        // With notify false, the caller gets the Notification but nothing is posted.
        if (notify) {
            getNotificationManager()?.let {
                it.notify(audioParcel.notificationId, notification)
            }
        }
        return notification
    }

    // Handles an action performed on the audio notification
    fun handleNotificationAction(context: Context, extras: Bundle) {
        var parcel: NotificationParcel? = null
        if (extras.containsKey("notificationParcel")) {
            // The safe cast yields null for a value of the wrong type, and then no action runs.
            parcel = extras["notificationParcel"] as? NotificationParcel
        }
        parcel?.let {
            // A missing key defaults to "ACTION_PAUSE". The value is untyped, so a non-string or
            // unknown string matches no branch and nothing happens.
            val action =
                if (extras.containsKey("audio_clicked_key")) {
                    extras["audio_clicked_key"]
                } else {
                    "ACTION_PAUSE"
                }

            when (action) {
                "ACTION_PLAY", "ACTION_PAUSE" -> { // Define the action for the Play/Pause button
                    // "ACTION_PLAY" sets true and "ACTION_PAUSE" sets false, then the service is
                    // asked to toggle.
                    it.isAudioPlaying = action == "ACTION_PLAY"
                    startPlayPauseService(context, it)
                }
                "ACTION_CLOSE" -> { // Define the action for the Close button
                    it.isAudioPlaying = false
                    // fromClose true makes dismissNotification also cancel the notification and
                    // track a dismiss event.
                    dismissNotification(extras, context, true)
                }
                "audio_other_region_clicked" -> {
                    sendPendingNotification(context, it)
                }
            }
        }
    }

    // Shows the audio notification to the user
    fun showAudioNotification(context: Context, notifModel: NotificationParcel, flags: Int) {
        // An id of 0 counts as unset; the new id is stored through updateNotificationId.
        if (notifModel.notificationId == 0) {
            notifModel.notificationId = NotificationUtils.generateNotificationId()
            updateNotificationId(context, notifModel)
        }
        // Downloads when the local path is "", or sourceType is not 1, or downloadStatus is 1. For
        // example, sourceType 1, downloadStatus 0 and a null path skip the download and post at
        // once.
        if (notifModel.mediaLocalPath?.isEmpty() == true || (notifModel.sourceType != 1 || notifModel.downloadStatus == 1)) {
            AudioLoader().download(
                context,
                notifModel,
                object : AudioLoader.AudioLoadCallback {
                    override fun onDownloadSuccess(notification: NotificationParcel) {
                        // Posts notifModel, not the parcel passed to the callback.
                        postInitialNotification(context, notifModel)
                    }

                    override fun onDownloadFailed(notification: NotificationParcel) {
                        // The audio fields are cleared on notifModel, while the callback's parcel
                        // is retyped as simple and shown through NotificationDeliverer.
                        notifModel.isAudioPlaying = false
                        notifModel.action = "ACTION_NO_MUSIC"
                        notifModel.mediaUrl = ""
                        notification.notificationType = NotificationType.SIMPLE.type
                        NotificationDeliverer().showNotification(context, notification)
                    }
                })
        } else {
            postInitialNotification(context, notifModel)
        }
    }

    /**
     * When the user clears the notification, fromClose is false: the service stops and the file is
     * deleted, but nothing is cancelled or tracked.
     */
    fun dismissNotification(extras: Bundle, context: Context, fromClose: Boolean) {
        val parcel =
            extras.getParcelable<NotificationParcel>("notificationParcel")
        parcel?.let {
            stopMusicService(context, parcel)
            deleteCachedAudio(parcel)
            if (fromClose) {
                cancelNotification(context, parcel)
                trackNotificationEvent(
                    context,
                    14,
                    null,
                    parcel
                )
            }
        }
    }

    override fun onNotificationCleared(
        context: Context?,
        extras: Bundle
    ) {
        // A null context is ignored, as is a bundle without a parcel.
        if (context != null)
            if (extras.containsKey("notificationParcel")) {
                dismissNotification(extras, context, false)
            }
    }

    fun refreshNotification(
        context: Context,
        audioParcel: NotificationParcel
    ) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        setNotificationManager(notificationManager)
        // The old notification with this id is cancelled before a new one is built and posted
        // under the same id.
        getNotificationManager()?.let {
            it.cancel(audioParcel.notificationId)
        }

        try {
            createNotification(context, audioParcel, true)
        } catch (e: Exception) {
            Logger.e(logTag, e.message.toString())
            e.printStackTrace()
        }
    }


    companion object AudioNotificationManagerCompanion {


        @Volatile
        private var instance: AudioNotificationManager? = null

        private fun createInstance(): AudioNotificationManager {
            return AudioNotificationManager()
        }

        fun getInstance(): AudioNotificationManager = instance ?: synchronized(
            AudioNotificationManager::class.java
        ) {
            instance ?: createInstance().also { instance = it }
        }
    }
}
