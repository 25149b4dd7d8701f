package sdk

import android.app.Activity
import com.zoho.livechat.android.utils.ChatSession

/** The chat screen's controls the SDK exposes. */
object SalesIQCore {

    /** Drops the pending end of the chat (the end-chat option toggles it). */
    @JvmStatic
    fun cancelEndChat() {
        ChatSession.isEnding = false
    }

    /** Closes the chat screen shown in [activity]. */
    @JvmStatic
    fun closeChatView(activity: Activity?) {
        activity?.finish()
    }
}
