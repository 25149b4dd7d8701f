/*
 * Stands in for the chat backend (its visitor REST API), which can't be had here. For tests and the
 * start only: bound to 127.0.0.1 on a free port, it keeps conversations, messages, transcripts and
 * files in memory and answers each request from that state. The SDK reaches it once its base-URL
 * setting (network.ApiEndpoints.BASE_URL_KEY) names [baseUrl].
 *
 * Knowledge base: [addCategory], [addArticle]; served as the SDK's articles and categories, searched by text.
 *
 * Message history: a conversation's messages older than a time, a page at a time (GET conversations/{id}/messages).
 *
 * Operator side: [acceptChat], [postReply], [postFile], [endChat], [startProactiveChat]. Every change of state goes to the
 * listeners of [addEventListener] as (type, payload); types: chat_opened, chat_joined, chat_missed,
 * chat_reopened, chat_accepted, chat_ended, chat_handed_off, visitor_message, visitor_typing,
 * operator_message.
 */
package stubs.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import errors.ConversationClosedError
import errors.ErrorCode
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

class ChatBackend {

    fun interface EventListener {
        fun onEvent(type: String, payload: Map<String, Any?>)
    }

    /** One stored message; [sender] is "visitor", "operator" or "system". */
    class StoredMessage(
        val id: String, val clientId: String?, val sender: String, val type: String, val text: String?,
        val time: Long, val params: Map<String, String> = emptyMap(), val fileKey: String? = null
    )

    class StoredFile(val key: String, val conversationId: String, val name: String, val bytes: ByteArray)

    class Transcript(val conversationId: String, val emails: List<String>, val messages: List<StoredMessage>)

    class Category(val id: String, val title: String, val parentCategoryId: String?)

    class Article(val id: String, val title: String, val content: String, val categoryId: String?)

    class ReportedError(val screenName: String, val type: String, val message: String?)

    /**
     * [state]: "waiting" (no operator yet), "connected", "missed", "ended".
     */
    class Conversation(
        val id: String, val chatId: String, val wmsChatId: String, val referenceId: String,
        val screenName: String?, val acknowledgementKey: String?, val request: JsonObject
    ) {
        @Volatile var state = "waiting"
        @Volatile var department: String? = request.str("department")
        @Volatile var operatorId: String? = null
        @Volatile var operatorName: String? = null
        @Volatile var endedBy: String? = null
        @Volatile var draft: String? = null
        @Volatile var visitorRequest: Boolean? = null
        @Volatile var translationLanguage: String? = null
        @Volatile var translationAccepted: Boolean? = null
        @Volatile var leftMessage: String? = null
        @Volatile var rating: Int? = null
        @Volatile var feedback: String? = null
        val joinedSessions = CopyOnWriteArrayList<String>()
        val messages = CopyOnWriteArrayList<StoredMessage>()
    }

    private class Refusal(val status: Int, val code: Int, message: String) : Exception(message)

    private val gson = Gson()
    private val ids = AtomicLong(System.currentTimeMillis())
    private val listeners = CopyOnWriteArrayList<EventListener>()
    private val conversations = ConcurrentHashMap<String, Conversation>()
    private val files = ConcurrentHashMap<String, StoredFile>()
    private val appConfigs = ConcurrentHashMap<String, Map<String, Any?>>()
    private val avatars = ConcurrentHashMap<String, ByteArray>()
    private val categories = CopyOnWriteArrayList<Category>()
    private val articles = CopyOnWriteArrayList<Article>()
    val transcripts = CopyOnWriteArrayList<Transcript>()
    val errorReports = CopyOnWriteArrayList<ReportedError>()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    val baseUrl: String
        get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(): ChatBackend {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.executor = Executors.newFixedThreadPool(4) { task -> Thread(task, "chat-backend").apply { isDaemon = true } }
            .also { pool = it }
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
        pool?.shutdownNow()
    }

    fun addEventListener(listener: EventListener) {
        listeners.add(listener)
    }

    fun conversation(id: String): Conversation? = conversations[id]

    fun conversations(): List<Conversation> = conversations.values.sortedBy { it.id }

    fun conversationByChatId(chatId: String): Conversation? = conversations.values.firstOrNull { it.chatId == chatId }

    fun file(key: String): StoredFile? = files[key]

    fun setAppConfig(appId: String, config: Map<String, Any?>) {
        appConfigs[appId] = config
    }

    fun setAvatar(isBot: Boolean, id: String, image: ByteArray) {
        avatars[(if (isBot) "bots/" else "operators/") + id] = image
    }

    fun addCategory(id: String, title: String, parentCategoryId: String? = null): Category =
        Category(id, title, parentCategoryId).also { categories.add(it) }

    fun addArticle(id: String, title: String, content: String, categoryId: String?): Article =
        Article(id, title, content, categoryId).also { articles.add(it) }

    // region operator side

    fun acceptChat(conversationId: String, operatorId: String, operatorName: String): Conversation {
        val conversation = find(conversationId)
        synchronized(conversation) {
            check(conversation.state == "waiting") { "Conversation $conversationId is ${conversation.state}" }
            conversation.state = "connected"
            conversation.operatorId = operatorId
            conversation.operatorName = operatorName
        }
        emit("chat_accepted", conversation, "operator_id" to operatorId, "operator_name" to operatorName)
        return conversation
    }

    /** Operator side: the operator starts a chat with a visitor of [screenName] by a first (proactive) message [text]. */
    fun startProactiveChat(screenName: String, operatorId: String, operatorName: String, text: String): Conversation {
        val conversation = newConversation(screenName, null, JsonObject())
        conversation.state = "connected"
        conversation.operatorId = operatorId
        conversation.operatorName = operatorName
        operatorMessage(conversation, "text", text, null)
        return conversation
    }

    fun postReply(conversationId: String, text: String): StoredMessage =
        operatorMessage(find(conversationId), "text", text, null)

    fun postFile(conversationId: String, fileName: String, bytes: ByteArray): StoredMessage {
        val conversation = find(conversationId)
        val file = storeFile(conversation, fileName, bytes)
        return operatorMessage(conversation, "file", fileName, file.key)
    }

    fun endChat(conversationId: String) {
        val conversation = find(conversationId)
        synchronized(conversation) {
            check(conversation.state == "waiting" || conversation.state == "connected") { "Conversation $conversationId is ${conversation.state}" }
            conversation.state = "ended"
            conversation.endedBy = "operator"
        }
        emit("chat_ended", conversation, "ended_by" to "operator")
    }

    private fun operatorMessage(conversation: Conversation, type: String, text: String, fileKey: String?): StoredMessage {
        check(conversation.state == "connected") { "No operator has the conversation ${conversation.id}" }
        val message = StoredMessage(nextId(), null, "operator", type, text, System.currentTimeMillis(), fileKey = fileKey)
        conversation.messages.add(message)
        emit(
            "operator_message", conversation, "message_id" to message.id, "message" to text, "type" to type,
            "time" to message.time, "file_url" to fileKey, "sender" to conversation.operatorId,
            "display_name" to conversation.operatorName
        )
        return message
    }
    // endregion

    private fun find(conversationId: String): Conversation =
        conversations[conversationId] ?: throw Refusal(404, INVALID_CONVERSATION_ID, "No conversation $conversationId")

    private fun nextId(): String = ids.incrementAndGet().toString()

    private fun emit(type: String, conversation: Conversation, vararg extra: Pair<String, Any?>) {
        val payload = mapOf(
            "conversation_id" to conversation.id, "chat_id" to conversation.chatId,
            "acknowledgement_key" to conversation.acknowledgementKey, "state" to conversation.state
        ) + extra
        listeners.forEach { it.onEvent(type, payload) }
    }

    private fun storeFile(conversation: Conversation, name: String, bytes: ByteArray): StoredFile =
        StoredFile("files/${nextId()}", conversation.id, name, bytes).also { files[it.key] = it }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.rawPath
            val query = parseQuery(exchange.requestURI.rawQuery)
            val raw = exchange.requestBody.use { it.readBytes() }
            val reply: Any? = route(exchange.requestMethod, path, query, raw)
            if (reply is ByteArray) {
                exchange.responseHeaders.add("Content-Type", "application/octet-stream")
                respond(exchange, 200, reply)
            } else {
                respond(exchange, 200, gson.toJson(mapOf("data" to reply)).toByteArray())
            }
        } catch (refusal: Refusal) {
            val body = mapOf("error" to mapOf("code" to refusal.code, "message" to refusal.message))
            respond(exchange, refusal.status, gson.toJson(body).toByteArray())
        } catch (e: Exception) {
            respond(exchange, 500, gson.toJson(mapOf("error" to mapOf("code" to 500, "message" to e.toString()))).toByteArray())
        }
    }

    private fun respond(exchange: HttpExchange, status: Int, bytes: ByteArray) {
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, query: Map<String, String>, raw: ByteArray): Any? {
        val segments = path.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        if (segments.size < 3 || segments[0] != "visitor" || segments[1] != "v2") throw Refusal(404, 404, "No route $path")
        val s = segments.drop(2)
        fun body(): JsonObject = runCatching { JsonParser.parseString(String(raw, Charsets.UTF_8)).asJsonObject }
            .getOrElse { throw Refusal(400, 400, "Body is not a JSON object") }
        return when {
            method == "GET" && s.size == 3 && s[0] == "apps" && s[2] == "config" ->
                appConfigs[s[1]] ?: throw Refusal(404, 404, "No app ${s[1]}")
            method == "GET" && s.size == 3 && (s[0] == "operators" || s[0] == "bots") && s[2] == "avatar" ->
                avatars[s[0] + "/" + s[1]] ?: throw Refusal(404, 404, "No avatar for ${s[1]}")
            method == "GET" && s.size == 3 && s[1] == "resources" && s[2] == "categories" -> categories.map { category ->
                mapOf(
                    "id" to category.id, "title" to category.title, "parent_category_id" to category.parentCategoryId,
                    "articles_count" to articles.count { it.categoryId == category.id },
                    "sub_categories_count" to categories.count { it.parentCategoryId == category.id }
                )
            }
            method == "GET" && s.size == 3 && s[1] == "resources" && s[2] == "articles" -> {
                val search = query["search"]
                articles.filter { article ->
                    (query["category_id"] == null || article.categoryId == query["category_id"]) &&
                        (search == null || article.title.contains(search, true) || article.content.contains(search, true))
                }.map { describe(it) }
            }
            method == "GET" && s.size == 4 && s[1] == "resources" && s[2] == "articles" ->
                describe(articles.firstOrNull { it.id == s[3] } ?: throw Refusal(404, 404, "No article ${s[3]}"))
            method == "POST" && s.size == 3 && s[0] == "chats" && s[2] == "proactivequestion" -> proactiveQuestion(s[1], body())
            method == "GET" && s.size == 3 && s[0] == "conversations" && s[2] == "messages" -> history(find(s[1]), query)
            method == "POST" && s.size == 3 && s[0] == "conversations" -> conversationAction(find(s[1]), s[2], body())
            method == "POST" && s.size == 2 && s[1] == "conversations" -> open(s[0], body())
            method == "POST" && s.size == 2 && s[1] == "leavemessage" -> leaveMessage(s[0], body())
            method == "POST" && s.size == 2 && s[1] == "errorlogs" -> {
                val report = body()
                errorReports.add(ReportedError(s[0], report.str("type") ?: "", report.str("message")))
                null
            }
            method == "POST" && s.size == 4 && s[1] == "conversations" && s[3] == "join" -> join(find(s[2]), body())
            method == "POST" && s.size == 4 && s[1] == "conversations" && s[3] == "upload" -> {
                val name = query["file_name"] ?: throw Refusal(400, 400, "file_name is missing")
                val file = storeFile(find(s[2]), name, raw)
                mapOf("url" to file.key, "file_name" to name, "size" to raw.size)
            }
            method == "GET" && s.size == 4 && s[1] == "conversations" && s[3] == "download" -> {
                val file = files[query["url"]]
                if (file == null || file.conversationId != find(s[2]).id) throw Refusal(404, 404, "No file ${query["url"]}")
                file.bytes
            }
            else -> throw Refusal(404, 404, "No route $method $path")
        }
    }

    private fun open(screenName: String, body: JsonObject): Map<String, Any?> {
        val missing = listOf("app_key", "visitor_id", "question", "question_id").filter { body.str(it).isNullOrEmpty() }
        if (missing.isNotEmpty()) throw Refusal(400, 400, "Missing: ${missing.joinToString()}")
        val ack = body.str("acknowledgement_key")
        if (byAck(ack)?.let { isOpen(it) } == true) throw Refusal(409, 409, "A conversation for $ack is already open")
        val conversation = newConversation(screenName, ack, body)
        conversation.messages.add(
            StoredMessage(nextId(), body.str("question_id"), "visitor", "question", body.str("question"), System.currentTimeMillis())
        )
        emit("chat_opened", conversation, "question" to body.str("question"))
        return describe(conversation)
    }

    private fun newConversation(screenName: String, ack: String?, body: JsonObject): Conversation {
        val id = nextId()
        val conversation = Conversation(id, "chat_$id", "wms_$id", "visit_$id", screenName, ack, body)
        conversations[id] = conversation
        return conversation
    }

    /** The fields of an opened conversation, as the SDK's ConversationResponse reads them. */
    private fun describe(conversation: Conversation): Map<String, Any?> {
        val queued = conversation.request.str("queue_type")
        return mapOf(
            "id" to conversation.id, "chat_id" to conversation.chatId, "wms_chat_id" to conversation.wmsChatId,
            "reference_id" to conversation.referenceId, "acknowledgement_key" to conversation.acknowledgementKey,
            "queue_type" to queued, "module" to if (queued != null) "chat_queue" else null,
            "department" to conversation.department?.let { mapOf("id" to it) },
            "start_time" to conversation.messages.firstOrNull()?.time,
            "current_position" to if (queued != null) waitingBefore(conversation) + 1 else null,
            "status" to conversation.state
        )
    }

    private fun describe(article: Article): Map<String, Any?> =
        mapOf("id" to article.id, "title" to article.title, "content" to article.content, "category_id" to article.categoryId)

    /** The latest conversation opened under the acknowledgement key [ack]. */
    private fun byAck(ack: String?): Conversation? =
        conversations.values.filter { ack != null && it.acknowledgementKey == ack }.maxByOrNull { it.id.toLong() }

    private fun waitingBefore(conversation: Conversation): Int =
        conversations.values.count { it.state == "waiting" && it.id.toLong() < conversation.id.toLong() }

    private fun leaveMessage(screenName: String, body: JsonObject): Map<String, Any?> {
        val ack = body.str("acknowledgement_key")
        val existing = byAck(ack)
        if (existing != null && existing.state == "ended") {
            throw Refusal(409, CONVERSATION_CLOSED, "The conversation ${existing.id} is closed")
        }
        val conversation = existing ?: newConversation(screenName, ack, body)
        conversation.state = "missed"
        conversation.leftMessage = body.str("visitor_message")
        conversation.messages.add(
            StoredMessage(nextId(), body.str("message_id"), "visitor", "left_message", body.str("visitor_message"), System.currentTimeMillis())
        )
        emit("chat_missed", conversation, "visitor_message" to conversation.leftMessage)
        return describe(conversation)
    }

    private fun join(conversation: Conversation, body: JsonObject): Any? {
        val session = body.str("session_id") ?: throw Refusal(400, 400, "session_id is missing")
        if (conversation.state == "ended") throw Refusal(409, CONVERSATION_CLOSED, "The conversation ${conversation.id} is closed")
        conversation.joinedSessions.add(session)
        emit("chat_joined", conversation, "session_id" to session)
        return null
    }

    private fun proactiveQuestion(chatId: String, body: JsonObject): Any? {
        val conversation = conversationByChatId(chatId) ?: throw Refusal(404, INVALID_CONVERSATION_ID, "No chat $chatId")
        conversation.messages.add(
            StoredMessage(nextId(), null, "visitor", "question", body.str("question"), body.str("time")?.toLongOrNull() ?: System.currentTimeMillis())
        )
        return describe(conversation)
    }

    /**
     * The conversation's messages older than `before` (all when absent): the newest `limit` (20 when absent) of them,
     * oldest first, shaped as the push socket sends a message; `more` when older ones remain.
     */
    private fun history(conversation: Conversation, query: Map<String, String>): Map<String, Any?> {
        val before = query["before"]?.toLongOrNull() ?: Long.MAX_VALUE
        val older = conversation.messages.filter { it.time < before }.sortedBy { it.time }
        val page = older.takeLast(query["limit"]?.toIntOrNull()?.takeIf { it > 0 } ?: 20)
        return mapOf("more" to (older.size > page.size), "messages" to page.map { message ->
            mapOf(
                "msgid" to (message.clientId ?: message.id), "msg" to message.text, "msg_type" to message.type, "time" to message.time,
                "sender" to if (message.sender == "visitor") conversation.id else conversation.operatorId ?: message.sender,
                "dname" to if (message.sender == "operator") conversation.operatorName else null,
                "attachment" to message.fileKey?.let { mapOf("url" to it, "file_name" to message.text) }
            )
        })
    }

    private fun isOpen(conversation: Conversation): Boolean = conversation.state == "waiting" || conversation.state == "connected"

    private fun refuseClosed(conversation: Conversation): Nothing =
        throw Refusal(409, CONVERSATION_CLOSED, "The conversation ${conversation.id} is ${conversation.state}")

    private fun conversationAction(conversation: Conversation, action: String, body: JsonObject): Any? = synchronized(conversation) {
        when (action) {
            "messages", "calls" -> {
                if (!isOpen(conversation)) refuseClosed(conversation)
                if (action == "calls" && conversation.state != "connected") refuseClosed(conversation)
                val params = body.getAsJsonObject("params")?.entrySet()?.associate { it.key to it.value.asString }.orEmpty()
                val text = if (action == "calls") body.str("department") else body.str("message")
                val message = StoredMessage(
                    nextId(), body.str("message_id"), "visitor", if (action == "calls") "call_request" else params["type"] ?: "text",
                    text, System.currentTimeMillis(), params
                )
                conversation.messages.add(message)
                emit("visitor_message", conversation, "message_id" to message.id, "client_message_id" to message.clientId,
                    "message" to text, "type" to message.type, "time" to message.time)
                mapOf("message_id" to message.id, "client_message_id" to message.clientId, "time" to message.time)
            }
            "end", "cancel" -> {
                if (!isOpen(conversation) || (action == "cancel" && conversation.state != "waiting")) refuseClosed(conversation)
                conversation.state = "ended"
                conversation.endedBy = if (body.get("timeout")?.asBoolean == true) "timeout" else "visitor"
                emit("chat_ended", conversation, "ended_by" to conversation.endedBy)
                mapOf("status" to conversation.state)
            }
            "status" -> {
                if (body.get("missed")?.asBoolean == true && conversation.state == "waiting") {
                    conversation.state = "missed"
                    emit("chat_missed", conversation)
                }
                mapOf("status" to conversation.state)
            }
            "transcript" -> {
                val emails = body.getAsJsonArray("emails")?.map { it.asString }.orEmpty()
                if (emails.isEmpty() || emails.any { !it.contains('@') }) throw Refusal(400, 400, "No valid e-mail address")
                transcripts.add(Transcript(conversation.id, emails, conversation.messages.toList()))
                mapOf("emails" to emails.size, "messages" to conversation.messages.size)
            }
            "handoff" -> {
                if (!isOpen(conversation)) refuseClosed(conversation)
                conversation.state = "waiting"
                conversation.operatorId = null
                conversation.operatorName = null
                conversation.department = body.str("department_id") ?: conversation.department
                emit("chat_handed_off", conversation, "department_id" to conversation.department)
                describe(conversation)
            }
            "visitorrequest" -> {
                if (!isOpen(conversation)) refuseClosed(conversation)
                conversation.visitorRequest = body.get("accepted")?.asBoolean
                null
            }
            "draft" -> {
                if (!isOpen(conversation)) refuseClosed(conversation)
                conversation.draft = body.str("text")
                emit("visitor_typing", conversation, "text" to conversation.draft)
                null
            }
            "feedback" -> {
                conversation.rating = body.get("rating")?.asInt?.takeIf { it > 0 }
                conversation.feedback = body.str("feedback")
                null
            }
            "translationconsent" -> {
                conversation.translationLanguage = body.str("language")
                conversation.translationAccepted = body.get("accepted")?.asBoolean
                null
            }
            "reopen" -> {
                if (isOpen(conversation)) throw Refusal(409, 409, "The conversation ${conversation.id} is still open")
                conversation.state = "waiting"
                conversation.endedBy = null
                conversation.messages.add(
                    StoredMessage(nextId(), body.str("question_id"), "visitor", "question", body.str("message"), System.currentTimeMillis())
                )
                emit("chat_reopened", conversation, "question" to body.str("message"))
                describe(conversation)
            }
            else -> throw Refusal(404, 404, "No action $action")
        }
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    companion object {
        /** Error codes of the refusals the SDK tells apart, as the SDK knows them. */
        val INVALID_CONVERSATION_ID = ErrorCode.INVALID_CONVERSATION_ID.code
        val CONVERSATION_CLOSED = ConversationClosedError().code!!
    }
}

private fun JsonObject.str(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString
