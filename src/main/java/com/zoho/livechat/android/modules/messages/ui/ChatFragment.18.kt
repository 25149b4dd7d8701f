package com.zoho.livechat.android.modules.messages.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.utils.ChatPreferences
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ThemeUtils
import com.zoho.livechat.android.utils.getLogFilePaths
import com.zoho.salesiqembed.ZohoSalesIQ
import extensions.isNotNull
import extensions.toDisplayText
import formatting.MessageFormatter
import fragments.BaseFragment
import holders.ChatFooterHolder
import holders.ChatInputHolder
import holders.ChatViewHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listeners.CardClickListener
import listeners.ChatActionListener
import listeners.ChatStatusListener
import listeners.FileOpenListener
import listeners.LoadMoreListener
import listeners.MessageSendListener
import messagefactory.createMessage
import sdk.TimeUtil
import sdk.UiUtils
import sending.SendMessageThread
import texts.ChatTexts
import theming.ThemeUtil
import java.io.File
import java.util.Hashtable

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, CardClickListener, MessageSendListener,
    View.OnTouchListener, ChatActionListener, LoadMoreListener, FileOpenListener, ChatStatusListener {

    /**
     * Bound to the main looper, so onWaitTimeout always runs on the UI thread, whichever thread
     * sends the message.
     */
    private inner class RefreshHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            onWaitTimeout()
        }
    }

    /**
     * A RespondedMessage is built only when at least one of type, text or label is present.
     * Statuses other than 2 and 6 do nothing.
     */
    override fun onRespond(message: String, messageType: Message.MessageType?, text: String?, label: String?) {
        var respondedMessage: Message.RespondedMessage? = null
        if (messageType.isNotNull() || text.isNotNull() || label.isNotNull())
            respondedMessage = Message.RespondedMessage(messageType, text, label)

        salesIQChat?.takeIf { it.isNotNull() }?.also {
            if (chatViewHolder.messageEditText.isNotNull())
                LiveChatUtil.hideKeyboard(chatViewHolder.messageEditText)

            when (it.status) {
                2 -> {
                    this.handleChatStatusRespond(message, respondedMessage)
                }
                6 -> {
                    // Status 6 with forms enabled may ask for GDPR consent first. The answer is
                    // sent only from the dialog's accept button.
                    if (LiveChatUtil.isFormEnabled()) {
                        if (LiveChatUtil.requireChatGDPRConsent()) {
                            val builder: AlertDialog.Builder? = activity?.let { activity ->
                                ThemeUtil.createDialogBuilder(activity)
                            }
                            val inflater = activity?.layoutInflater
                            val view = inflater?.inflate(R.layout.livechat_gdpr_consent_dialog, null)
                            builder?.setView(view)
                            builder?.setTitle(getString(R.string.livechat_gdpr_consent_title))
                            val policyDescription = view?.findViewById<TextView>(R.id.livechat_gdpr_consent_text)
                            policyDescription?.typeface = UiUtils.getTypeface()
                            // Without LinkMovementMethod the ContextLinkSpan would not react to
                            // taps.
                            policyDescription?.movementMethod = LinkMovementMethod.getInstance()
                            val prefix = getString(R.string.livechat_gdpr_chatconsent)
                            val policyName = getString(R.string.livechat_gdpr_learnmore)
                            val url = LiveChatUtil.getChatConsentPolicyUrl()
                            // With no policy URL only the prefix is shown, with no link.
                            if (TextUtils.isEmpty(url)) {
                                policyDescription?.text = prefix
                            } else {
                                // The link and colour spans start at prefix.length + 1 to skip the
                                // joining space, so they cover only the policy name. For example,
                                // "Agree" + " " + "Learn more" gives spans over indices 6 to 16.
                                val combinedString = "$prefix $policyName"
                                val ss = SpannableString(combinedString)
                                ss.setSpan(
                                    ContextLinkSpan(url, this),
                                    prefix.length + 1,
                                    ss.length,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                                ss.setSpan(
                                    ForegroundColorSpan(
                                        ThemeUtils.getThemeColor(
                                            activity
                                        )
                                    ),
                                    prefix.length + 1, ss.length,
                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                                )
                                policyDescription?.text = ss
                            }
                            builder?.setPositiveButton(
                                R.string.livechat_gdpr_consent_accept,
                            ) { di, which -> this@ChatFragment.onRespondedRetry(respondedMessage, message, di, which) }
                            builder?.setNegativeButton(
                                R.string.livechat_gdpr_consent_decline,
                            ) { di, which -> this@ChatFragment.dismissDialog(di, which) }
                            val dialog = builder?.create()
                            // Button colours are set on show because the dialog's buttons do not
                            // exist before then.
                            dialog?.setOnShowListener { di ->
                                this@ChatFragment.setDialogButtonColors(dialog, di)
                            }
                            dialog?.show()
                        } else {
                            if (respondedMessage.isNotNull())
                                sendQuestion(message, respondedMessage)
                            else
                                this.updateStatus(message)
                            // Only this path resets the input. The branch with forms disabled
                            // leaves it as is.
                            resetInputState()
                        }
                    } else {
                        if (respondedMessage.isNotNull())
                            this.sendQuestion(message, respondedMessage)
                        else
                            this.updateStatus(message)
                    }
                }
            }
        }
    }

    override fun onRequestLog() {
        try {
            // Log file paths are gathered on the IO dispatcher, then the dialog is shown on the
            // main thread. Nothing happens unless the chat's status is 2.
            lifecycleScope.launch(Dispatchers.IO) {
                if (salesIQChat.isNotNull()) {
                    salesIQChat?.takeIf { it.status == 2 }?.also {
                        val files = getLogFilePaths()
                        withContext(Dispatchers.Main.immediate) {
                            this@ChatFragment.requestLogDialogCoroutine(files)
                        }
                    }
                }
            }
        } catch (ex: Throwable) {
            LiveChatUtil.log(ex)
        }
    }

    fun setActionBarTitle() {
        // Branch order matters, because several conditions can hold at once. The first match sets
        // the title.
        if (isRecordingAllowed.not() && (salesIQChat?.status == 3 || salesIQChat?.status == 4)) {
            val titleText = MessageFormatter.getInstance().format(LiveChatUtil.unescapeHtml(salesIQChat?.question))
            var title : String
            // A non-empty visitid is put before the question. For example, visitid "42" and
            // question "Hi" give "#42 | Hi".
            if (salesIQChat?.visitid.isNotNull() && (salesIQChat?.visitid?.length ?: 0) > 0)
                title = "#" + salesIQChat?.visitid + " | " + titleText
            else
                title = titleText.toString()
            this@ChatFragment.actionBar?.setTitle(title)
        } else if (LiveChatUtil.isFormContextStarted() && salesIQChat.isNotNull() && (salesIQChat?.status == 5 || salesIQChat?.status == 1) &&
                (salesIQChat?.chid == "temp_chid" || salesIQChat?.chid == "trigger_temp_chid" ||
                        (salesIQChat?.chid.equals(
                            UiUtils.getPreferences()?.getString("proactive_chid", ""),
                            true
                        ) && LiveChatUtil.isProActiveFormContextStarted()))
        ) {
            actionBar?.setTitle(R.string.livechat_form_chat_title)
        } else if (salesIQChat.isNotNull() && (salesIQChat?.status == 1 || salesIQChat?.status == 5) &&
            (salesIQChat?.attenderEmail == null || (salesIQChat?.attenderEmail.isNotNull() && salesIQChat?.attenderEmail?.isEmpty() == true)) &&
            salesIQChat?.chid != "temp_chid" && salesIQChat?.chid != "trigger_temp_chid") {
            actionBar?.setTitle(chatViewModel.getChatText(salesIQChat?.chid, ChatTexts.Type.WaitingMessage))
        } else if (ZohoSalesIQ.Chat.getTitle().isNullOrEmpty()
                .not() || salesIQChat.isNotNull().not() || (salesIQChat?.attenderName?.length ?: 0) <= 0
        ) {
            updateTitle()
        } else {
            actionBar?.setTitle(MessageFormatter.getInstance().format(salesIQChat?.attenderName?.toDisplayText()))
        }
    }

    /**
     * The message is stored locally as Sending before any network work, so it shows at once. If
     * createMessage returns null, nothing is sent.
     */
    override fun onSendMessage(text: String, trimmed: Boolean) {
        if (UiUtils.isConnected()) {
            if (chatViewHolder.messageEditText.isNotNull())
                LiveChatUtil.hideKeyboard(chatViewHolder.messageEditText)
            val time = TimeUtil.getServerTime()
            val msgObj = salesIQChat.createMessage(
                text,
                time,
                LiveChatUtil.getAnnonID(),
                LiveChatUtil.getVisitorName(),
                "",
                Message.MessageType.Text,
                Message.MessageStatus.Sending
            )

            if (msgObj != null)
                chatViewModel.insertMessage(msgObj)

            // Target chat priority: the proactive chat while its form context is started, then
            // "temp_chid", then "trigger_temp_chid".
            var chatToSend: SalesIQChat? = null
            val chatId =
                UiUtils.getPreferences()?.getString("proactive_chid", null)
            if (chatId.isNotNull() && LiveChatUtil.isProActiveFormContextStarted()) {
                chatToSend = LiveChatUtil.getChat(chatId)
            }
            if (chatToSend == null) {
                chatToSend = LiveChatUtil.getChat("temp_chid")
            }
            if (chatToSend == null) {
                chatToSend = LiveChatUtil.getChat("trigger_temp_chid")
            }

            val msgId = msgObj?.id
            val chatSender = if (msgId != null) {
                // The trimmed flag is passed as its string form, "true" or "false".
                SendMessageThread(chatToSend, LiveChatUtil.getAVUID(), trimmed.toString(), msgId)
            } else {
                null
            }
            chatSender?.setListener(this@ChatFragment)
            chatSender?.start()
        } else {
            Toast.makeText(context, R.string.livechat_not_connected, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onChatStatusCheck(chatId: String, messageId: String) {
        // The dialog is shown only when the status check reports true.
        chatViewModel.checkChatStatus(chatId, messageId) { status ->
            if (status) showDialog()
        }
    }

    override fun onSkip() {
        if (UiUtils.isConnected()) {
            if (chatViewHolder.messageEditText.isNotNull())
                LiveChatUtil.hideKeyboard(chatViewHolder.messageEditText)
            // The draft is cleared and synced before the input box is emptied.
            salesIQChat?.draft = ""
            salesIQChat?.lastmsgtime = TimeUtil.getServerTime().toLong()
            ChatProvider.syncConversation(salesIQChat)
            chatViewHolder.messageEditText.setText("")
            // The skip message is stamped 1 ms after server time. That keeps it strictly after the
            // lastmsgtime just set, even when server time has not moved on.
            val msgObj = buildMessage(salesIQChat, "-", TimeUtil.getServerTime() + 1L, status = Message.MessageStatus.Sent)

            if (msgObj.isNotNull()) {
                chatViewModel.insertMessage(msgObj)
                val chatSender = SendMessageThread(salesIQChat, LiveChatUtil.getAVUID(), "-", msgObj.id)
                // The "skip" type parameter tells this "-" apart from a typed text message.
                val props = Hashtable<String, String>()
                props["type"] = "skip"
                props["value"] = "-"
                chatSender.setParams(props)
                chatSender.setListener(this@ChatFragment)
                chatSender.start()
            }
        } else {
            Toast.makeText(context, R.string.livechat_not_connected, Toast.LENGTH_SHORT).show()
        }
    }

}
