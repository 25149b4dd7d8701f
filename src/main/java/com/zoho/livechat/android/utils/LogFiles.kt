package com.zoho.livechat.android.utils

import com.zoho.livechat.android.provider.MobilistenInitProvider
import java.io.File

/** Directory (under the app's files) holding the SDK's log files. */
internal const val LOG_DIRECTORY = "siq_logs"

/** The absolute paths of the SDK's log files, oldest first; empty when there are none. */
fun getLogFilePaths(): ArrayList<String> {
    val directory = MobilistenInitProvider.application()?.filesDir?.let { File(it, LOG_DIRECTORY) } ?: return ArrayList()
    val files = directory.listFiles { file -> file.isFile }?.sortedBy { it.lastModified() } ?: return ArrayList()
    return files.mapTo(ArrayList()) { it.absolutePath }
}
