/*
 * Forwards a message to MessagesUtil.sendMessageUseCase with null as the ninth argument, wrapping
 * a given file in a one-element list and passing null when no file is given.
 */
package app.imageviewer

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import java.io.File

internal suspend fun sendMessageJob(chatId: String, visitorId: String, message: String, messageId: String, sessionId: String?, type: Message.MessageType, attachment: Message.Attachment?, extras: Message.Extras?, file:File?) {
    MessagesUtil.sendMessageUseCase.sendMessage(chatId, visitorId, message, messageId, sessionId, type, attachment, extras, null, if(file!=null) listOf(file) else null)
}
