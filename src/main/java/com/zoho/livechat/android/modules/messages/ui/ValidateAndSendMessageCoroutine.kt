/*
 * Sends the composed text once a gate check passes: a blocked send only shows infoMessage as a
 * toast, and otherwise the draft is cleared, the conversation is synced on IO and the input box is
 * emptied before sending. message and infoMessage are mutable refs, so the caller sees the
 * department-name swap made here.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.widget.Toast

import com.zoho.livechat.android.utils.ChatPrefs
import com.zoho.livechat.android.utils.LiveChatUtil

import extensions.isNotNull
import extensions.orDefault

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatFragment.validateAndSendMessageCoroutine(
    canSend: Boolean,
    shouldSend: Boolean,
    message: Ref.ObjectRef<String?>,
    infoMessage: Ref.ObjectRef<String?>
) {
    if (!canSend) {
        Toast.makeText(context, infoMessage.element, Toast.LENGTH_SHORT).show()
        return
    }
    chat?.setDraft("")

    val pendingID = Ref.ObjectRef<Long?>()
    // With only department suggestions, the typed text is sent as a plain message and the department name goes on as the chat message
    val shouldProceedToSendChat = if (shouldSend && LiveChatUtil.hasOnlySingleDepartment(
            ChatPrefs.getDepartments()
        ) && chat?.departmentName.isNotNull() && chat?.departmentName?.isNotEmpty() == true
    ) {
        val channelMessage = buildMessage(
            chat,
            message.element
        )
        channelMessage?.let {
            // A non-numeric message id becomes -1, which is then passed on as the pending id.
            pendingID.element = it.id.toLongOrNull().orDefault(-1L)
            chatViewModel.addMessage(it)
        }
        // From here on, the department name rather than the typed text is what gets sent below.
        message.element = chat?.departmentName
        false
    } else {
        true
    }
    withContext(Dispatchers.IO) {
        syncConversation()
    }
    chatViewHolder.getMessageEditText().setText("")
    message.element?.let {
        // When shouldSend is true the text goes to sendMessage; otherwise it goes to
        // sendPendingMessage.
        if (shouldSend)
            this@validateAndSendMessageCoroutine.sendMessage(it, shouldProceedToSendChat == true, pendingID.element)
        else
            this@validateAndSendMessageCoroutine.sendPendingMessage(it)
    }
}
