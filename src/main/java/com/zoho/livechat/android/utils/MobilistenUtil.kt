/*
 * Small helpers built on the application from MobilistenInitProvider: toasts, the layout
 * direction, a MIME type lookup, an MD5 checksum of content at a URI, and string preference
 * writes. Helpers that need the application stop early, showing nothing or returning "", when it
 * is not available. Preferences is one shared instance whose writes go through the SDK's shared
 * preferences.
 */
package com.zoho.livechat.android.utils

import android.net.Uri
import android.text.TextUtils
import android.webkit.MimeTypeMap
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import com.zoho.livechat.android.provider.MobilistenInitProvider
import config.DeviceConfig
import preferencekey.PreferenceKey
import java.security.MessageDigest
import java.util.Locale

object MobilistenUtil {

    /** Shows [message] for [duration] (Toast.LENGTH_SHORT or LENGTH_LONG). */
    @JvmStatic
    fun showToast(message: String, duration: Int) {
        val application = MobilistenInitProvider.application() ?: return
        Toast.makeText(application, message, duration).show()
    }

    @JvmStatic
    fun showToast(@StringRes message: Int, duration: Int) {
        val application = MobilistenInitProvider.application() ?: return
        Toast.makeText(application, message, duration).show()
    }

    /** True when the user's language is written right to left. */
    @JvmStatic
    fun isRtl(): Boolean = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL

    object Files {
        /** The MIME type of the content at [uri]: the provider's, else the one its extension names. */
        @JvmStatic
        fun getMimeType(uri: Uri?): String? {
            if (uri == null) return null
            // Only content URIs are asked of the content resolver; when it gives no type, or for
            // other schemes, the extension taken from the URI text is looked up instead, e.g.
            // "a/b/clip.MP3" gives "mp3" and then its MIME type.
            if (uri.scheme == "content") {
                MobilistenInitProvider.application()?.contentResolver?.getType(uri)?.let { return it }
            }
            val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())?.lowercase(Locale.ROOT)
            return extension?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
        }
    }

    object Checksum {
        /** The MD5 of the content at [uri] in lowercase hex; "" when it cannot be read. */
        @JvmStatic
        fun calculateMD5(uri: Uri?): String {
            val resolver = MobilistenInitProvider.application()?.contentResolver ?: return ""
            if (uri == null) return ""
            return try {
                val digest = MessageDigest.getInstance("MD5")
                // The stream is read in 8 KB chunks, so large files never sit in memory whole; a
                // null stream makes the whole function return "".
                resolver.openInputStream(uri)?.use { input ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                    }
                } ?: return ""
                // Each digest byte becomes two hex digits, so the result is 32 characters.
                digest.digest().joinToString("") { "%02x".format(it) }
            } catch (e: Exception) {
                // Any failure while opening or reading is logged and gives "".
                LiveChatUtil.log(e)
                ""
            }
        }
    }

    /** The SDK's stored preferences under [PreferenceKey] names. */
    class Preferences private constructor() {
        fun put(key: PreferenceKey, value: String) {
            // The value is stored under the enum entry's name, so renaming a PreferenceKey entry
            // loses what was stored under it.
            DeviceConfig.getPreferences()?.edit()?.putString(key.name, value)?.apply()
        }

        companion object {
            private val instance = Preferences()

            @JvmStatic
            fun getInstance(): Preferences = instance
        }
    }
}
