package listeners

/** Outcome of a send task. */
interface MessageSendListener {
    fun markMessageFailed(chatId: String, messageId: String)
    fun onChatStatusCheck(chatId: String, messageId: String)
    fun onSendMessage(text: String, trimmed: Boolean)
}
