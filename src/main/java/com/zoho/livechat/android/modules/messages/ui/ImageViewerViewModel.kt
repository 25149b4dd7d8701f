package com.zoho.livechat.android.modules.messages.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.imageviewer.MessagesUtil
import com.zoho.livechat.android.StringIds
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.io.File

/**
 * The images of one chat for the image viewer: its image messages in the database whose file is on
 * the device, oldest first, kept up to date while the database changes.
 */
class ImageViewerViewModel : ViewModel() {

    /** One image: its message id, the downloaded file, the attachment's name, the message time and sender. */
    data class ImageItem(
        val imageid: String,
        val file: File?,
        val fileName: String?,
        val time: Long,
        val displayName: String?
    )

    private val images = MutableStateFlow<List<ImageItem>>(emptyList())

    private var job: Job? = null

    /** Starts listing the images of [chatId] (replacing an earlier chat's). */
    fun loadImages(chatId: String) {
        job?.cancel()
        job = viewModelScope.launch {
            val messages = MessagesUtil.chatMessagesUseCase
                .observeMessagesByType(chatId, null, Message.MessageType.Image).data ?: return@launch
            messages.collect { list -> images.value = list.mapNotNull(::toImageItem) }
        }
    }

    /** The images listed by [loadImages]. */
    fun getImages(): StateFlow<List<ImageItem>> = images

    private fun toImageItem(message: Message): ImageItem? {
        val file = message.extras?.localFilePath?.let(::File)?.takeIf { it.exists() } ?: return null
        return ImageItem(message.id, file, message.attachment?.fileName, message.serverTime, displayName(message))
    }

    /** The sender's name as the chat shows it when it opens the viewer: senders whose id starts with "$" get [StringIds.w1]. */
    private fun displayName(message: Message): String? {
        val application = MobilistenInitProvider.application()
        return if (message.sender?.startsWith("$") == true && application != null) application.getString(StringIds.w1)
        else LiveChatUtil.unescapeHtml(message.displayName)
    }
}
