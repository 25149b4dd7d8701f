package pi

import android.annotation.SuppressLint
import android.app.Application
import android.content.ContentResolver
import android.content.ContentValues
import android.database.ContentObserver
import com.google.gson.JsonParser
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.conversations.data.local.ConversationDao
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData
import com.zoho.livechat.android.provider.ChatContract
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import json.GsonProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import listeners.MessageSendListener
import mappers.toMessage
import mappers.toMessageEntity
import messagecache.ChatRepository
import network.ApiClient
import network.ApiEndpoints
import tasks.SendMessageThread
import visitor.VisitorInfoRepository
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Hashtable
import java.util.concurrent.ConcurrentHashMap

/**
 * The messages of all chats: read and written in the SDK's database (ChatProvider's messages table),
 * observed as flows that emit on every change of that table, and sent through the network layer.
 *
 * "User id" and "visitor id" are the chat's visitor id (its conversation's id on the server), as
 * stored in the VISITOR_ID column.
 */
class MessagesRepository private constructor(private val application: Application) {

    private val chatRepository = ChatRepository()
    private val uri = ChatContract.Messages.CONTENT_URI

    /** Upload progress in percent, by message id, with the chat of the message. */
    private val progress = MutableStateFlow<Map<String, Pair<String?, Int>>>(emptyMap())

    /** Chat and message ids of the messages being sent now. */
    private val sending = ConcurrentHashMap.newKeySet<Pair<String?, String>>()

    /** The last sync: (completed, chat id, more data available). */
    private val syncState = MutableStateFlow(Triple(false, "", false))

    private fun app(): Application = MobilistenInitProvider.application() ?: application

    private fun resolver(): ContentResolver = app().contentResolver

    private fun visitorInfo(): VisitorInfoRepository = VisitorInfoRepository.create(app())

    // region reading

    suspend fun getMessagesByChat(chatId: String?, messageId: String?): SalesIQResult<List<Message>> = io {
        val chat = chatId ?: throw IllegalArgumentException("No chat id")
        if (messageId == null) query("CHAT_ID=?", arrayOf(chat)) else query("CHAT_ID=? AND MESSAGE_ID=?", arrayOf(chat, messageId))
    }

    /** The messages of [type] (all types when null) in the chat [chatId], of the visitor [userId] when given. */
    suspend fun observeMessagesByType(chatId: String?, userId: String?, type: Message.MessageType?): SalesIQResult<Flow<List<Message>>> =
        attempt {
            val filters = listOfNotNull(
                "CHAT_ID=?" to (chatId ?: throw IllegalArgumentException("No chat id")),
                userId?.let { "VISITOR_ID=?" to it },
                type?.let { "MESSAGE_TYPE=?" to it.stringValue }
            )
            observe(filters.joinToString(" AND ") { it.first }, filters.map { it.second }.toTypedArray())
        }

    fun observeChatMessages(userId: String?, chatId: String): SalesIQResult<Flow<List<Message>>> = attempt {
        if (userId == null) observe("CHAT_ID=?", arrayOf(chatId)) else observe("CHAT_ID=? AND VISITOR_ID=?", arrayOf(chatId, userId))
    }

    suspend fun getAllMessages(): SalesIQResult<List<Message>> = io { query(null, null) }

    /** The stored message; the backend has no message lookup, so [remoteFetch] finds nothing more. */
    suspend fun loadMessage(chatId: String?, messageId: String?, remoteFetch: Boolean): SalesIQResult<Message> = io {
        find(messageId, chatId) ?: throw NoSuchElementException("Message $messageId is not stored")
    }

    suspend fun observeMessages(): SalesIQResult<Flow<List<Message>>> = attempt { observe(null, null) }

    suspend fun getMessageText(messageId: String?): SalesIQResult<String?> = io { stored(messageId).message }

    suspend fun hasMessageType(messageId: String?, type: Message.MessageType?): SalesIQResult<Boolean> = io {
        stored(messageId).messageType == type
    }

    suspend fun isMessageDelivered(messageId: String?, chatId: String?): SalesIQResult<Boolean> = io {
        stored(messageId, chatId).status == Message.MessageStatus.Sent
    }

    /** The upload progress of the messages of [chatId] being sent; a message leaves the list when its send ends. */
    fun getMessageProgress(chatId: String): SalesIQResult<Flow<List<MessageProgress>>> = SalesIQResult.success(
        progress.map { all -> all.filter { it.value.first == chatId }.map { MessageProgress(it.key, it.value.second) } }
            .distinctUntilChanged()
    )

    /** Stored messages map to [Message] without further settings. */
    fun getMessageConfig(): Any? = null

    // endregion

    // region writing

    suspend fun updateMessage(message: Message?, checkDuplicates: Boolean): SalesIQResult<Unit> = io {
        store(message ?: throw IllegalArgumentException("No message"), checkDuplicates)
    }

    /** Stores each message; with [checkDuplicates], a message already stored is kept as it is. */
    suspend fun updateMessages(messages: List<Message>?, checkDuplicates: Boolean?): SalesIQResult<Unit> = io {
        messages.orEmpty().forEach { store(it, checkDuplicates == true) }
    }

    suspend fun editMessageText(messageId: String?, newText: String?): SalesIQResult<Unit> = io {
        update(messageId, null, ContentValues().apply { put("MESSAGE", newText) })
    }

    suspend fun changeMessageType(messageId: String?, type: Message.MessageType?): SalesIQResult<Unit> = io {
        val newType = type ?: throw IllegalArgumentException("No message type")
        update(messageId, null, ContentValues().apply { put("MESSAGE_TYPE", newType.stringValue) })
    }

    /** Removes the message's attachment when it is the one whose url (or file name) is [attachmentId]. */
    suspend fun deleteMessageAttachment(messageId: String?, attachmentId: String?): SalesIQResult<Unit> = io {
        val attachment = stored(messageId).attachment
        if (attachment == null || (attachmentId != null && attachmentId != attachment.url && attachmentId != attachment.fileName)) {
            throw NoSuchElementException("Message $messageId has no attachment $attachmentId")
        }
        update(messageId, null, ContentValues().apply { putNull("ATTACHMENT") })
    }

    suspend fun updateMessageExtras(messageId: String?, chatId: String?, extras: Message.Extras?): SalesIQResult<Unit> = io {
        update(messageId, chatId, ContentValues().apply { put("EXTRAS", extras?.let { json(it) }) })
    }

    suspend fun replyToMessage(chatId: String?, messageId: String?, responded: Message.RespondedMessage?): SalesIQResult<Unit> = io {
        update(messageId, chatId, ContentValues().apply { put("RESPONDED_MESSAGE", responded?.let { json(it) }) })
    }

    /** Gives the message [messageId] of [type] (any type when null) the status [newStatus]. */
    suspend fun setMessageStatusByType(messageId: String?, type: Message.MessageType?, newStatus: Message.MessageStatus?): SalesIQResult<Unit> =
        io {
            val id = messageId ?: throw IllegalArgumentException("No message id")
            val status = newStatus ?: throw IllegalArgumentException("No status")
            val (selection, args) = if (type == null) "MESSAGE_ID=?" to arrayOf(id) else "MESSAGE_ID=? AND MESSAGE_TYPE=?" to arrayOf(id, type.stringValue)
            updateWhere(selection, args, ContentValues().apply { put("STATUS", status.ordinal) })
        }

    /** Gives the message [messageId] (of the visitor [userId] when given) the status [newStatus]. */
    suspend fun setMessageStatusByUser(messageId: String?, userId: String?, newStatus: Message.MessageStatus?): SalesIQResult<Unit> = io {
        val id = messageId ?: throw IllegalArgumentException("No message id")
        val status = newStatus ?: throw IllegalArgumentException("No status")
        val (selection, args) = if (userId == null) "MESSAGE_ID=?" to arrayOf(id) else "MESSAGE_ID=? AND VISITOR_ID=?" to arrayOf(id, userId)
        updateWhere(selection, args, ContentValues().apply { put("STATUS", status.ordinal) })
    }

    /** A pending action leaves the message sending, a done one sent; returns the message as stored now. */
    suspend fun updateMessageStatus(messageId: String?, chatId: String?, status: Message.MessageActionStatus?): SalesIQResult<Message> = io {
        val newStatus = when (status ?: throw IllegalArgumentException("No status")) {
            Message.MessageActionStatus.Pending -> Message.MessageStatus.Sending
            Message.MessageActionStatus.Done -> Message.MessageStatus.Sent
        }
        update(messageId, chatId, ContentValues().apply { put("STATUS", newStatus.ordinal) })
        stored(messageId, chatId)
    }

    // endregion

    // region read marks

    /** Marks the chat's messages read, up to [messageId] when given; an opened chat also has no unread count left. */
    suspend fun markChatRead(chatId: String?, messageId: String?, isOpened: Boolean?): SalesIQResult<Unit> = io {
        markReadUpTo(chatId ?: throw IllegalArgumentException("No chat id"), messageId)
        if (isOpened == true) ConversationDao.getInstance().updateConversation(chatId, unreadCount = 0).orThrow()
    }

    /** Marks the chat's messages up to [messageId] read; [unreadCount] is the chat's unread count left, when given. */
    fun markMessageAsRead(chatId: String, messageId: String, unreadCount: Int?): SalesIQResult<Unit> = attempt {
        markReadUpTo(chatId, messageId)
        if (unreadCount != null) ConversationDao.getInstance().updateConversation(chatId, unreadCount = unreadCount).orThrow()
    }

    suspend fun markMessageSeen(messageId: String?): SalesIQResult<Unit> = io {
        update(messageId, null, ContentValues().apply { put("READ_STATUS", true) })
    }

    suspend fun setMessageUnread(messageId: String?, markUnread: Boolean): SalesIQResult<Unit> = io {
        update(messageId, null, ContentValues().apply { put("READ_STATUS", !markUnread) })
    }

    private fun markReadUpTo(chatId: String, messageId: String?) {
        val values = ContentValues().apply { put("READ_STATUS", true) }
        if (messageId == null) {
            updateWhere("CHAT_ID=?", arrayOf(chatId), values)
        } else {
            val time = stored(messageId, chatId).serverTime
            updateWhere("CHAT_ID=? AND SERVER_TIME<=?", arrayOf(chatId, time.toString()), values)
        }
    }

    // endregion

    // region deleting

    suspend fun deleteChatMessages(chatId: String?): SalesIQResult<Unit> = io {
        resolver().delete(uri, "CHAT_ID=?", arrayOf(chatId ?: throw IllegalArgumentException("No chat id")))
        Unit
    }

    suspend fun deleteMessage(message: Message?): SalesIQResult<Unit> = io {
        val stored = message ?: throw IllegalArgumentException("No message")
        val chatId = stored.chatId ?: throw IllegalArgumentException("No chat id")
        if (resolver().delete(uri, "CHAT_ID=? AND MESSAGE_ID=?", arrayOf(chatId, stored.id)) == 0) {
            throw NoSuchElementException("Message ${stored.id} is not stored")
        }
    }

    /** Deletes the messages of the chat whose ids are listed, comma-separated, in [messageIds]; [extras] is not matched. */
    suspend fun removeMessages(chatId: String?, messageIds: String?, extras: String?): SalesIQResult<Unit> = io {
        val chat = chatId ?: throw IllegalArgumentException("No chat id")
        val ids = messageIds.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        if (ids.isNotEmpty()) {
            resolver().delete(uri, "CHAT_ID=? AND MESSAGE_ID IN (${ids.joinToString(",") { "?" }})", (listOf(chat) + ids).toTypedArray())
        }
    }

    /** Deletes the messages of the chat [chatId] and of the visitor [visitorId]. */
    suspend fun deleteMessages(chatId: String, visitorId: String?): SalesIQResult<Unit> = io {
        if (visitorId == null) resolver().delete(uri, "CHAT_ID=?", arrayOf(chatId))
        else resolver().delete(uri, "CHAT_ID=? OR VISITOR_ID=?", arrayOf(chatId, visitorId))
        Unit
    }

    // endregion

    // region sending

    /**
     * Stores the message as sending (uploading when there are [files]) under [messageId] (the local id
     * the chat gave it; a new one when null), uploads the files, sends it to the chat's conversation and
     * marks it sent, or failed when any step fails. [sessionId] goes with the message when given.
     */
    suspend fun sendMessage(
        chatId: String?,
        visitorId: String?,
        text: String?,
        messageId: String?,
        sessionId: String?,
        type: Message.MessageType?,
        attachment: Message.Attachment?,
        extras: Message.Extras?,
        respondedMessage: Message.RespondedMessage?,
        files: List<File?>?
    ): SalesIQResult<Unit> = io {
        val chat = LiveChatUtil.getChat(chatId ?: throw IllegalArgumentException("No chat id"))
        val uploads = files.orEmpty().filterNotNull()
        val time = System.currentTimeMillis()
        val visitor = visitorInfo()
        val message = Message(
            chat?.convID, visitorId ?: chat?.visitorid, chatId, type ?: Message.MessageType.Text,
            if (uploads.isEmpty()) Message.MessageStatus.Sending else Message.MessageStatus.Uploading,
            messageId?.takeIf { it.isNotEmpty() } ?: time.toString(), null, text, null, attachment, time, time,
            LiveChatUtil.getAnnonID(), visitor.getName(), null,
            extras = extras, respondedMessage = respondedMessage, isRead = true
        )
        store(message, false)
        transmit(message, uploads, sessionId)
    }

    /** Sends the stored message again, uploading its local file first when it has not been uploaded. */
    suspend fun resendMessage(messageId: String?, chatId: String?): SalesIQResult<Unit> = io {
        resend(stored(messageId, chatId))
    }

    /** Sends every stored message still waiting to be sent; fails with the first failure after trying all. */
    suspend fun flushPendingMessages(): SalesIQResult<Unit> = io {
        val pending = query("STATUS=?", arrayOf(Message.MessageStatus.Sending.ordinal.toString()))
            .filter { (it.chatId to it.id) !in sending }
        pending.map { message -> attempt { resend(message) } }.firstOrNull { !it.isSuccess }?.let { throw it.error!! }
    }

    private suspend fun resend(message: Message) {
        val file = message.attachment?.takeIf { it.url == null }
            ?.let { it.path ?: message.extras?.localFilePath }?.let { File(it) }
        setStatus(message, if (file == null) Message.MessageStatus.Sending else Message.MessageStatus.Uploading)
        transmit(message, listOfNotNull(file), null)
    }

    private fun transmit(message: Message, files: List<File>, sessionId: String?) {
        val key = message.chatId to message.id
        if (!sending.add(key)) throw IllegalStateException("Message ${message.id} is being sent")
        try {
            val stored = LiveChatUtil.getChat(message.chatId)
            val chat = stored ?: SalesIQChat(message.conversationId, message.chatId, message.visitorId, message.clientTime, 2)
            if (chat.visitorid == null) chat.visitorid = message.visitorId
            val params = Hashtable<String, String>()
            if (message.messageType != Message.MessageType.Text) params["type"] = message.messageType.stringValue
            sessionId?.let { params["session_id"] = it }
            var attachment = message.attachment
            if (files.isNotEmpty()) {
                val urls = files.map { upload(chat, message, it) }
                val first = files.first()
                attachment = (attachment ?: Message.Attachment(first.length(), first.name, first.absolutePath, null, null, null))
                    .copy(url = urls.first())
                update(message.id, message.chatId, ContentValues().apply { put("ATTACHMENT", json(attachment)) })
                params["url"] = urls.joinToString(",")
            }
            attachment?.let { sent ->
                sent.url?.let { params["url"] = params["url"] ?: it }
                sent.fileName?.let { params["file_name"] = it }
                params["size"] = sent.size.toString()
            }
            send(chat, message, params)
            setStatus(message, Message.MessageStatus.Sent)
        } catch (e: Exception) {
            setStatus(message, Message.MessageStatus.Failure)
            throw e
        } finally {
            sending.remove(key)
            progress.update { it - message.id }
        }
    }

    /** Runs the send task and waits for it; a refusal it reports is thrown. */
    private fun send(chat: SalesIQChat, message: Message, params: Hashtable<String, String>) {
        var refusal: Exception? = null
        val task = SendMessageThread(chat, visitorInfo().getVisitorId(), message.message, message.id)
        if (params.isNotEmpty()) task.setParams(params)
        task.setListener(object : MessageSendListener {
            override fun markMessageFailed(chatId: String, messageId: String) {
                refusal = IOException("Message $messageId of $chatId was not sent")
            }

            override fun onChatStatusCheck(chatId: String, messageId: String) {
                refusal = IllegalStateException("The conversation of $chatId is closed; message $messageId was not sent")
            }

            override fun onSendMessage(text: String, trimmed: Boolean) = Unit
        })
        task.start()
        task.join()
        refusal?.let { throw it }
    }

    /** Uploads [file] to the chat's conversation, reporting progress; returns the url the backend keeps it under. */
    private fun upload(chat: SalesIQChat, message: Message, file: File): String {
        val screenName = visitorInfo().getScreenName() ?: throw IllegalStateException("No screen name to upload to")
        val conversationId = chat.visitorid ?: throw IllegalStateException("No conversation to upload to")
        val connection = URL(ApiEndpoints.upload(screenName, conversationId, file.name)).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Content-Type", "application/octet-stream")
            connection.setFixedLengthStreamingMode(file.length())
            val total = file.length().coerceAtLeast(1L)
            var written = 0L
            progress.update { it + (message.id to (message.chatId to 0)) }
            connection.outputStream.use { output ->
                file.inputStream().use { input ->
                    val buffer = ByteArray(8 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        written += read
                        progress.update { it + (message.id to (message.chatId to (written * 100 / total).toInt())) }
                    }
                }
            }
            val code = connection.responseCode
            val reply = (if (code < 400) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() }
            if (code !in 200..299) throw IOException("Upload of ${file.name} refused: HTTP $code $reply")
            return JsonParser.parseString(reply).asJsonObject.getAsJsonObject("data").get("url").asString
        } finally {
            connection.disconnect()
        }
    }

    private fun setStatus(message: Message, status: Message.MessageStatus) {
        update(message.id, message.chatId, ContentValues().apply { put("STATUS", status.ordinal) })
    }

    // endregion

    // region conversation ids and sync

    /**
     * Moves what is stored under the acknowledgement key [acknowledgementKey] to the server's ids (only
     * the non-null ones): the messages with [updateMessages] (also [messageId] and [uniqueId] when given),
     * the chat's row with [updateChat]; [updateQuestion] marks the question message sent.
     */
    suspend fun updateConversationIds(
        acknowledgementKey: String?,
        visitorId: String?,
        chatId: String?,
        wmsChatId: String?,
        messageId: Any?,
        uniqueId: Any?,
        updateChat: Boolean,
        updateMessages: Boolean,
        updateQuestion: Boolean
    ): SalesIQResult<Unit> = io {
        val ack = acknowledgementKey ?: throw IllegalArgumentException("No acknowledgement key")
        if (updateMessages) {
            val values = ContentValues()
            visitorId?.let { values.put("VISITOR_ID", it) }
            chatId?.let { values.put("CHAT_ID", it) }
            wmsChatId?.let { values.put("R_CHAT_ID", it) }
            messageId?.let { values.put("MESSAGE_ID", it.toString()) }
            uniqueId?.let { values.put("UNIQUE_ID", it.toString()) }
            resolver().update(uri, values, "ACKNOWLEDGEMENT_KEY=?", arrayOf(ack))
        }
        if (updateChat) {
            val values = ContentValues()
            visitorId?.let { values.put("VISITORID", it) }
            chatId?.let { values.put("CHATID", it) }
            wmsChatId?.let { values.put("RCHATID", it) }
            resolver().update(ChatContract.Conversations.CONTENT_URI, values, "CONVID=?", arrayOf(ack))
        }
        if (updateQuestion) {
            val values = ContentValues().apply { put("STATUS", Message.MessageStatus.Sent.ordinal) }
            resolver().update(uri, values, "ACKNOWLEDGEMENT_KEY=? AND MESSAGE_TYPE=?", arrayOf(ack, Message.MessageType.Question.stringValue))
        }
    }

    /**
     * With [currentTime] and the conversation's server id ([userId]): fetches the page of the chat's messages older
     * than [currentTime] from the server into the store; more data is available when the server holds older ones.
     * Otherwise what the local store holds for the chat: more data is available when older messages are stored.
     */
    suspend fun fetchMessageSyncData(
        chatId: String?,
        userId: String?,
        convId: String?,
        rchatId: String?,
        currentTime: Long?,
        currentTimeID: Long?,
        isTrigger: Boolean,
        allMsgs: Boolean
    ): SalesIQResult<MessageSyncData> = io {
        val chat = chatId ?: throw IllegalArgumentException("No chat id")
        syncState.value = Triple(false, chat, false)
        val more = if (currentTime != null && userId != null) fetchOlderMessages(chat, userId, currentTime) else
            (resolver().query(uri, arrayOf("_id"), "CHAT_ID=? AND SERVER_TIME<?", arrayOf(chat, (currentTime ?: Long.MAX_VALUE).toString()), null)
                ?.use { it.count } ?: 0) > 0
        MessageSyncData(more).also { syncState.value = Triple(true, chat, it.moreDataAvailable) }
    }

    /** Stores the server's page of messages of [chatId] older than [before]; true when the server holds older ones. */
    private suspend fun fetchOlderMessages(chatId: String, conversationId: String, before: Long): Boolean {
        val reply = ApiClient.get { ApiEndpoints.conversationMessages(conversationId, before, PAGE_SIZE) }
        val page = reply.data?.asJsonObject ?: throw IOException("Messages of $conversationId not fetched: ${reply.errorMessage}", reply.failure)
        val chat = LiveChatUtil.getChat(chatId)
        page.getAsJsonArray("messages").forEach { element ->
            val table = GsonProvider.getGson().fromJson<Hashtable<String, Any?>>(element, Hashtable::class.java)
            chatRepository.insertMessage(table.toMessageEntity(chatId, chat), keepExisting = true).orThrow()
        }
        return page.get("more")?.asBoolean == true
    }

    /** The last sync: whether it completed, its chat id and whether more data was available. */
    suspend fun getMessageSyncState(): SalesIQResult<Triple<Boolean, String, Boolean>> = SalesIQResult.success(syncState.value)

    // endregion

    // region store access

    private fun query(selection: String?, args: Array<String>?): List<Message> {
        val application = app()
        val gson = GsonProvider.getGson()
        return resolver().query(uri, null, selection, args, ORDER)?.use { cursor ->
            generateSequence { if (cursor.moveToNext()) chatRepository.toEntity(cursor) else null }.toList()
        }.orEmpty().map { it.toMessage(application, gson) }
    }

    /** Emits the matching messages now and again after every change of the messages table. */
    private fun observe(selection: String?, args: Array<String>?): Flow<List<Message>> = callbackFlow {
        val resolver = resolver()
        val observer = object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) {
                trySend(Unit)
            }
        }
        resolver.registerContentObserver(uri, true, observer)
        trySend(Unit)
        awaitClose { resolver.unregisterContentObserver(observer) }
    }.conflate().map { query(selection, args) }.distinctUntilChanged().flowOn(Dispatchers.IO)

    private fun find(messageId: String?, chatId: String?): Message? {
        val id = messageId ?: throw IllegalArgumentException("No message id")
        return (if (chatId == null) query("MESSAGE_ID=?", arrayOf(id)) else query("CHAT_ID=? AND MESSAGE_ID=?", arrayOf(chatId, id)))
            .firstOrNull()
    }

    private fun stored(messageId: String?, chatId: String? = null): Message =
        find(messageId, chatId) ?: throw NoSuchElementException("Message $messageId is not stored")

    private fun update(messageId: String?, chatId: String?, values: ContentValues) {
        val id = messageId ?: throw IllegalArgumentException("No message id")
        val count = if (chatId == null) updateWhere("MESSAGE_ID=?", arrayOf(id), values)
        else updateWhere("CHAT_ID=? AND MESSAGE_ID=?", arrayOf(chatId, id), values)
        if (count == 0) throw NoSuchElementException("Message $messageId is not stored")
    }

    private fun updateWhere(selection: String, args: Array<String>, values: ContentValues): Int =
        resolver().update(uri, values, selection, args)

    private suspend fun store(message: Message, keepExisting: Boolean) {
        chatRepository.insertMessage(message.toEntity(), keepExisting).orThrow()
    }

    private fun Message.toEntity(): MessageEntity {
        val chat = LiveChatUtil.getChat(chatId)
        return MessageEntity(
            conversationId ?: chat?.convID, visitorId ?: chat?.visitorid, chatId ?: throw IllegalArgumentException("No chat id"),
            chat?.rchatid, conversationId, messageType.stringValue, status.ordinal, id, uniqueID, message, sender, displayName,
            attachment?.let { json(it) }, meta?.let { json(it) }, respondedMessage?.let { json(it) }, isBot,
            extras?.let { json(it) }, isRead, comment, MessageEntity.Time(serverTime, clientTime, sequenceId ?: -1L)
        )
    }

    private fun json(value: Any): String = GsonProvider.getGson().toJson(value)

    private fun <T> SalesIQResult<T>.orThrow(): T? = if (isSuccess) data else throw error!!

    private suspend fun <T> io(block: suspend () -> T): SalesIQResult<T> = withContext(Dispatchers.IO) { attempt { block() } }

    private inline fun <T> attempt(block: () -> T): SalesIQResult<T> = try {
        SalesIQResult.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        SalesIQResult.failure(e)
    }

    // endregion

    companion object {
        private const val ORDER = "SERVER_TIME ASC, CLIENT_TIME ASC"

        /** Messages fetched per load-more. */
        private const val PAGE_SIZE = 20

        /** Holds only the Application, which lives as long as the process. */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: MessagesRepository? = null

        /** The first Application passed creates the single instance. */
        @JvmStatic
        fun getInstance(application: Application): MessagesRepository =
            instance ?: synchronized(this) { instance ?: MessagesRepository(application).also { instance = it } }
    }
}
