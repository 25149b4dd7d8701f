package com.zoho.livechat.android.utils

/**
 * Media the chat plays (voice notes and audio messages).
 */
object MediaFileUtils {

    /** Pauses the clip that is playing, keeping its position (the chat screen went to the background). */
    @JvmStatic
    fun release() {
        b_2.i()?.let { b_2.j(it, null, -1) }
    }
}
