package com.zoho.livechat.android.utils

/**
 * The name under which some callers reach [UploadManager].
 */
class o_2 private constructor() {

    fun a(chatId: String, messageId: String, url: String, fileName: String, size: Long) =
        UploadManager.getInstance().download(chatId, messageId, url, fileName, size)

    fun c(messageId: String): Boolean = UploadManager.getInstance().isInProgress(messageId)

    companion object {
        private val instance = o_2()

        @JvmStatic
        fun b(): o_2 = instance
    }
}
