package listeners

import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.modules.messages.domain.entities.Message

/** Answers and actions that the message list and its dialogs hand to the chat screen. */
interface ChatActionListener {
    fun onRespond(message: String, messageType: Message.MessageType?, text: String?, label: String?)
    fun onMessageAction(message: String, messageType: Message.MessageType?, meta: Any?, actionId: String?)
    fun openChat(chatId: String)
    fun showFeedbackFragment()
    fun startAudioVisitorCall(department: Department, chatId: String)
    fun requestDepartmentTransfer(department: Department)
    fun onRequestLog()
    fun onSkip()
    fun sendVisitorRequest()
}
