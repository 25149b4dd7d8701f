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
    private val requestCode = 101
    private lateinit var chatViewHolder: ChatViewHolder
    private var layoutManager: LinearLayoutManager? = null
    private var adapter: MessageAdapter? = null
    private var chat: SalesIQChat? = null
    private var actionBar: ActionBar? = null
    private var toolbar: Toolbar? = null
    private var canLoadMore = false
    private var pendingCount = 0
    private var lastMessageTime = 0L
    private var job: Job? = null
    private var elapsedCount = 0
    private var draftText: String = ""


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

    /**
     * The offline notice shows only when the device is offline, the chat is not embedded, the
     * status is neither 2 nor 7 (nor 4 when conversations are enabled), and the chat cannot show
     * its own queue layout. A null chat passes every status check.
     */
    private fun updateQueueLayout() {
        val showView=if (LiveChatUtil.isConversationEnabled()) {
            if (chat?.status != 2 && chat?.status != 7 && chat?.status != 4 && !LiveChatUtil.getEmbedStatus() && ChatPrefs.isOffline()) true else false
        }else{
            if (chat?.status != 2 && chat?.status != 7 && !LiveChatUtil.getEmbedStatus() && ChatPrefs.isOffline()) true else false
        }
        // The "!= true" comparison makes a null chat count as unable to show the queue layout, so
        // the notice may still appear.
        val showQueueLayout = showView && chat?.canShowQueueLayout() != true
        if (showQueueLayout) {
            chatViewHolder.getOfflineMessageView().visibility = View.VISIBLE
            chatViewHolder.getOfflineMessageView().text = context?.let { LiveChatUtil.getOfflineMessage(it) }
        } else {
            chatViewHolder.getOfflineMessageView().visibility = View.GONE
        }
    }


    companion object {
        fun setChat(fragment: ChatFragment, chat: SalesIQChat?) {
            fragment.chat = chat
        }

        fun getLayoutManager(fragment: ChatFragment): LinearLayoutManager? =
            fragment.layoutManager

        fun getMessagesView(fragment: ChatFragment): Job? = fragment.job

        fun getAlertDialog(fragment: ChatFragment): ActionBar? = fragment.actionBar

        fun resumeChatFlow(fragment: ChatFragment) {
            fragment.launchResumeCoroutine() }

        fun setCurrentChatId(fragment: ChatFragment, id: String) {
            fragment.draftText = id }

        fun collectViewModelData(fragment: ChatFragment) {
            fragment.collectDataFromViewModel()
        }

        fun setMessageCount(fragment: ChatFragment, value: Int) {
            fragment.elapsedCount = value
        }

        fun updateLoadingState(fragment: ChatFragment, isLoading: Boolean) {
            fragment.updateSendButton(isLoading)
        }

        private fun handleInputError(fragment: ChatFragment, chatId: String, errorCode: Int) {
            fragment.onConversationError(chatId, errorCode)
        }

        fun prefillInput(fragment: ChatFragment, editText: EditText, enabled: String) {
            fragment.prefillInputText(editText, enabled)
        }

        /**
         * The message is marked Sending before any branch runs. Branch order matters: statuses 2,
         * 3 and 4 resend straight through the view model before any settings are consulted.
         */
        private fun handleResendClick(fragment: ChatFragment, message: Message, dialog: BottomSheetDialog?, rootLayout: LinearLayout, view: View) {
            if (UiUtils.isConnected()) {
                fragment.chat?.chid?.let { fragment.getChatViewModel().updateMessageStatus(it,message.id, Message.MessageStatus.Sending) }
                var selectedMessage: Message? = message
                val chatSettings = ChatPrefs.getChatSettings()
                if (fragment.chat?.status == 2 || fragment.chat?.status == 3 || fragment.chat?.status == 4) {
                    fragment.sendMessageToViewModel(fragment.chat, selectedMessage)
                } else if (chatSettings != null && !"conversation".equals(
                        chatSettings.getType(),
                        ignoreCase = true
                    )) {
                    // With several departments the message is marked Sent and a form message is
                    // sent instead. The flag is true only when the chat id equals
                    // "trigger_temp_chid", ignoring case.
                    if (ChatPrefs.getChatSettings() != null && !LiveChatUtil.hasOnlySingleDepartment(ChatPrefs.getChatSettings())) {
                        fragment.chat?.chid?.let { fragment.getChatViewModel().updateMessageStatus(it,message.id, Message.MessageStatus.Sent) }
                        fragment.sendFormMessage("trigger_temp_chid".equals(fragment.chat?.chid, ignoreCase = true))
                    } else {
                        // A non-question tap reopens the chat with its question message. The
                        // lookup gives null when the chat id is null.
                        if (message.messageType != Message.MessageType.Question) {
                            selectedMessage = fragment.chat?.chid?.let { fragment.getChatViewModel().findQuestionMessage(it) }
                        }
                        fragment.openChatWithMessage(fragment.chat, selectedMessage, false)
                    }
                } else if (ChatPrefs.getConversationSettings() == null) {
                    if (message.messageType != Message.MessageType.Question) {
                        selectedMessage = fragment.chat?.chid?.let { fragment.getChatViewModel().findQuestionMessage(it) }
                    }
                    fragment.openChatWithMessage(fragment.chat, selectedMessage, false)
                } else if (LiveChatUtil.hasOnlySingleDepartment(ChatPrefs.getConversationSettings())) {
                    // With a single department the chat is handed to a transfer task that reports
                    // to this fragment. The status stays at Sending here.
                    val task = ChatTransferTask(fragment.chat, LiveChatUtil.getAVUID(), message.message,message.id )
                    task.setListener(fragment)
                    task.start()
                } else {
                    fragment.chat?.chid?.let { fragment.getChatViewModel().updateMessageStatus(it,message.id, Message.MessageStatus.Sent) }
                    fragment.sendFormMessage("trigger_temp_chid".equals(fragment.chat?.chid, ignoreCase = true))
                }
                // The sheet is dismissed only when connected; offline, it stays open and a toast
                // is shown.
                dialog?.dismiss()
            } else {
                Toast.makeText(rootLayout.context, StringIds.notConnected, Toast.LENGTH_SHORT).show()
            }
        }

        private fun handleCopyClick(fragment: ChatFragment, message: Message, dialog: BottomSheetDialog?, view: View) {
            // The toast and the dismissal run whether or not the copy happened.
            if (DarkModeChecker.isNotNull(fragment.activity)) LiveChatUtil.copyText(message.message)
            Toast.makeText(fragment.context, StringIds.textCopied, Toast.LENGTH_SHORT).show()
            dialog?.dismiss()
        }

        private fun handleDeleteClick(fragment: ChatFragment, message: Message, dialog: BottomSheetDialog?, view: View) {
            fragment.getChatViewModel().deleteMessage(message.chatId, message.id)
            dialog?.dismiss()
        }

        /**
         * Unlike resend, this dismisses the sheet in every case, offline included. Retrying needs
         * Failure status, a non-null chat and a status other than 4.
         */
        private fun handleMessageOptionsClick(message: Message, fragment: ChatFragment, rootLayout: LinearLayout, dialog: BottomSheetDialog?, view: View) {
            if (!UiUtils.isConnected()) {
                Toast.makeText(rootLayout.context, StringIds.notConnected, Toast.LENGTH_SHORT).show()
            } else if (message.status == Message.MessageStatus.Failure) {
                if (DarkModeChecker.isNotNull(fragment.chat) && fragment.chat?.status != 4) {
                    fragment.retryMessage(message.chatId,message.id)
                }
            }
            dialog?.dismiss()
        }
        private fun handleDialogSelection(fragment: ChatFragment, dialogInterface: DialogInterface, i: Int) {
            fragment.showInputDialog()
        }

        private fun setDialogPositiveButtonColor(alertDialog: AlertDialog, chatFragment: ChatFragment,
            dialogInterface: DialogInterface){
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ThemeUtils.getThemeColor(chatFragment.context,
                ColorIds.dialogButtonColor))
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ThemeUtils.getThemeColor(chatFragment.context,
                ColorIds.dialogButtonColor))
        }

    }

    private fun getPageCount(): Int {
        // Integer division drops the remainder, for example 25 gives 2 and 9 gives 0.
        return elapsedCount /10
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
