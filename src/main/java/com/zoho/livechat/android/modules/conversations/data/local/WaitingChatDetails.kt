package com.zoho.livechat.android.modules.conversations.data.local

/** The bot a chat waits for before it loads. */
data class WaitingChatDetails(val botId: String?, val botName: String?, val isIntelligentTrigger: Boolean)
