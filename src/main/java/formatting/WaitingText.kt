package formatting

import com.zoho.livechat.android.utils.LiveChatUtil

/**
 * Fills the placeholders of the operator-configured waiting message with the values of one chat.
 */
object WaitingText {

    /**
     * Replaces `%department%`, `%attender%` and `%waitingtime%` (seconds) in [raw]; other text stays as it is.
     * Null when the chat [chatId] is not stored.
     */
    fun format(chatId: String, raw: String): String? {
        val chat = LiveChatUtil.getChat(chatId) ?: return null
        return raw.replace("%department%", chat.departmentName.orEmpty(), ignoreCase = true)
            .replace("%attender%", chat.attenderName.orEmpty(), ignoreCase = true)
            .replace("%waitingtime%", LiveChatUtil.getEmbedWaitingTime().toString(), ignoreCase = true)
    }
}
