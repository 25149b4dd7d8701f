package com.zoho.livechat.android.utils

/**
 * Media the chat plays (voice notes and audio messages).
 */
object MediaFileUtils {

    /** Pauses the clip that is playing, keeping its position (the chat screen went to the background). */
    @JvmStatic
    fun release() {
        VoiceNotePlayer.getPlayingUrl()?.let { VoiceNotePlayer.playOrPause(it, null, -1) }
    }
}
