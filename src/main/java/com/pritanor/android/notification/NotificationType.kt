/*
 * Maps each notification type to the string carried in parcels and intent extras.
 */
package com.pritanor.android.notification

internal enum class NotificationType(val type: String) {
    AUDIO("audio"),
    SIMPLE("simple")
}
