package com.zoho.livechat.android.modules.conversations.data.local

import android.content.ContentResolver
import android.content.ContentValues
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ChatContract
import com.zoho.livechat.android.provider.MobilistenInitProvider
import config.DeviceConfig
import json.GsonProvider

/** Writes and reads single fields of the stored conversations (chats), by chat id. */
class ConversationDao private constructor() {

    private val uri = ChatContract.Conversations.CONTENT_URI

    private fun resolver(): ContentResolver? = MobilistenInitProvider.application()?.contentResolver

    private fun update(chatId: String?, values: ContentValues): SalesIQResult<Unit> {
        val resolver = resolver() ?: return SalesIQResult.failure(IllegalStateException("No application"))
        chatId ?: return SalesIQResult.failure(IllegalArgumentException("No chat id"))
        return try {
            resolver.update(uri, values, "CHATID=?", arrayOf(chatId))
            SalesIQResult.success()
        } catch (e: Exception) {
            SalesIQResult.failure(e)
        }
    }

    /**
     * Updates the given fields of the chat [chatId]; null arguments leave their field as it is.
     * [serverTime] is the last message time; [readFlag] true clears the unread count and false adds one
     * unread message, unless [unreadCount] is given. [visitorName], [agentId] and [agentProfileImage] are
     * the attender's name, id and image key; [status] is the chat's state (2 once an operator attends it).
     */
    fun updateConversation(
        chatId: String?,
        serverTime: Long? = null,
        readFlag: Boolean? = null,
        unreadCount: Int? = null,
        visitorName: String? = null,
        attenderEmail: String? = null,
        agentId: String? = null,
        agentProfileImage: String? = null,
        lastMessage: Message? = null,
        queuePosition: Long? = null,
        averageResponseTime: Long? = null,
        status: Int? = null,
    ): SalesIQResult<Unit> {
        val values = ContentValues()
        serverTime?.let { values.put("LASTMSGTIME", it) }
        when {
            unreadCount != null -> values.put("UNREAD_COUNT", unreadCount)
            readFlag == true -> values.put("UNREAD_COUNT", 0)
        }
        visitorName?.let { values.put("ATTENDER_NAME", it) }
        attenderEmail?.let { values.put("ATTENDER_EMAIL", it) }
        agentId?.let { values.put("ATTENDER_ID", it) }
        agentProfileImage?.let { values.put("ATTENDER_IMGKEY", it) }
        lastMessage?.let { values.put("LAST_MESSAGE", GsonProvider.getGson().toJson(it)) }
        queuePosition?.let { values.put("QUEUE_POSITION", it) }
        averageResponseTime?.let { values.put("QUEUE_END_TIME", it) }
        status?.let { values.put("STATUS", it) }
        val result = update(chatId, values)
        if (result.isSuccess && unreadCount == null && readFlag == false) {
            val unread = resolver()?.query(uri, arrayOf("UNREAD_COUNT"), "CHATID=?", arrayOf(chatId), null)?.use {
                if (it.moveToFirst()) it.getInt(0) else null
            }
            unread?.let { update(chatId, ContentValues().apply { put("UNREAD_COUNT", it + 1) }) }
        }
        return result
    }

    /** Stores the chat's queue position and the average wait per position; the queue starts now. */
    fun updateQueuePosition(chatId: String, position: Long?, averageResponseTime: Long?): SalesIQResult<Unit> {
        val values = ContentValues()
        position?.let {
            values.put("QUEUE_POSITION", it)
            values.put("QUEUE_START_TIME", System.currentTimeMillis())
        }
        averageResponseTime?.let { values.put("QUEUE_END_TIME", it) }
        return update(chatId, values)
    }

    /** Stores how many messages arrived under the bot message label [label]. */
    fun updateLabelCount(label: String, messagesCount: Int): SalesIQResult<Unit> {
        val preferences = DeviceConfig.getPreferences() ?: return SalesIQResult.failure(IllegalStateException("No application"))
        preferences.edit().putInt("label_messages_count_$label", messagesCount).apply()
        return SalesIQResult.success()
    }

    /** The stored last-activity timestamp of the chat; fails when the chat has none. */
    fun getTimestamp(chatId: String): SalesIQResult<Long> {
        val value = resolver()?.query(uri, arrayOf("TIMESTAMP"), "CHATID=?", arrayOf(chatId), null)?.use {
            if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null
        }
        return if (value != null) SalesIQResult.success(value) else SalesIQResult.failure(NoSuchElementException("No timestamp for $chatId"))
    }

    /** Records the server's error [code] for the conversation (matched by chat id, server chat id or acknowledgement key). */
    fun setErrorCode(conversationId: String, code: Int): SalesIQResult<Unit> {
        val resolver = resolver() ?: return SalesIQResult.failure(IllegalStateException("No application"))
        val values = ContentValues().apply { put("ERROR_CODE", code) }
        resolver.update(uri, values, "CHATID=? OR RCHATID=? OR CONVID=?", arrayOf(conversationId, conversationId, conversationId))
        return SalesIQResult.success()
    }

    fun updateLastActivity(chatId: String, timestamp: Long): SalesIQResult<Unit> =
        update(chatId, ContentValues().apply { put("TIMESTAMP", timestamp) })

    /** Stores the visitor detail the visitor form asked for. */
    fun updateVisitorForm(contentResolver: ContentResolver, chatId: String, value: String?) {
        val values = ContentValues().apply { put("VISITOR_FORM", value) }
        contentResolver.update(uri, values, "CHATID=?", arrayOf(chatId))
    }

    companion object {
        private val dao by lazy { ConversationDao() }

        @JvmStatic
        fun getInstance(): ConversationDao = dao
    }
}
