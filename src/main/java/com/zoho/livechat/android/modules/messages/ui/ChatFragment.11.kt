package com.zoho.livechat.android.modules.messages.ui

import android.content.Context
import android.content.DialogInterface
import android.graphics.PorterDuff
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import messaging.MessageFactory
import com.zoho.livechat.android.ViewIds
import com.zoho.livechat.android.LayoutIds
import com.zoho.livechat.android.StringIds
import com.zoho.livechat.android.ChatDrawables
import com.zoho.livechat.android.ColorIds
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.Message.MessageStatus
import com.zoho.livechat.android.modules.messages.domain.entities.Message.MessageType
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.utils.ChatPrefs
import com.zoho.livechat.android.utils.DepartmentUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ThemeUtils
import holders.ChatInputHolder
import holders.ChatViewHolder
import base.BaseFragment
import listeners.CardClickListener
import listeners.ChatActionListener
import listeners.ChatListener
import listeners.ChatMenuListener
import listeners.ChatViewListener
import listeners.ConsentListener
import core.TimeUtil
import core.UiUtils
import dialogs.ThemeUtil
import checks.DarkModeChecker

internal class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, CardClickListener,
    ChatListener, View.OnTouchListener,
    ChatActionListener, ChatViewListener, ConsentListener, ChatMenuListener {

    private fun prefillOnDialogClose(text: String?, dialog: DialogInterface?) {
        prefillInputText(chatViewHolder.msgEditText, text)
    }

    private fun applyAccentButtonColors(dialog: AlertDialog, dialogInterface: DialogInterface?) {
        // -2 and -1 are the AlertDialog negative and positive buttons.
        dialog.getButton(-2).setTextColor(ThemeUtils.getAccentColor(activity))
        dialog.getButton(-1).setTextColor(ThemeUtils.getAccentColor(activity))
    }

    private fun sendQuestion(question: String, replyOptionMessage: Message.RespondedMessage?) {
        // While a form context is running, the question is never sent and only the form alert
        // appears.
        if ((LiveChatUtil.isFormEnabled() && (LiveChatUtil.isFormContextStarted() || LiveChatUtil.isProActiveFormContextStarted())) == true) {
            showFormAlert();
        } else if (!LiveChatUtil.isFormEnabled()) {
            // The status is set and synced before the chat starts, so the stored conversation is
            // updated first.
            salesIQChat?.status = 5
            ChatProvider.syncConversation(salesIQChat)
            startChat(null, question, replyOptionMessage)
        } else if (DarkModeChecker.isNotNull(salesIQChat)) {
            // The flag is cleared before use, so the default department is applied to one chat
            // only.
            if (ChatPrefs.shouldUseDefaultDepartment()) {
                ChatPrefs.setUseDefaultDepartment(false)
                // This takes the first department returned, so the list must hold at least one
                // entry.
                val department = DepartmentUtil.getDepartments(true, null).get(0) as Department
                salesIQChat?.deptid = department.id
                salesIQChat?.departmentName = department.name
                salesIQChat?.question = question
                salesIQChat?.status = 5
                ChatProvider.syncConversation(salesIQChat)
                val messageTime = TimeUtil.getCurrentTime()
                // One timestamp fills every time field. The message starts as Sending, is added to
                // the view model, and then the chat opens with it.
                val message = Message.create(salesIQChat!!.convID, salesIQChat?.visitorid, salesIQChat!!.chid, MessageType.Question, MessageStatus.Sending, messageTime, LiveChatUtil.getString(messageTime), question, messageTime, messageTime, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName())
                chatViewModel.addMessage(message)
                openChatWithMessage(salesIQChat, message, false)
            } else {
                    salesIQChat?.draft = ""
                    salesIQChat?.status = 5
                    salesIQChat?.question = question
                    ChatProvider.syncConversation(salesIQChat)
                    // The form path saves the question as Sent with the reply attached. If the
                    // factory returns null, nothing is saved, but the form message is still sent.
                    val m = MessageFactory.createMessage(salesIQChat, question, TimeUtil.getCurrentTime(), LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName(), null, MessageType.Question, MessageStatus.Sent)?.copy(replyOptionMessage = replyOptionMessage)
                    if (m != null) {
                        chatViewModel.saveMessage(m)
                    }
                    sendFormMessage(true)
                }
        }
    }

    private fun prefillOnDialogClick(text: String?, dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        prefillInputText(chatViewHolder.msgEditText, text)
    }

    private fun applyDialogButtonColors(dialog: AlertDialog, dialogInterface: DialogInterface?) {
        val button: Button = dialog.getButton(-2)
        val buttonContext: Context? = context
        val color = ColorIds.dialog_button_text
        button.setTextColor(ThemeUtils.resolveColor(buttonContext, color))
        dialog.getButton(-1).setTextColor(ThemeUtils.resolveColor(context, color))
    }

    private fun sendMessage(text: String, repliendId: Int? = null) {
        if (LiveChatUtil.isFormEnabled() && (LiveChatUtil.isFormContextStarted() || LiveChatUtil.isProActiveFormContextStarted())) {
            showFormAlert()
        } else if (!LiveChatUtil.isFormEnabled()) {
            startChat(null, text, null)
        } else {
            var message = MessageFactory.createMessageWithReply(
                salesIQChat, text, TimeUtil.getCurrentTime(), LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName(), null, MessageType.Question, MessageStatus.Sent, repliendId)
            if (ChatPrefs.shouldUseDefaultDepartment()) {
                ChatPrefs.setUseDefaultDepartment(false)
                val department =
                    DepartmentUtil.getDepartments(true, null).get(0) as Department
                salesIQChat?.deptid = department.id
                salesIQChat?.departmentName = department.name
                salesIQChat?.question = text
                salesIQChat?.status = 5
                ChatProvider.syncConversation(salesIQChat)
                val chat = salesIQChat
                // The chat opens with the message stored under this chat id, not with the message
                // built above. That one is saved after this branch.
                val m = chat?.chid?.let { chatViewModel.getMessage(it) }

                openChatWithMessage(chat, m, false)
                // Only the default-department path downgrades the new message to Sending. The
                // other path keeps Sent.
                message = message?.copy(status = MessageStatus.Sending)
            } else {
                salesIQChat?.draft = ""
                salesIQChat?.status = 5
                salesIQChat?.question = text
                ChatProvider.syncConversation(salesIQChat)
                sendFormMessage(true)
            }
            if (message != null) {
                chatViewModel.saveMessage(message)
            }
        }
    }

    private fun showConsentForChat(
        chat: SalesIQChat?,
        reason: Int
    ) {
        // A missing key reads as false, so a visitor who never answered is asked.
        val isAccepted: Boolean? = UiUtils.getPreferences()?.getBoolean(
            "chat_gdpr_consent",
            false)
        // The dialog appears only for reason 1 with consent stored as false. If there are no
        // preferences, isAccepted is null, which is not false, so the chat restarts without
        // asking.
        if (reason == 1 && isAccepted == false) {
            val builder =
                activity?.let { ThemeUtil.createAlertDialogBuilder(it) }
            val inflater = activity?.layoutInflater
            val view: View? = inflater?.inflate(LayoutIds.dialog_chat_consent, null)
            builder?.t(view)
            builder?.s(
                getString(StringIds.livechat_gdpr_title)
            )

            val consenttext = view?.findViewById<TextView>(
                ViewIds.consent_text)

            // The link span reacts to taps only when this movement method is set.
            consenttext?.movementMethod = LinkMovementMethod.getInstance()

            val text1: String = getString(
                StringIds.livechat_gdpr_chatconsent
            )
            val text2: String = getString(
                StringIds.livechat_gdpr_learnmore
            )
            val url: String? = LiveChatUtil.getChatConsentPolicyUrl()
            // A null or empty policy URL shows only the consent sentence, with no link.
            if (TextUtils.isEmpty(url)) {
                consenttext?.text = text1
            } else {
                // The link and colour spans start at text1.length + 1 to skip the joining space,
                // so only text2 is styled. For example, "Agree" plus "More" gives "Agree More",
                // and the spans cover 6 to 10.
                val text = SpannableString("$text1 $text2")
                text.setSpan(
                    PlainLinkSpan(url),
                    text1.length + 1,
                    text.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                text.setSpan(
                    ForegroundColorSpan(ThemeUtils.getAccentColor(activity)),
                    text1.length + 1,
                    text.length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
                consenttext?.text = text
            }

            builder?.o(
                StringIds.livechat_gdpr_positive
            ) { dialog: DialogInterface?, which: Int ->
                closeChat(
                    chat,
                    dialog,
                    which
                )
            }
            builder?.j(
                StringIds.livechat_gdpr_negative
            ) { dialog: DialogInterface?, which: Int ->
                confirmChatClose(
                    chat,
                    dialog,
                    which
                )
            }
            val dialog = builder?.a()
            // AlertDialog buttons exist only once the dialog is shown, so their colours are
            // applied from the show listener.
            dialog?.setOnShowListener { dialog1 -> applyConsentDialogButtonColors(dialog, dialog1) }
            dialog?.show()
        } else {
            restartChat(chat)
        }
    }

    /**
     * Bound to the main looper, so handleRefresh runs on the UI thread. Every message triggers it,
     * whatever its contents.
     */
    private inner class RefreshHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            handleRefresh()
        }
    }

}
