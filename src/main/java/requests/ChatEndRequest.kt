package requests

import com.zoho.livechat.android.provider.ChatProvider
import network.ApiClient
import refresh.refreshChat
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
    refreshChat(chat.chid, endChat = true)
}
