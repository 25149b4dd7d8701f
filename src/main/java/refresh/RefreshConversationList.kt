package refresh

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zoho.livechat.android.provider.MobilistenInitProvider

/**
 * Asks a shown conversation list to read its rows again, after a socket event changed them.
 */
fun refreshConversationList() {
    val application = MobilistenInitProvider.application() ?: return
    LocalBroadcastManager.getInstance(application).sendBroadcast(Intent("refreshconversations"))
}

/**
 * Tells an open chat screen that chat [chid] (acknowledgement key [conversationId]) changed, so it reads the chat
 * again; [endChat] when the chat has ended.
 */
fun refreshChat(chid: String?, conversationId: String? = null, endChat: Boolean = false) {
    val application = MobilistenInitProvider.application() ?: return
    val intent = Intent("receivelivechat").putExtra("message", "refreshchat").putExtra("chid", chid)
    conversationId?.let { intent.putExtra("conversation_id", it) }
    if (endChat) intent.putExtra("endchat", true)
    LocalBroadcastManager.getInstance(application).sendBroadcast(intent)
}
