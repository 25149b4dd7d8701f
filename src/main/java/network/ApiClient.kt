package network

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import errors.ConversationClosedError
import json.GsonProvider
import listeners.MessageSendListener
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Sends the SDK's requests: JSON bodies in and out over HttpURLConnection.
 * A reply is `{"data": ...}` on success, `{"error": {"code": n, "message": "..."}}` on refusal.
 */
internal object ApiClient {

    private val gson: Gson
        get() = GsonProvider.getGson()

    private val executor: ExecutorService = Executors.newCachedThreadPool { task ->
        Thread(task, "siq-request").apply { isDaemon = true }
    }

    /**
     * [code] is the HTTP status, or -1 when no reply came; [body] the reply's JSON object.
     */
    class Reply(val code: Int, val body: JsonObject?, val failure: Throwable? = null) {

        val isSuccess: Boolean
            get() = code in 200..299

        val data: JsonElement?
            get() = body?.get("data")?.takeUnless { it.isJsonNull }

        /**
         * The backend's error code, else the HTTP status.
         */
        val errorCode: Int
            get() = body?.getAsJsonObject("error")?.get("code")?.asInt ?: code

        val errorMessage: String
            get() = body?.getAsJsonObject("error")?.get("message")?.asString ?: "HTTP $code"

        fun <T> toResponse(type: Class<T>?): SalesIQResponse<T?> =
            @Suppress("UNCHECKED_CAST")
            if (isSuccess) SalesIQResponse(true, type?.let { if (it == Unit::class.java) Unit as T else gson.fromJson(data, it) })
            else SalesIQResponse(
                false, null,
                SalesIQResponse.Error(
                    SalesIQResponse.Error.ErrorResponse(SalesIQResponse.Error.ErrorResponse.Error(errorCode, errorMessage)),
                    failure ?: Throwable(errorMessage)
                )
            )
    }

    fun post(url: () -> String, body: Any?): Reply = send("POST", url, body)

    fun get(url: () -> String): Reply = send("GET", url, null)

    /**
     * POSTs [body] to [action] of the conversation whose server id is [conversationId]; without an
     * id there is nothing to address and the reply is a failure.
     */
    fun postToConversation(conversationId: String?, action: String, body: Map<String, Any?>): Reply =
        if (conversationId.isNullOrEmpty()) Reply(-1, null, IllegalArgumentException("No conversation id for $action"))
        else post({ ApiEndpoints.conversation(conversationId, action) }, body)

    /**
     * Tells [listener] of a refused message ([messageId] in [chatId]): a closed conversation asks for
     * a status check, any other failure marks the message failed.
     */
    fun reportSendFailure(reply: Reply, listener: MessageSendListener?, chatId: String, messageId: String) {
        logFailure("Send $messageId", reply)
        when {
            reply.isSuccess -> Unit
            reply.errorCode == ConversationClosedError().code -> listener?.onChatStatusCheck(chatId, messageId)
            else -> listener?.markMessageFailed(chatId, messageId)
        }
    }

    /**
     * Logs a refused request of a caller that takes no reply.
     */
    fun logFailure(request: String, reply: Reply) {
        if (!reply.isSuccess) Log.w("ChatSdk", "$request failed: ${reply.errorCode} ${reply.errorMessage}", reply.failure)
    }

    /**
     * Runs [block] off the calling thread (callers are often on the main thread).
     */
    fun async(block: () -> Unit): Future<*> = executor.submit(block)

    private fun send(method: String, url: () -> String, body: Any?): Reply = try {
        val connection = open(url(), method)
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(gson.toJson(body).toByteArray(Charsets.UTF_8)) }
        }
        val code = connection.responseCode
        val stream = if (code < 400) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        connection.disconnect()
        val json = runCatching { JsonParser.parseString(text) }.getOrNull()
        Reply(code, json?.takeIf { it.isJsonObject }?.asJsonObject)
    } catch (e: Exception) {
        // No reply: unreachable server, no base URL, broken body.
        Reply(-1, null, e)
    }

    /**
     * Streams the body of a GET into [target]; returns the bytes written.
     */
    fun download(url: String, target: File): Long {
        val connection = open(url, "GET")
        val code = connection.responseCode
        if (code !in 200..299) {
            connection.disconnect()
            throw IOException("Download refused: HTTP $code")
        }
        target.parentFile?.mkdirs()
        val written = connection.inputStream.use { input -> target.outputStream().use { input.copyTo(it) } }
        connection.disconnect()
        return written
    }

    private fun open(url: String, method: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("Accept", "application/json")
        }
}
