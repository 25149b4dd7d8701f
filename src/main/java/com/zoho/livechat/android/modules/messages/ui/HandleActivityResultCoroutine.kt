/*
 * Sizes a user-picked file on the IO dispatcher, then hands it to the upload path or the
 * size-limit dialog. Checksum, name, size and stream are read off the main thread, and only the UI
 * calls switch to Dispatchers.Main.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.content.Intent

import com.zoho.livechat.android.utils.AttachmentUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Uploads the picked file when its size is within the limit, otherwise shows a dialog.
internal suspend fun ChatFragment.handleActivityResultCoroutine(data: Intent?) {
    val dataUri = data?.data
    val fileHash = MobilistenUtil.Checksum.calculateMD5(dataUri)
    val fileName = AttachmentUtils.getFileNameFromUri(dataUri)
    try {
        var uriSize: Long = 0
        if (dataUri != null) {
            uriSize = getFileSize(dataUri)
        }
        // A null Uri or a size of 0 is treated like an oversized file and shows the same dialog.
        if (uriSize > 0L && uriSize < 50000000L) {
            val imageStream = openUriStream(dataUri)
            withContext(Dispatchers.Main) {
                uploadAttachmentCoroutine(fileName, fileHash, imageStream, dataUri)
            }
        } else {
            withContext(Dispatchers.Main) {
                fileTooLargeDialogCoroutine()
            }
        }
    } catch (e1: Exception) {
        LiveChatUtil.log(e1)
    }
}
