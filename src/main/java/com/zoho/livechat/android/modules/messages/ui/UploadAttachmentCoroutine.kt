package com.zoho.livechat.android.modules.messages.ui

import android.net.Uri
import com.zoho.livechat.android.utils.MobilistenUtil

import java.io.InputStream

// Uploads the picked file from its stream, with the size read from its Uri.
internal suspend fun ChatFragment.uploadAttachmentCoroutine(
    filename: String,
    fileHash: String,
    fileStream: InputStream?,
    uri: Uri?,
) {
    // A null Uri passes a size of 0 instead of reading one.
    uploadFile(stream = fileStream, messageType = MobilistenUtil.Files.getMimeType(uri), fileSize = if(uri != null) getFileSize(uri) else 0L, fileName = filename)
}
