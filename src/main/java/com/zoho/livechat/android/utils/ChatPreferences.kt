package com.zoho.livechat.android.utils

import android.app.Activity
import android.media.MediaRecorder
import android.os.Build
import android.view.View

/**
 * The voice-note recorder: records the microphone into an AAC file while [visualizerView] shows that it records.
 */
class ChatPreferences private constructor(
    private val visualizerView: View?,
    private val recorder: MediaRecorder
) {

    fun setOutputFile(path: String) {
        recorder.setOutputFile(path)
    }

    fun prepare() {
        recorder.prepare()
    }

    fun setRecording(recording: Boolean) {
        visualizerView?.visibility = if (recording) View.VISIBLE else View.INVISIBLE
    }

    fun start() {
        recorder.start()
    }

    /** Stops recording; a recording too short to hold any audio is dropped (logged). */
    fun stop() {
        setRecording(false)
        try {
            recorder.stop()
        } catch (e: RuntimeException) {
            LiveChatUtil.log(e)
        }
    }

    fun release() {
        recorder.release()
    }

    /** While the finger slides towards cancel, the recording indicator is dimmed. */
    fun setSlidingLeft(slidingLeft: Boolean) {
        visualizerView?.alpha = if (slidingLeft) 0.5f else 1f
    }

    companion object {
        @JvmStatic
        fun create(visualizerView: View?, activity: Activity?): ChatPreferences {
            val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && activity != null) {
                MediaRecorder(activity)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            return ChatPreferences(visualizerView, recorder)
        }
    }
}
