package sdk

import android.app.Activity
import android.content.Context
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.utils.ChatSession

/** The chat screen's controls the SDK exposes. */
object SalesIQCore {

    /** Drops the pending end of the chat (the end-chat option toggles it). */
    @JvmStatic
    fun cancelEndChat() {
        ChatSession.isEnding = false
    }

    @JvmStatic
    fun getApplicationContext(): Context? = ZohoLiveChat.getApplicationManager()?.getApplicationContext()

    /** Closes the chat screen shown in [activity]. */
    @JvmStatic
    fun closeChatView(activity: Activity?) {
        activity?.finish()
    }
}
