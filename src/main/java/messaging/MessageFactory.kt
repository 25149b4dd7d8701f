package messaging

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
}
