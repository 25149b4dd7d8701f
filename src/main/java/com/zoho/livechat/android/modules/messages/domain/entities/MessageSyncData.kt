package com.zoho.livechat.android.modules.messages.domain.entities

/** What a message sync learned: whether older messages remain on the server. */
data class MessageSyncData(val moreDataAvailable: Boolean)
