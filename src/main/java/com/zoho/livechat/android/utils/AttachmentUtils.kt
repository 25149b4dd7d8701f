package com.zoho.livechat.android.utils

/** File helpers of the chat's attachments. */
object AttachmentUtils {
    /** The name a downloaded attachment is stored under: unique per message, keeping the original name. */
    fun getFileName(fileName: String?, messageId: Long): String {
        val name = fileName?.replace(Regex("[\\\\/:*?\"<>|]"), "_")?.takeIf { it.isNotBlank() } ?: "file"
        return "${messageId}_$name"
    }
}
