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

        private fun onConversationError(a: ChatFragment, deviceChatId: String, errorCode: Int) {
            // Errors for a conversation other than the one on screen are ignored.
            if (a.chat.isValid() && a.chat?.chid == deviceChatId) {
                if (errorCode == ErrorCode.INVALID_CONVERSATION_ID.code) {
                    // Only an invalid conversation id removes the stored conversation; other codes
                    // go straight to the dialog step.
                    ChatProvider.deleteConversation(
                        ZohoLiveChat.getApplicationManager()?.application?.contentResolver,
                        LiveChatUtil.getString(a.chat?.visitorid),
                        deviceChatId,
                        true,
                        false
                    )
                }
                val activity = a.activity
                if (activity != null) {
                    // The dialog is posted to the UI thread because this error may be reported
                    // from another thread. With no activity attached, nothing is shown.
                    activity.runOnUiThread {
                        showConversationDeletedDialog(errorCode, a)
                    }
                }
            }
        }

        private fun showConversationDeletedDialog(errorCode: Int, a: ChatFragment) {
            var message = ""
            var okButton = ""
            // Only the invalid-id code fills these strings, so any other code leaves them empty
            // and no dialog appears.
            if (errorCode == ErrorCode.INVALID_CONVERSATION_ID.code) {
                message = a.getString(StringIds.conversationDeleted)
                okButton = a.getString(StringIds.commonOkay)
                a.chat?.status = 4
            }
            if (message.isNotEmpty() && okButton.isNotEmpty()) {
                if (a.view.isValid())
                    LiveChatUtil.hideKeyboard(a.view)
                // Both confirming and dismissing finish the activity, so the user cannot stay on
                // the deleted conversation.
                a.showAlertDialog(message, okButton, { _, _ ->
                    val activity = a.activity
                    activity?.finish()
                }, { dialog ->
                    dialog.dismiss()
                    val activity = a.activity
                    activity?.finish()
                })
            }
        }

        private fun onQuestionDialogDismissed(a: ChatFragment, dialogInterface: DialogInterface) {
            // The question goes back into the input before it may be cleared below, so the typed
            // text survives either branch.
            a.prefillInputText(a.chatViewHolder.msgEditText, a.chat?.question)
            // With status 6 the chat is kept and only its question is cleared. Otherwise its row
            // is deleted, the chat reference is dropped and sending is disabled.
            if (a.chat?.status == 6) {
                a.chat?.question = ""
            } else {
                a.updateSendButton(false)
                a.activity?.contentResolver?.let { contentResolver ->
                    ChatProvider.delete(
                        contentResolver,
                        ChatContract.Chats.CONTENT_URI,
                        "CHATID=?",
                        arrayOf(a.chat?.chid)
                    )
                }
                a.chat = null
            }
        }

        private fun onDepartmentSelected(
            deptListView: ListView,
            fragment: ChatFragment,
            hasQuestion: Boolean,
            responseMessage: Message.RespondedMessage?,
            alertDialog: AlertDialog?,
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            val department = deptListView.getItemAtPosition(position) as Department
            fragment.chat?.deptid = department.id
            fragment.chat?.departmentName = department.name
            // The conversation is synced here only when there is no question or the status is 6,
            // which moves to 5 first.
            if (!hasQuestion || fragment.chat?.status == 6) {
                if (fragment.chat?.status == 6) {
                    fragment.chat?.status = 5
                }
                ChatProvider.syncConversation(fragment.chat)
            }
            // The chosen department's availability is passed with the send, which happens whether
            // or not the sync above ran.
            fragment.sendChatMessage(
                fragment.chat,
                fragment.chat?.question,
                LiveChatUtil.getChatConsentConfig(),
                department.isAvailable,
                responseMessage
            )
            alertDialog?.dismiss()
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

    private fun getInitialQuestion(): String? {
        var question: String?
        question = arguments?.getString("question", null) ?: ZohoLiveChat.Config.defaultQuestion()
        if (question.isValid()) {
            prefillInputText(chatViewHolder.msgEditText, question)
        }
        return question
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

    private fun sendProactiveQuestion(chat: SalesIQChat?) {
        // Without a department nothing is sent.
        if (chat != null && chat.deptid != null) {
            val proactiveQuestionTime = UiUtils.preferences()?.getString("proactive_question_time", "")
            val proactiveQuestionTask =
                ProactiveQuestionTask(chat.question, proactiveQuestionTime, chat.chid, chat.convID)
            // With a connected socket the task starts at once. Otherwise the TimeUtil queue is
            // reset and the task is queued in it.
            if (SocketManager.state() == SocketManager.ConnectionState.CONNECTED) {
                proactiveQuestionTask.start()
            } else {
                TimeUtil.reset()
                TimeUtil.enqueue(proactiveQuestionTask)
            }
        }
    }

}
