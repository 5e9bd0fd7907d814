/*
 * Holds helpers shared by the notification code. They cover ids from one counter, PendingIntent
 * flags, drawable lookup by names taken from manifest meta-data, HTML text, file deletion and
 * launching a deep link.
 */
package com.pritanor.android.utility

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.text.HtmlCompat
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/** Drawable names the app gives in its manifest meta-data. */
internal class NotificationAssets(val largeIcon: String?, val brandLogo: String?)

internal object NotificationUtils {

    const val META_LARGE_ICON = "com.pritanor.android.notification.LARGE_ICON"
    const val META_BRAND_LOGO = "com.pritanor.android.notification.BRAND_LOGO"

    // Seeded from the clock so that ids of an earlier run are unlikely to come back.
    private val lastId = AtomicInteger((System.currentTimeMillis() / 1000 % 1_000_000).toInt())

    /**
     * The counter is atomic, so ids stay distinct across threads within one process.
     */
    fun generateNotificationId(): Int = lastId.incrementAndGet()

    // Android 12 requires a mutability flag on every PendingIntent; it exists from Android 6.
    fun getPendingIntentFlag(flag: Int): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flag or PendingIntent.FLAG_IMMUTABLE else flag

    fun deleteFile(path: String) {
        File(path).delete()
    }

    fun getNotificationAssets(context: Context): NotificationAssets {
        val metaData = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        // When the manifest has no meta-data block, both names are null.
        return NotificationAssets(metaData?.getString(META_LARGE_ICON), metaData?.getString(META_BRAND_LOGO))
    }

    // The id of the drawable of that name, or 0 when there is none.
    fun getResourceId(name: String?, context: Context): Int =
        if (name == null) 0 else context.resources.getIdentifier(name, "drawable", context.packageName)

    fun getFormattedText(text: String?): CharSequence =
        HtmlCompat.fromHtml(text ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)

    // Opens the deep link, or the app's launch activity when there is none, with the payload.
    fun handleDeepLink(context: Context, deepLink: String, payload: String?) {
        // An empty link opens the launch activity, and if the app has none, nothing starts.
        val intent = if (deepLink.isEmpty()) {
            context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))
        }
        intent.putExtra("payload", payload)
        // NEW_TASK is needed because the context may be a receiver or the application rather than
        // an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
