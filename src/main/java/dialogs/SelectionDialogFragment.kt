package dialogs

import com.zoho.livechat.android.modules.messages.domain.entities.Message

/** The picker card's sheet: the same list of options, answered as a single selection. */
class SelectionDialogFragment : OptionsDialogFragment() {
    override val responseType: Message.MessageType = Message.MessageType.WidgetSingleSelection
}
