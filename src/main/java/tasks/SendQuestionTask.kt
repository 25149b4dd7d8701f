package tasks

import network.ApiClient
import java.util.concurrent.Future

/**
 * Reopens the closed conversation [visitorId] with the visitor's new question [message] (client id
 * [questionId]); [callback] gets the chat id and null on success, else the backend's error code.
 */
class SendQuestionTask(
    private val message: String,
    private val visitorId: String?,
    private val questionId: String,
    private val chid: String?,
    private val callback: (chid: String?, status: Int?) -> Unit
) {

    fun execute(): Future<*> = ApiClient.async {
        val reply = ApiClient.postToConversation(visitorId, "reopen", mapOf("message" to message, "question_id" to questionId, "chat_id" to chid))
        ApiClient.logFailure("Reopen", reply)
        callback(chid, if (reply.isSuccess) null else reply.errorCode)
    }
}
