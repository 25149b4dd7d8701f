/*
 * Stores and reads message rows through the application's ContentResolver, converting each
 * MessageEntity to ContentValues with toValues and back from a Cursor with toEntity. Every suspend
 * method except getMessages runs through io, so the work happens on the IO dispatcher and any
 * exception comes back as a failed SalesIQResult. Inserts and replacements find a row by its chat
 * id together with its message id. Every call needs MobilistenInitProvider to have an application,
 * because resolver() is looked up again on each use.
 */
package messagecache

import android.content.ContentResolver
import android.content.ContentValues
import android.database.Cursor
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.domain.entities.Message.MessageStatus
import com.zoho.livechat.android.modules.messages.domain.entities.Message.MessageType
import com.zoho.livechat.android.provider.ChatContract
import com.zoho.livechat.android.provider.MobilistenInitProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

/** The local message store: rows of [ChatContract.Messages] through ChatProvider. */
class ChatRepository {

    /**
     * Every query, update, insert and delete here targets this single messages table URI.
     */
    private val uri = ChatContract.Messages.CONTENT_URI

    /**
     * Throws when no application is registered; io turns that into a failure, but the flow from
     * getMessages calls this only when collected, so there the exception reaches the collector.
     */
    private fun resolver(): ContentResolver =
        MobilistenInitProvider.application()?.contentResolver ?: throw IllegalStateException("No application")

    /**
     * Runs the block with the resolver as receiver, so the block can call query, update and insert
     * directly.
     */
    private suspend fun <T> io(block: ContentResolver.() -> T): SalesIQResult<T> = withContext(Dispatchers.IO) {
        try {
            SalesIQResult.success(resolver().block())
        } catch (e: Exception) {
            SalesIQResult.failure(e)
        }
    }

    /** The messages of [type] stored under the acknowledgement key [ack] or the chat [chatId], oldest first. */
    suspend fun getMessages(ack: String?, chatId: String?, type: MessageType): SalesIQResult<Flow<List<MessageEntity>>> {
        // For example, ack "a1" with a null chatId gives "MESSAGE_TYPE=? AND
        // (ACKNOWLEDGEMENT_KEY=?)" with args [type, "a1"]; with both ids the two conditions are
        // joined by OR.
        val ids = listOfNotNull(ack?.let { "ACKNOWLEDGEMENT_KEY=?" to it }, chatId?.let { "CHAT_ID=?" to it })
        if (ids.isEmpty()) return SalesIQResult.failure(IllegalArgumentException("No acknowledgement key or chat id"))
        val selection = "MESSAGE_TYPE=? AND (" + ids.joinToString(" OR ") { it.first } + ")"
        val args = arrayOf(type.stringValue) + ids.map { it.second }
        // The query runs once, when the flow is collected, and emits a single list; later changes
        // to the table are not emitted.
        return SalesIQResult.success(flow { emit(resolver().query(selection, args, "SERVER_TIME ASC")) }.flowOn(Dispatchers.IO))
    }

    /**
     * The LIMIT is added to the sort order, so this returns only the row with the greatest
     * SERVER_TIME, or null when the chat has no rows.
     */
    suspend fun getLatestMessage(chatId: String): SalesIQResult<MessageEntity?> =
        io { query("CHAT_ID=?", arrayOf(chatId), "SERVER_TIME DESC LIMIT 1").firstOrNull() }

    /** Stores [entity]; a row with its chat and message id is replaced, unless [keepExisting] keeps it. */
    suspend fun insertMessage(entity: MessageEntity, keepExisting: Boolean = false): SalesIQResult<Unit> = io {
        val (selection, args) = rowOf(entity)
        // With keepExisting, matching rows are only counted, so an existing row stays unchanged; a
        // null cursor counts as zero.
        val updated = if (keepExisting) {
            query(uri, arrayOf("_id"), selection, args, null)?.use { it.count } ?: 0
        } else {
            update(uri, toValues(entity), selection, args)
        }
        // A zero count, from the update or from the row count, means no row matched, so a new row
        // is inserted.
        if (updated == 0) insert(uri, toValues(entity))
    }

    /** Replaces the stored row of [old] by [new]; fails when [old] is not stored. */
    suspend fun replaceMessage(old: MessageEntity, new: MessageEntity): SalesIQResult<Unit> {
        // toValues(new) writes every column, so the row can take on new chat and message ids; the
        // returned count shows whether old matched any row.
        val result = io { val (selection, args) = rowOf(old); update(uri, toValues(new), selection, args) }
        return when {
            !result.isSuccess -> SalesIQResult.failure(result.error!!)
            result.data == 0 -> SalesIQResult.failure(NoSuchElementException("Message ${old.messageId} is not stored"))
            else -> SalesIQResult.success()
        }
    }

    /**
     * A null chat or message id answers false without running a query.
     */
    suspend fun isMessageExists(chatId: String?, messageId: String?): SalesIQResult<Boolean> = io {
        if (chatId == null || messageId == null) false
        else query(uri, arrayOf("_id"), "CHAT_ID=? AND MESSAGE_ID=?", arrayOf(chatId, messageId), null)?.use { it.count > 0 } ?: false
    }

    /** Sets [status] on the messages of [type] stored under the acknowledgement key [ack]. */
    suspend fun updateQuestionFailure(ack: String?, type: MessageType, status: MessageStatus): SalesIQResult<Unit> = io {
        // A null ack updates nothing and still succeeds.
        if (ack != null) update(uri, statusValues(status), "ACKNOWLEDGEMENT_KEY=? AND MESSAGE_TYPE=?", arrayOf(ack, type.stringValue))
    }

    /** Sets [status] on the messages of [type] of the visitor (conversation) [id]. */
    suspend fun updateMessageStatus(id: String?, type: MessageType, status: MessageStatus): SalesIQResult<Unit> = io {
        if (id != null) update(uri, statusValues(status), "VISITOR_ID=? AND MESSAGE_TYPE=?", arrayOf(id, type.stringValue))
    }

    /** Gives the messages stored under [ack] the server's ids (only the non-null ones). */
    suspend fun updateIds(messageId: Any?, ack: String?, visitorId: String?, chatId: String?, wmsChatId: String?): SalesIQResult<Unit> = io {
        // Only the ids that were given go into the values, so the other columns keep their stored
        // contents.
        val values = ContentValues()
        messageId?.let { values.put("MESSAGE_ID", it.toString()) }
        visitorId?.let { values.put("VISITOR_ID", it) }
        chatId?.let { values.put("CHAT_ID", it) }
        wmsChatId?.let { values.put("R_CHAT_ID", it) }
        if (ack != null) update(uri, values, "ACKNOWLEDGEMENT_KEY=?", arrayOf(ack))
    }

    suspend fun clearTriggerChatMessages(): SalesIQResult<Unit> = io {
        // Removes only the rows stored under the placeholder chat id "trigger_temp_chid".
        delete(uri, "CHAT_ID=?", arrayOf("trigger_temp_chid"))
    }

    /**
     * The chat id plus the message id identify a row for insertMessage and replaceMessage.
     */
    private fun rowOf(entity: MessageEntity): Pair<String, Array<String>> =
        "CHAT_ID=? AND MESSAGE_ID=?" to arrayOf(entity.chatId, entity.messageId.toString())

    /**
     * Status is stored as the enum ordinal, so reordering MessageStatus would change how stored
     * rows are read.
     */
    private fun statusValues(status: MessageStatus) = ContentValues().apply { put("STATUS", status.ordinal) }

    /**
     * Reads the whole cursor into a list and closes it; a null cursor gives an empty list.
     */
    private fun ContentResolver.query(selection: String, args: Array<String>, order: String): List<MessageEntity> =
        query(uri, null, selection, args, order)?.use { cursor ->
            generateSequence { if (cursor.moveToNext()) toEntity(cursor) else null }.toList()
        } ?: emptyList()

    /**
     * Column names here must match those read by toEntity, which MessagesRepository also uses to
     * read rows.
     */
    internal fun toValues(entity: MessageEntity) = ContentValues().apply {
        put("ACKNOWLEDGEMENT_KEY", entity.acknowledgementKey)
        put("VISITOR_ID", entity.visitorId)
        put("CHAT_ID", entity.chatId)
        put("R_CHAT_ID", entity.rChatId)
        put("CONVERSATION_ID", entity.conversationId)
        put("MESSAGE_TYPE", entity.messageType)
        put("STATUS", entity.status)
        put("MESSAGE_ID", entity.messageId)
        put("UNIQUE_ID", entity.uniqueId)
        put("MESSAGE", entity.message)
        put("SENDER", entity.sender)
        put("DISPLAY_NAME", entity.displayName)
        put("ATTACHMENT", entity.attachment)
        put("META", entity.meta)
        put("RESPONDED_MESSAGE", entity.respondedMessage)
        put("IS_BOT", entity.isBot)
        put("EXTRAS", entity.extras)
        put("READ_STATUS", entity.readStatus)
        put("COMMENT", entity.comment)
        put("SERVER_TIME", entity.time.serverTime)
        put("CLIENT_TIME", entity.time.clientTime)
        put("SEQUENCE_ID", entity.time.sequenceId)
    }

    /**
     * getColumnIndexOrThrow throws when a column is missing, and a null CHAT_ID or MESSAGE_TYPE
     * fails the non-null assertion.
     */
    internal fun toEntity(c: Cursor): MessageEntity {
        fun s(column: String): String? = c.getString(c.getColumnIndexOrThrow(column))
        fun l(column: String): Long = c.getLong(c.getColumnIndexOrThrow(column))
        // isNull is checked first, so a null READ_STATUS comes back as null, while IS_BOT is read
        // only through getLong.
        val read = c.getColumnIndexOrThrow("READ_STATUS").let { if (c.isNull(it)) null else c.getLong(it) != 0L }
        // The arguments follow MessageEntity's constructor order; it is the same order toValues
        // uses.
        return MessageEntity(
            s("ACKNOWLEDGEMENT_KEY"), s("VISITOR_ID"), s("CHAT_ID")!!, s("R_CHAT_ID"), s("CONVERSATION_ID"),
            s("MESSAGE_TYPE")!!, l("STATUS").toInt(), s("MESSAGE_ID"), s("UNIQUE_ID"), s("MESSAGE"),
            s("SENDER"), s("DISPLAY_NAME"), s("ATTACHMENT"), s("META"), s("RESPONDED_MESSAGE"),
            l("IS_BOT") != 0L, s("EXTRAS"), read, s("COMMENT"),
            MessageEntity.Time(l("SERVER_TIME"), l("CLIENT_TIME"), l("SEQUENCE_ID"))
        )
    }
}
