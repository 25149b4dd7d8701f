package com.zoho.livechat.android.utils

/** Minified twin of [AttachmentUtils], kept for its callers. */
object v_2 {
    fun getFileName(fileName: String?, messageId: Long): String = AttachmentUtils.getFileName(fileName, messageId)
}
