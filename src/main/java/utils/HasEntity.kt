package utils

import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity

/** True when there is a message row to store. */
fun MessageEntity?.hasEntity(): Boolean = this != null
