package messaging

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import forms.VisitorInfo

/**
 * Builds chat messages from the SDK's own data.
 */
object MessageFactory {

    /** The input card a form's input asks for, or null when it names neither a type nor a label. */
    @JvmStatic
    fun toMeta(input: VisitorInfo.Input): Message.Meta? {
        if (input.type == null && input.label == null) return null
        return Message.Meta(inputCard = Message.Meta.InputCard(type = input.type, label = input.label))
    }

    /**
     * A message of [chat] sent by [sender] at [time] (its id); [extra], when not empty, is its
     * comment and [replyId] the string resource its text stands for. Null without a chat.
     */
    @JvmStatic
    fun createMessage(
        chat: SalesIQChat?,
        text: String?,
        time: Long,
        sender: String?,
        displayName: String?,
        extra: String? = null,
        type: Message.MessageType = Message.MessageType.Text,
        status: Message.MessageStatus = Message.MessageStatus.Sending,
        replyId: Int? = null
    ): Message? {
        if (chat == null) return null
        return Message.create(
            chat.convID, chat.visitorid, chat.chid, type, status, time, time.toString(), text, time, time, sender, displayName
        ).copy(comment = extra?.takeIf { it.isNotEmpty() }, messageStringResourceId = replyId)
    }
}
