/*
 * Forwards the extras of the intent that started this activity to the audio handler, then finishes
 * inside onCreate so nothing is ever drawn. An intent without extras is only finished.
 */
package com.pritanor.android

import android.app.Activity
import android.os.Bundle
import com.pritanor.android.notification.audio.AudioNotificationManager

/**
 * Receives a tap on the body of an audio notification from Android 12 on. It has no screen of its
 * own: it hands the extras to the audio handler and finishes.
 */
class SMTDeeplinkActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.extras?.let {
            AudioNotificationManager.getInstance().handleNotificationAction(this, it)
        }
        finish()
    }
}
