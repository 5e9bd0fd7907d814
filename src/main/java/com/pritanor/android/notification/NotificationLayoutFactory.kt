/*
 * Fills the audio notification layout with formatted texts and the app's drawables from meta-data,
 * and hides the play and close buttons. The result is a view with no controls, which the tests
 * find as bigContentView.
 */
package com.pritanor.android.notification

import android.content.Context
import android.view.View
import android.widget.RemoteViews
import com.pritanor.android.R
import com.pritanor.android.utility.NotificationAssets
import com.pritanor.android.utility.NotificationUtils

internal class NotificationLayoutFactory {

    // The audio layout without its buttons: title, message, large icon and brand logo.
    fun createContentView(
        assets: NotificationAssets,
        packageName: String,
        title: String,
        message: String,
        context: Context
    ): RemoteViews {
        val view = RemoteViews(packageName, R.layout.notification_audio_layout)
        view.setTextViewText(R.id.audio_title, NotificationUtils.getFormattedText(title))
        view.setTextViewText(R.id.audio_message, NotificationUtils.getFormattedText(message))
        // getResourceId gives 0 for a null or unknown name, and that 0 is passed on as it is.
        view.setImageViewResource(R.id.audio_large_icon, NotificationUtils.getResourceId(assets.largeIcon, context))
        // Without a brand logo, the layout's own image for that view stays.
        assets.brandLogo?.let {
            view.setImageViewResource(R.id.audio_icon_brand_logo, NotificationUtils.getResourceId(it, context))
        }
        // Both buttons are hidden, so this view offers no play or close control.
        view.setViewVisibility(R.id.audio_icon_play, View.GONE)
        view.setViewVisibility(R.id.audio_icon_close, View.GONE)
        return view
    }
}
