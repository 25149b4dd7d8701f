package com.zoho.livechat.android.modules.messages.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.widget.Toast
import attachment.AttachmentKind
import com.google.gson.Gson
import com.zoho.livechat.android.StringIds
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.utils.AttachmentUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import errors.ErrorCode
import extensions.isNotNull
import json.GsonUtil
import time.TimeUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.InputStream

private class ChatFragment {

    private val gson: Gson by lazy { GsonUtil.getGson() }

    private fun loadChat(): SalesIQChat? {
        return LiveChatUtil.getChat(chatTitle)
    }

    private fun syncConversation() {
        ChatProvider.syncConversation(chat)
    }

    private fun shareConfirmationImage(it: InputStream, fileName:String, tempID: Long):Pair<File?,Drawable?> {
        val file = AttachmentUtils.writeImageToFile(it, AttachmentUtils.getFileName(fileName, tempID))
        val drawable = if(file != null && file.absolutePath != null) Drawable.createFromPath(file.absolutePath) else null
        return Pair(file,drawable)
    }

    private suspend fun shareFile(
        file: File?,
        messageTime: Long?,
        inputStream: InputStream?,
        fileName: String,
        fileSize: Long,
        extension: String?,
        isVoiceNote: Boolean
    ) {
        var currentFile = file
        // The same value names the written file and becomes the message's sent time, so both stay
        // tied to one message.
        val tempID =  messageTime ?: TimeUtil.getCurrentTime()
        // A stream is written to disk only when no file was passed; with neither, nothing is sent.
        if (currentFile == null && inputStream.isNotNull()) {
            currentFile = AttachmentUtils.writeImageToFile(inputStream, AttachmentUtils.getFileName(fileName, tempID))
        }

        if(currentFile.isNotNull()) {
            var dimension: Message.Attachment.Dimension? = null

            // Dimensions are read only up to 50,000,000 bytes. Exactly 50,000,000 still gets
            // dimensions but is also sent on demand below.
            if(fileSize <= 50 * 1000 * 1000) {
                if(extension?.contains("image") == true) {
                    // Only the bounds are decoded to read the image dimensions
                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    options.inInputShareable = false
                    options.inPurgeable = true
                    options.inPreferredConfig = Bitmap.Config.ALPHA_8
                    options.inDither = true

                    BitmapFactory.decodeFile(currentFile.absolutePath, options)
                    // With inJustDecodeBounds, decodeFile returns no bitmap and only fills
                    // outWidth/outHeight, which stay -1 if the file cannot be decoded.
                    dimension = AttachmentUtils.getDimensions(options.outWidth, options.outHeight)
                }
            }

            // -1 marks an unknown duration and is kept when there is no context or the metadata is
            // missing or not a number.
            var duration: Long = -1
            var durationString: String? = null
            if (extension?.contains("video") == true || extension?.contains("audio") == true) {
                if (context.isNotNull()) {
                    val retriever = MediaMetadataRetriever()
                    retriever.setDataSource(context, Uri.fromFile(currentFile))
                    val time: String? = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    duration = time?.toLongOrNull() ?: -1
                    if (duration != (-1).toLong()) {
                        // Example: 125,500 ms gives 125 s and "02:05". Minutes are not split into
                        // hours, so 3,725,000 ms gives "62:05".
                        val seconds = duration / 1000
                        val minutes = (seconds / 60)
                        val secs = (seconds % 60)
                        var mins = ""
                        var scs = ""
                        if (minutes < 10) mins = "0"
                        if (secs < 10) scs = "0"
                        durationString = "$mins$minutes:$scs$secs"
                    }
                }
            }
            // Without a chid, visitor id and rchatid the file is not sent at all. This check is
            // what lets the !! calls below hold.
            if ((chat?.getChid()).isNotNull() && (chat?.getVisitorid()).isNotNull() && (chat?.getRchatid()).isNotNull()) {
                // Files of 50 MB or more are sent on demand
                val isOnDemand = fileSize >= 50*1000*1000
                if (isOnDemand) {
                    // The large-file callback runs on the main thread and before the message is
                    // sent.
                    withContext(Dispatchers.Main) {
                        onLargeFileShared()
                    }
                }
                this@ChatFragment.chatViewModel.sendMessage(
                    this@ChatFragment.chat?.getConvID(),
                    this@ChatFragment.chat?.getChid()!!,
                    this@ChatFragment.chat?.getVisitorid()!!,
                    null,
                    type = when {
                        // The first matching kind wins, so image is checked before video and
                        // audio.
                        extension?.contains("image") == true -> Message.MessageType.Image
                        extension?.contains("video") == true -> Message.MessageType.Video
                        extension?.contains("audio") == true -> Message.MessageType.Audio
                        else -> Message.MessageType.File
                    },
                    sentTime = tempID.toString(),
                    attachment = Message.Attachment(
                        size = fileSize,
                        fileName = fileName,
                        path = currentFile.absolutePath,
                        type = extension,
                        dimension = dimension,
                        mimetype = extension
                    ),
                    extras = Message.Extras(
                        filePath = currentFile.absolutePath,
                        fileName = currentFile.name,
                        fileSize = fileSize,
                        duration = duration,
                        durationString = durationString,
                        chatType = if (isVoiceNote) AttachmentKind.VoiceNote else AttachmentKind.Attachment
                    ),
                    file = currentFile,
                    isOnDemand = isOnDemand
                )
            }
        }
    }

    private fun showChatTransferToast(errorCode: Int) {
        // Unknown error codes fall back to the generic transfer-failed text.
        val code = when (errorCode) {
            ErrorCode.NO_ONLINE_USER_IN_DEPARTMENT.code -> {
                getString(StringIds.noOnlineUserInDepartment)
            }
            ErrorCode.CHAT_TRANSFER_ALREADY_IN_PROGRESS.code -> {
                getString(StringIds.chatTransferAlreadyInProgress)
            }
            else -> {
                getString(StringIds.chatTransferFailed)
            }
        }
        Toast.makeText(context, code, Toast.LENGTH_SHORT).show()
    }
}
