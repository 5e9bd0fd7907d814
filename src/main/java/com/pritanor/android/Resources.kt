package com.pritanor.android

// The module's resource ids, as aapt generates them in R.

internal object DrawableResources {
    val ic_audio_play = R.drawable.ic_audio_play
    val ic_audio_pause = R.drawable.ic_audio_pause
    val ic_audio_close = R.drawable.ic_audio_close
}

internal object IdResources {
    val audio_large_icon = R.id.audio_large_icon
    val audio_icon_play = R.id.audio_icon_play
    val audio_icon_close = R.id.audio_icon_close
    val audio_icon_brand_logo = R.id.audio_icon_brand_logo
    val audio_title = R.id.audio_title
    val audio_message = R.id.audio_message
}

internal object LayoutResources {
    val notification_audio_layout = R.layout.notification_audio_layout
}
