package tasks

import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import network.ApiClient
import network.ApiEndpoints
import refresh.refreshChat

/**
 * Sends the question of the proactive chat [chid] (acknowledgement key [convId]), asked at [time].
 * The answer is the conversation it joins: the chat is stored under its id and state (2 when an
 * operator is connected, else 1) and the chat screen is told, so the visitor's replies reach it.
 */
class ProactiveQuestionTask(
    private val question: String?,
    private val time: String?,
    private val chid: String?,
    private val convId: String?
) : Thread("siq-proactive-question") {

    override fun run() {
        val chatId = chid ?: return
        val body = mapOf("question" to question, "time" to time, "acknowledgement_key" to convId)
        val reply = ApiClient.post({ ApiEndpoints.proactiveQuestion(chatId) }, body)
        ApiClient.logFailure("Proactive question", reply)
        val conversation = reply.data?.takeIf { reply.isSuccess && it.isJsonObject }?.asJsonObject ?: return
        val chat = LiveChatUtil.getChat(chatId) ?: return
        chat.visitorid = conversation.get("id").asString
        chat.status = if (conversation.get("status")?.asString == "connected") 2 else 1
        ChatProvider.syncConversation(chat)
        refreshChat(chatId)
    }
}
