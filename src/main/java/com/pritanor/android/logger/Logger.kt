/*
 * Passes error messages to Android's log under the given tag.
 */
package com.pritanor.android.logger

import android.util.Log

internal object Logger {

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
