package com.zoho.livechat.android.utils

import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.MobilistenInitProvider
import java.io.File
import java.io.InputStream

/** File helpers of the chat's attachments. */
object AttachmentUtils {
    /** The name a downloaded attachment is stored under: unique per message, keeping the original name. */
    fun getFileName(fileName: String?, messageId: Long): String {
        val name = fileName?.replace(Regex("[\\\\/:*?\"<>|]"), "_")?.takeIf { it.isNotBlank() } ?: "file"
        return "${messageId}_$name"
    }

    /** The directory attachments are kept in (the one downloads use, shared through the file provider). */
    val fileCache: FileCache = FileCache

    object FileCache {
        val directory: File
            get() {
                val context = MobilistenInitProvider.application() ?: throw IllegalStateException("The SDK is not initialised")
                return File(context.filesDir, UploadManager.DIRECTORY).apply { mkdirs() }
            }
    }

    /** The file [fileName] in [fileCache] (it need not exist yet). */
    fun getFileFromDisk(fileName: String): File = File(fileCache.directory, fileName)

    /** Copies [inputStream] into the file [fileName] of [fileCache] and closes it; null when there is nothing to write or writing fails. */
    fun writeImageToFile(inputStream: InputStream?, fileName: String): File? {
        if (inputStream == null) return null
        return try {
            val file = getFileFromDisk(fileName)
            inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
            file
        } catch (e: Exception) {
            LiveChatUtil.log(e)
            null
        }
    }

    /** A copy of the captured [image] in [fileCache] named [fileName] (the image's own name when null). */
    fun putImageInSdcard(image: File?, fileName: String?): File {
        val file = getFileFromDisk(fileName ?: image?.name ?: "image_${System.currentTimeMillis()}.jpg")
        if (image != null && image != file) image.copyTo(file, overwrite = true)
        return file
    }

    /** A copy of [file] in [fileCache] named [fileName] when it decodes as an image with a size; else null. */
    fun checkImageDimension(file: File?, fileName: String): File? {
        if (file == null) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        if (getDimensions(bounds.outWidth, bounds.outHeight) == null) return null
        return putImageInSdcard(file, fileName)
    }

    /** The image size, or null when it is unknown (a bounds decode that failed leaves -1). */
    fun getDimensions(width: Int, height: Int): Message.Attachment.Dimension? =
        if (width > 0 && height > 0) Message.Attachment.Dimension(width, height) else null

    /** The display name of the content at [uri] (its last path segment when the provider names none); "" for null. */
    fun getFileNameFromUri(uri: Uri?): String {
        if (uri == null) return ""
        if (uri.scheme == "content") {
            MobilistenInitProvider.application()?.contentResolver
                ?.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0)?.let { return it }
                }
        }
        return uri.lastPathSegment?.substringAfterLast('/') ?: ""
    }
}
