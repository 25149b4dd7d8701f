package listeners

import com.zoho.livechat.android.modules.messages.domain.entities.Message

/** The choice made in an options, selection or resource sheet. */
fun interface ChatActionCallback {
    fun onAction(text: String, type: Message.MessageType, value: String, id: String?)
}
