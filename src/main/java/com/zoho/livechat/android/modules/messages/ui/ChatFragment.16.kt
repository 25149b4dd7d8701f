package com.zoho.livechat.android.modules.messages.ui

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseFragment
import chatstate.ChatStateHolder
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.ColorIds
import com.zoho.livechat.android.StringIds
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ChatContract
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.utils.ChatPreferences
import com.zoho.livechat.android.utils.ThemeUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import core.TimeUtil
import core.UiUtils
import dialogs.ThemeUtil
import errors.ErrorCode
import extensions.isValid
import holders.ChatFooterHolder
import holders.ChatInputHolder
import holders.ChatViewHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import listeners.AttachmentListener
import listeners.CardClickListener
import listeners.ChatActionListener
import listeners.ChatStateListener
import listeners.ConversationListener
import listeners.MessageActionListener
import socket.SocketManager
import tasks.ProactiveQuestionTask

/*
 * Excerpt of the chat screen fragment. This part covers the message list refresh,
 * department selection, the question and consent dialogs, conversation-deleted handling,
 * the triggered-chat load and the end-chat confirmation.
 *
 * Members used here and declared elsewhere in the class:
 *   fun updateChatState()
 *   fun updateHandOffVisibility(messages: List<Message>)
 *   fun resetInputState()
 *   fun saveGdprConsent()
 *   fun sendChatMessage(chat: SalesIQChat?, text: String?, chatConsent: Int, available: Boolean, respondedMessage: Message.RespondedMessage?)
 *   fun prefillInputText(editText: EditText, text: String?)
 *   fun updateSendButton(enabled: Boolean)
 *   fun showAlertDialog(message: String, positiveText: String, positive: DialogInterface.OnClickListener?, dismiss: DialogInterface.OnDismissListener?)
 *   fun launchResumeCoroutine()
 *   fun getChatViewModel(): ChatViewModel
 *   fun updateStatus(message: String, status: Int?)  // status is optional
 *   fun onWaitTimeout()
 *   fun onEndChatConfirmed(fragment: ChatFragment, dialog: DialogInterface, which: Int)
 *   fun onEndChatCancelled(dialog: DialogInterface, which: Int)
 *   fun onEndChatDialogShow(dialog: AlertDialog, fragment: ChatFragment, dialogInterface: DialogInterface)
 */
class ChatFragment : BaseFragment(), View.OnClickListener,
    TextWatcher, CardClickListener, MessageActionListener, View.OnTouchListener, ChatActionListener,
    ConversationListener, ChatStateListener, AttachmentListener {

    companion object {

        private fun onGdprAccept(
            fragment: ChatFragment, message: String, dialog: DialogInterface, which: Int
        ) {
            // Consent is saved before the status update and the input reset that follow it.
            fragment.saveGdprConsent()
            fragment.updateStatus(message)
            fragment.resetInputState()
        }

        private fun onGdprDismiss(fragment: ChatFragment, message: String, dialog: DialogInterface) {
            // Dismissing without accepting puts the unsent message back into the input.
            fragment.prefillInputText(fragment.chatViewHolder.msgEditText, message)
        }

        private fun dismissDialog2(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Bound to the main looper, so onWaitTimeout always runs on the UI thread.
     */
    private inner class RefreshHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            onWaitTimeout()
        }
    }

    private fun showEndChatConfirmationDialog() {
        val message = getString(StringIds.endChatConfirmation)
        val span = ForegroundColorSpan(ThemeUtils.getColor(context, android.R.attr.textColorPrimary))
        val textWithSpan: Spannable = SpannableStringBuilder(message)
        // The span covers the whole message, so all of it uses the theme's primary text color.
        textWithSpan.setSpan(span, 0, message.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        val dialogBuilder: AlertDialog.Builder? = activity?.let { ThemeUtil.dialogBuilder(it) }
        dialogBuilder?.setMessage(textWithSpan)

        dialogBuilder?.setPositiveButton(StringIds.endChat) { dialog, which ->
            onEndChatConfirmed(this, dialog, which)
        }
        dialogBuilder?.setNegativeButton(StringIds.cancel) { dialog, which ->
            onEndChatCancelled(dialog, which)
        }

        val dialog = dialogBuilder?.create()

        if (dialog != null) {
            dialog.setOnShowListener {
                onEndChatDialogShow(dialog, this, it)
            }
        }
        dialog?.show()
        // The message view is looked up after show(), since AlertDialog builds its content views
        // then; before that the lookup can return null.
        val textView = dialog?.findViewById<TextView>(android.R.id.message)
        textView?.typeface = UiUtils.typeface()
    }

    private fun onGdprDialogShow(dialog: AlertDialog, a: ChatFragment, dialogInterface: DialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ThemeUtils.getColor(a.context, ColorIds.dialogButton))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ThemeUtils.getColor(a.context, ColorIds.dialogButton))
    }

}
