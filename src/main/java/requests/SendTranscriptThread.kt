package requests

import network.ApiClient

/**
 * Asks the backend to mail the transcript of the conversation [visitorId] to [emails]; [callback]
 * gets the chat id and whether the backend accepted it.
 */
class SendTranscriptThread(
    private val chid: String?,
    private val visitorId: String?,
    private val emails: ArrayList<String>,
    private val callback: (chatId: String?, status: Any?) -> Unit
) : Thread("siq-transcript") {

    override fun run() {
        val reply = ApiClient.postToConversation(visitorId, "transcript", mapOf("chat_id" to chid, "emails" to emails))
        ApiClient.logFailure("Transcript", reply)
        callback(chid, reply.isSuccess)
    }
}
