package com.zoho.livechat.android.modules.conversations.domain.entities

/** Outcome of leaving a message when no one picked the chat up. */
data class LeaveMessageResponse(val chatId: String?, val isNewConversationStarted: Boolean, val isSuccess: Boolean)
