package com.zoho.livechat.android.modules.messages.ui

import android.content.DialogInterface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zoho.livechat.android.ColorIds
import com.zoho.livechat.android.StringIds
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ThemeUtils
import com.zoho.livechat.android.utils.ChatPrefs
import base.BaseFragment
import holder.ChatViewHolder
import listeners.CardClickListener
import listeners.ChatActionListener
import listeners.ChatMenuListener
import listeners.ComposerListener
import listeners.ChatStateListener
import listeners.MessageOptionsListener
import checks.DarkModeChecker
import kotlinx.coroutines.Job
import tasks.ChatTransferTask
import helpers.UiUtils
import java.io.FileInputStream
import java.io.InputStream

// This file holds part of the ChatFragment class. This part covers the chat screen's
// handlers for resending, copying, deleting and failed-message taps, the queue layout,
// file size lookup and opening URI streams.
class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, CardClickListener,
                              ChatMenuListener, View.OnTouchListener, ChatActionListener, ComposerListener, ChatStateListener, MessageOptionsListener {

    /**
     * Bound to the main looper, so onWaitTimeout runs on the UI thread whichever thread sends the
     * message.
     */
    private inner class RefreshHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            onWaitTimeout(this@ChatFragment)
        }
    }
    /**
     * Content URIs must go through the ContentResolver; any other URI is read as a plain file
     * path. Every failure, including a null uri (its text is then "null"), is logged and turns
     * into a null stream, so callers must handle null.
     */
    private fun openUriStream(uri: Uri?): InputStream? {
         return try {
            if (uri.toString().startsWith("content://"))
                activity?.contentResolver?.openInputStream(uri!!)
            else
                FileInputStream(uri?.path)
        } catch (e: Throwable) {
            LiveChatUtil.log(e)
            null
        }
    }

    companion object {

        private fun setDialogPositiveButtonColor(alertDialog: AlertDialog, chatFragment: ChatFragment,
            dialogInterface: DialogInterface){
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ThemeUtils.getThemeColor(chatFragment.context,
                ColorIds.dialogButtonColor))
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ThemeUtils.getThemeColor(chatFragment.context,
                ColorIds.dialogButtonColor))
        }

    }

    /**
     * DocumentFile is tried first. Missing or virtual documents, or a null context, fall back to
     * querying OpenableColumns.SIZE. The result is -1 when both fail.
     */
    private fun getFileSize(uri: Uri): Long {
        val docFile = context?.let { DocumentFile.fromSingleUri(it, uri) }
        var fileSize = if (docFile != null && docFile.exists() && !docFile.isVirtual) docFile.length() else -1L
        if (fileSize == -1L) {
            val contentResolver = activity?.contentResolver
            val returnCursor = contentResolver?.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
            if (returnCursor != null && returnCursor.moveToFirst()) {
                fileSize = returnCursor.getLong(returnCursor.getColumnIndex(OpenableColumns.SIZE))
            }
            // The cursor is closed whether or not a row was found.
            returnCursor?.close()
        }
        return fileSize
    }
}
