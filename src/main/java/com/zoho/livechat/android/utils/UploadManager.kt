package com.zoho.livechat.android.utils

import android.util.Log
import app.imageviewer.MessagesUtil
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import kotlinx.coroutines.runBlocking
import network.ApiClient
import network.ApiEndpoints
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Fetches the files of attachment messages into the SDK's file folder, one transfer per message id; the message
 * then holds the local copy in its extras.
 */
class UploadManager private constructor() {

    private val inProgress = ConcurrentHashMap.newKeySet<String>()

    /**
     * Downloads [url] into [fileName]; a second call for a message already in progress is ignored.
     */
    fun download(chatId: String, messageId: String, url: String, fileName: String, size: Long) {
        if (!inProgress.add(messageId)) return
        ApiClient.async {
            try {
                val context = ApiEndpoints.applicationContext() ?: throw IllegalStateException("No application")
                val target = File(File(context.filesDir, DIRECTORY), fileName)
                val written = ApiClient.download(url, target)
                if (size > 0 && written < size) Log.w("ChatSdk", "Download of $messageId in $chatId ended at $written of $size bytes")
                // The message notes its local copy, which its row then opens.
                runBlocking {
                    val stored = MessagesUtil.messagesRepository.getMessagesByChat(chatId, messageId).data?.firstOrNull()
                    MessagesUtil.messagesRepository.updateMessageExtras(messageId, chatId,
                        (stored?.extras ?: Message.Extras()).copy(localFilePath = target.path, localFileSize = written))
                }
            } catch (e: Exception) {
                Log.w("ChatSdk", "Download of $messageId in $chatId failed", e)
            } finally {
                inProgress.remove(messageId)
            }
        }
    }

    fun isInProgress(messageId: String): Boolean = inProgress.contains(messageId)

    companion object {
        private val instance = UploadManager()

        /** The folder, under the app's files, that downloads go to. */
        const val DIRECTORY = "siq_files"

        @JvmStatic
        fun getInstance(): UploadManager = instance
    }
}
