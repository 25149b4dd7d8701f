package requests

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.provider.MobilistenInitProvider
import network.ApiClient
import java.util.concurrent.Future

/**
 * Ends the conversation whose server id is [visitorId]; [isTimeout] marks an end by the end-chat
 * timer rather than by the visitor.
 */
class ChatEndRequest(private val visitorId: String?, private val isTimeout: Boolean) {

    fun execute(): Future<*> = ApiClient.async {
        val reply = ApiClient.postToConversation(visitorId, "end", mapOf("timeout" to isTimeout))
        ApiClient.logFailure("End chat", reply)
        if (reply.isSuccess) onChatEnded(visitorId)
    }
}

/**
 * Stores the chat of the ended conversation [visitorId] as ended (status 4) and tells the chat screen
 * (a "refreshchat" broadcast with "endchat").
 */
internal fun onChatEnded(visitorId: String?) {
    val chat = visitorId?.let { ChatProvider.findChat("VISITORID=?", arrayOf(it)) } ?: return
    chat.status = 4
    ChatProvider.syncConversation(chat)
    val application = MobilistenInitProvider.application() ?: return
    LocalBroadcastManager.getInstance(application).sendBroadcast(
        Intent("receivelivechat").putExtra("message", "refreshchat").putExtra("chid", chat.chid).putExtra("endchat", true)
    )
}
