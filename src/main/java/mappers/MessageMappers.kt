package mappers

import android.app.Application
import com.google.gson.Gson
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.data.remote.responses.MessageResponse
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import json.GsonProvider
import java.util.Hashtable

/**
 * Mapping between stored message rows, socket messages and [Message].
 *
 * A socket message is a table with the keys: "chid" / "r_chat_id" (chat ids), "msgid", "unique_id",
 * "msg" (the text, or a table holding an info message), "msg_type" (a [Message.MessageType.stringValue]),
 * "sender", "dname", "time" (server time), "client_time", "sequence_id", "is_bot", "acknowledgement_key",
 * "comment", and "meta", "attachment", "responded_message", "extras" (tables or JSON strings).
 */
fun MessageEntity.toMessage(app: Application, gson: Gson, messageConfig: Any? = null): Message {
    val type = Message.MessageType.from(messageType) ?: Message.MessageType.Text
    val infoBody = if (type == Message.MessageType.InfoMessage) parse(gson, message, MessageResponse.Message::class.java) else null
    return Message(
        conversationId, visitorId, chatId, type,
        Message.MessageStatus.entries.getOrElse(status) { Message.MessageStatus.Sent },
        messageId ?: time.serverTime.toString(), uniqueId,
        if (infoBody != null) infoBody.text else message,
        parse(gson, meta, Message.Meta::class.java), parse(gson, attachment, Message.Attachment::class.java),
        time.clientTime, time.serverTime, sender, displayName, displayName,
        extras = parse(gson, extras, Message.Extras::class.java),
        respondedMessage = parse(gson, respondedMessage, Message.RespondedMessage::class.java),
        comment = comment,
        isRead = readStatus,
        sequenceId = time.sequenceId,
        isBot = isBot,
        infoMessage = infoBody?.let { Message.InfoMessage(it.mode, it.operationUser) },
    )
}

/** The stored row of a socket message of the chat [chatId] ([chat] when it is stored locally). */
fun Hashtable<String, Any?>.toMessageEntity(chatId: String, chat: SalesIQChat?): MessageEntity =
    socketEntity(this, chat?.chid ?: chatId, this["msgid"]?.toString(), chat)

/** Socket messages handled before their chat is looked up. */
object MessageEntityMapper {

    /** The row of a socket message with the id [messageId], or null when it names no chat. */
    @JvmStatic
    fun toEntity(table: Hashtable<String, Any>, messageId: String): MessageEntity? {
        val chatId = (table["chid"] ?: table["r_chat_id"])?.toString() ?: return null
        return socketEntity(table, chatId, messageId, null)
    }
}

private fun <T> parse(gson: Gson, json: String?, cls: Class<T>): T? =
    if (json.isNullOrBlank()) null else try {
        gson.fromJson(json, cls)
    } catch (e: RuntimeException) {
        null
    }

private fun Any?.asJson(): String? = when (this) {
    null -> null
    is String -> this
    else -> GsonProvider.getGson().toJson(this)
}

private fun Any?.asLong(): Long? = when (this) {
    is Number -> toLong()
    else -> this?.toString()?.toLongOrNull()
}

private fun socketEntity(table: Map<String, Any?>, chatId: String, messageId: String?, chat: SalesIQChat?): MessageEntity {
    val serverTime = table["time"].asLong() ?: 0L
    val body = table["msg"]
    val type = table["msg_type"]?.toString()
        ?: if (body is Map<*, *>) Message.MessageType.InfoMessage.stringValue else Message.MessageType.Text.stringValue
    return MessageEntity(
        (table["acknowledgement_key"] ?: chat?.convID)?.toString(),
        chat?.visitorid,
        chatId,
        (table["r_chat_id"] ?: chat?.rchatid)?.toString(),
        null,
        type,
        Message.MessageStatus.Sent.ordinal,
        messageId ?: serverTime.toString(),
        table["unique_id"]?.toString(),
        body.asJson(),
        table["sender"]?.toString(),
        table["dname"]?.toString(),
        table["attachment"].asJson(),
        table["meta"].asJson(),
        table["responded_message"].asJson(),
        table["is_bot"]?.toString().toBoolean(),
        table["extras"].asJson(),
        null,
        table["comment"]?.toString(),
        MessageEntity.Time(serverTime, table["client_time"].asLong() ?: serverTime, table["sequence_id"].asLong() ?: -1L),
    )
}
