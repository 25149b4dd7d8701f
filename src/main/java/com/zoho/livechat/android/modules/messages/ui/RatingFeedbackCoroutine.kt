package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.LiveChatUtil

/**
 * Checks whether the feedback dialog should be shown for the given [message] and,
 * if not already submitted, shows the feedback dialog in the chat.
 *
 * @param message The message containing the rating attachment.
 */
internal suspend fun ratingFeedbackCoroutine(
    message: Message,
    chatFragment: ChatFragment
) {
    // A message without a rating attachment returns early and never shows a dialog.
    val rating = message.attachment?.rating ?: return
    // Once feedback is submitted, the dialog is not shown again.
    if (!chatFragment.getChatViewModel().isFeedbackSubmitted()) {
        LiveChatUtil.showFeedbackDialog(chatFragment.view?.context, chatFragment.chat, rating.toInt())
    }
}
