package files

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File

/** Hands a downloaded file to other apps, or copies it into the device's pictures. */
object FileUtils {

    /**
     * Opens the share sheet for [file] through the SDK's FileProvider. The type is [mimeType], else the one of
     * the extension of [fileName] (a name or just ".ext").
     */
    @JvmStatic
    fun shareFile(context: Context, fileName: String, mimeType: String?, file: File?) {
        file ?: return
        val uri = FileProvider.getUriForFile(context, context.packageName + ".siqfileprovider", file)
        val intent = Intent(Intent.ACTION_SEND)
            .setType(mimeType ?: mimeTypeOf(fileName))
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val chooser = Intent.createChooser(intent, null)
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }

    /**
     * Copies [file] into the shared Pictures folder as [fileName] (the file's own name when empty): through
     * MediaStore from API 29, else into the public directory (which needs WRITE_EXTERNAL_STORAGE), then
     * announced to the media scanner.
     */
    @JvmStatic
    fun saveFile(context: Context, mimeType: String?, fileName: String, file: File?) {
        file ?: return
        val name = fileName.ifEmpty { file.name }
        val type = mimeType ?: mimeTypeOf(name)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, type)
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return
            resolver.openOutputStream(uri)?.use { output -> file.inputStream().use { it.copyTo(output) } }
        } else {
            @Suppress("DEPRECATION")
            val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            directory.mkdirs()
            val target = file.copyTo(File(directory, name), overwrite = true)
            MediaScannerConnection.scanFile(context, arrayOf(target.path), arrayOf(type), null)
        }
    }

    private fun mimeTypeOf(fileName: String): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substringAfterLast('.').lowercase()) ?: "*/*"
}
