package utils

import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity

/**
 * True when a message entity is held.
 */
fun MessageEntity?.hasEntity(): Boolean = this != null
