/*
 * Runs the module end to end under Robolectric against a loopback HTTP server that serves a fixed
 * byte array. Helpers deliver a parcel and wait for its notification, inflate the custom view and
 * click buttons as a user would, and feed each started-service intent to one retained
 * SMTMusicService controller. The tests cover layout, fallback, play, pause, completion, close,
 * swipe and body taps, and they check the stored events as exact JSON.
 */
package com.pritanor.android.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.pritanor.android.R
import com.pritanor.android.SMTDeeplinkActivity
import com.pritanor.android.event.EventTracker
import com.pritanor.android.notification.audio.SMTMusicService
import com.pritanor.android.notification.model.NotificationParcel
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AudioNotificationTest {

    private val app = RuntimeEnvironment.getApplication()
    private val notificationManager = app.getSystemService(NotificationManager::class.java)
    /**
     * Port 0 lets the system choose a free port, which parcel() reads back.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    /**
     * Kept across runService calls so that successive commands reach the same service and its
     * player.
     */
    private var service: ServiceController<SMTMusicService>? = null

    @Before
    fun startServer() {
        // Only this path is served, so "/missing.mp3" gets the server's 404 and the download
        // fails.
        server.createContext("/audio.mp3") {
            // The length header matches the 2048 body bytes, so the client reads exactly those
            // bytes.
            it.sendResponseHeaders(200, AUDIO.size.toLong())
            it.responseBody.use { body -> body.write(AUDIO) }
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * The bold title tests HTML formatting, and the tracking fields reappear in the expected
     * events as FIELDS.
     */
    private fun parcel(path: String) = NotificationParcel(
        notificationType = "audio", title = "<b>Morning</b> news", message = "Today's headlines",
        mediaUrl = "http://${server.address.hostString}:${server.address.port}$path",
        deepLink = "app://news/1", payload = "{\"story\":1}", trackingId = "t-1", metadata = "m-1",
        source = 2, sourceType = 3
    )

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Delivers as the app does and waits for the download to end in a posted notification.
    private fun deliver(parcel: NotificationParcel): Notification {
        NotificationDeliverer().showNotification(app, parcel)
        // Up to 500 tries 10 ms apart, about five seconds, before the test fails.
        repeat(500) {
            idle()
            posted(parcel)?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no notification was posted")
    }

    private fun posted(parcel: NotificationParcel) = shadowOf(notificationManager).getNotification(parcel.notificationId)

    private fun shown(notification: Notification) = notification.contentView.apply(app, FrameLayout(app))

    // Taps a button of the posted notification's view, as the user does, and lets its broadcast arrive.
    private fun tap(parcel: NotificationParcel, id: Int) {
        shown(posted(parcel)!!).findViewById<View>(id)!!.performClick()
        idle()
    }

    // Posts the notification and taps play; the file stands registered as the device's media.
    private fun startPlaying(parcel: NotificationParcel): SMTMusicService {
        deliver(parcel)
        // Registering 1000 ms of media for the downloaded path gives the shadow player a duration,
        // so playback completes after one second.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(parcel.mediaLocalPath), MediaInfo(1000, 0))
        tap(parcel, R.id.audio_icon_play)
        return runService()
    }

    // Runs the service with the next intent started for it, as the system does.
    private fun runService(): SMTMusicService {
        // Each call consumes one started-service intent, so every tap that starts the service
        // needs its own runService.
        val intent = shadowOf(app).nextStartedService
        assertEquals(SMTMusicService::class.java.name, intent.component!!.className)
        // The service is created only once, and later commands go to the same instance, as the
        // system does for a running service.
        service = (service ?: Robolectric.buildService(SMTMusicService::class.java, intent).create())
            .withIntent(intent).startCommand(0, 1)
        return service!!.get()
    }

    private fun player(service: SMTMusicService) =
        SMTMusicService::class.java.getDeclaredField("player").apply { isAccessible = true }.get(service) as MediaPlayer?

    private fun View.image(id: Int) = shadowOf(findViewById<ImageView>(id)!!.drawable).createdFromResId

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun events() =
        JSONArray(app.getSharedPreferences(EventTracker.PREFERENCES, 0).getString(EventTracker.KEY_EVENTS, "[]"))

    @Test
    fun showsAudioNotificationWithDownloadedMedia() {
        val parcel = parcel("/audio.mp3")
        val notification = deliver(parcel)

        // The cached file must hold exactly the served bytes, and the id store must map "t-1" to
        // the posted id.
        assertEquals(AUDIO.toList(), File(parcel.mediaLocalPath!!).readBytes().toList())
        assertEquals(parcel.notificationId, app.getSharedPreferences(BaseNotificationHandler.PREFERENCES, 0).getInt("t-1", 0))
        val view = shown(notification)
        assertEquals("Morning news", view.text(R.id.audio_title))
        assertEquals("Today's headlines", view.text(R.id.audio_message))
        assertEquals(R.drawable.ic_audio_play, view.image(R.id.audio_icon_play))
        val factoryView = notification.bigContentView.apply(app, FrameLayout(app))
        assertEquals("Morning news", factoryView.text(R.id.audio_title))
        assertEquals(View.GONE, factoryView.findViewById<View>(R.id.audio_icon_play)!!.visibility)
        assertTrue(shadowOf(notification.contentIntent).isActivity)
        assertTrue(shadowOf(notification.deleteIntent).isBroadcast)
    }

    @Test
    fun failedDownloadFallsBackToPlainNotification() {
        val parcel = parcel("/missing.mp3")
        val notification = deliver(parcel)

        // After a failed download, the parcel's type becomes simple and a plain notification
        // without a custom view is posted under the same id.
        assertEquals("simple", parcel.notificationType)
        assertNull(notification.contentView)
        assertEquals("Morning news", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Today's headlines", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun playsAndPausesFromTheButton() {
        val parcel = parcel("/audio.mp3")
        val service = startPlaying(parcel)
        val player = player(service)!!
        // The foreground notification uses the parcel's id, so it replaces the posted notification
        // rather than adding a second one.
        assertEquals(parcel.notificationId, shadowOf(service).lastForegroundNotificationId)
        assertTrue(player.isPlaying)
        assertEquals(R.drawable.ic_audio_pause, shown(posted(parcel)!!).image(R.id.audio_icon_play))

        tap(parcel, R.id.audio_icon_play)
        runService()
        assertFalse(player.isPlaying)
        assertEquals(R.drawable.ic_audio_play, shown(posted(parcel)!!).image(R.id.audio_icon_play))

        tap(parcel, R.id.audio_icon_play)
        runService()
        // A third tap resumes the very same player object, because its path has not changed.
        assertSame(player, player(service))
        assertTrue(player.isPlaying)

        // Two seconds of looper time pass the 1000 ms duration, so the completion listener runs
        // and resets the icon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(player.isPlaying)
        assertEquals(R.drawable.ic_audio_play, shown(posted(parcel)!!).image(R.id.audio_icon_play))
    }

    @Test
    fun closeStopsPlaybackAndDismisses() {
        val parcel = parcel("/audio.mp3")
        startPlaying(parcel)

        // The service releases its player and stops itself only for ACTION_STOP, so the close
        // button must deliver that action.
        tap(parcel, R.id.audio_icon_close)
        val service = runService()

        assertNull(player(service))
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(File(parcel.mediaLocalPath!!).exists())
        assertNull(posted(parcel))
        assertEquals("[{$EVENT:14,$FIELDS}]", events().toString())
    }

    @Test
    fun swipeStopsAudioWithoutCancelOrEvent() {
        val parcel = parcel("/audio.mp3")
        val notification = deliver(parcel)

        notification.deleteIntent.send()
        idle()

        assertEquals("ACTION_STOP", shadowOf(app).nextStartedService
            .getParcelableExtra<NotificationParcel>("notificationParcel")!!.action)
        assertFalse(File(parcel.mediaLocalPath!!).exists())
        // A swipe stops the audio and deletes the file, but it cancels nothing and records no
        // event.
        assertTrue(posted(parcel) != null)
        assertEquals(0, events().length())
    }

    @Test
    fun bodyTapOpensDeepLinkAndKeepsOnlyStickyNotification() {
        // Both passes share the looper and preferences, which is why the event check reads only
        // the last stored event.
        for (sticky in listOf(false, true)) {
            val parcel = parcel("/audio.mp3").apply { isSticky = sticky }
            val notification = deliver(parcel)
            assertEquals(!sticky, notification.flags and Notification.FLAG_AUTO_CANCEL != 0)
            notification.contentIntent.send()
            idle()
            val activity = Robolectric.buildActivity(SMTDeeplinkActivity::class.java, shadowOf(app).nextStartedActivity)
                .create().get()

            assertTrue(activity.isFinishing)
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("app://news/1", opened.dataString)
            assertEquals("{\"story\":1}", opened.getStringExtra("payload"))
            val serviceParcel = shadowOf(app).nextStartedService.getParcelableExtra<NotificationParcel>("notificationParcel")!!
            // A sticky notification keeps its file and stays posted, so its action is
            // ACTION_PLAY_PAUSE; otherwise the audio is stopped and the file removed.
            assertEquals(if (sticky) "ACTION_PLAY_PAUSE" else "ACTION_STOP", serviceParcel.action)
            assertEquals(sticky, File(parcel.mediaLocalPath!!).exists())
            assertEquals(sticky, posted(parcel) != null)
            // JSONObject escapes slashes, hence the \/ in the expected action.
            assertEquals("{$EVENT:13,$FIELDS,\"action\":\"app:\\/\\/news\\/1\",\"customPayload\":{}}",
                events().getJSONObject(events().length() - 1).toString())
        }
    }

    companion object {
        /**
         * 2048 bytes counting up through every byte value, so a copy that is cut short or shifted
         * fails the comparison.
         */
        private val AUDIO = ByteArray(2048) { it.toByte() }
        private const val EVENT = "\"eventId\""
        private const val FIELDS = "\"trackingId\":\"t-1\",\"metadata\":\"m-1\",\"source\":2,\"sourceType\":3"
    }
}
