package chats

import com.zoho.livechat.android.utils.ChatSession
import com.zoho.livechat.android.utils.LiveChatUtil
import requests.ChatEndRequest
import requests.WaitingChatEndRequest

/** Chat-level actions of the visitor. */
object ChatManager {

    /**
     * Ends the chat [chatId] on the backend (a waiting chat, status 1 or 5, through its own request);
     * the pending-end flag clears when the request is done.
     */
    @JvmStatic
    fun closeChat(chatId: String?) {
        val chat = LiveChatUtil.getChat(chatId)
        if (chat == null) {
            ChatSession.isEnding = false
            return
        }
        val request = if (chat.status == 1 || chat.status == 5) WaitingChatEndRequest().end(chat.visitorid) else ChatEndRequest(chat.visitorid, false).execute()
        Thread {
            runCatching { request.get() }
            ChatSession.isEnding = false
        }.start()
    }
}
