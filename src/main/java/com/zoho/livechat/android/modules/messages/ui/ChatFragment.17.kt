package com.zoho.livechat.android.modules.messages.ui

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ViewBotCardImageActivity
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.ChatPrefs
import com.zoho.livechat.android.utils.DepartmentUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ThemeUtils
import com.zoho.salesiqembed.ZohoSalesIQ
import fragments.BaseFragment
import fragments.FeedbackFragment
import listeners.CardClickListener
import listeners.ChatActionListener
import listeners.ChatInputListener
import listeners.ChatMessageListener
import listeners.ChatOpenListener
import listeners.MessageRetryListener
import holders.ChatFooterHolder
import holders.ChatInputHolder
import holders.ChatViewHolder
import holders.InputViewHolder
import extensions.getVisitorId
import extensions.isValid
import timer.TimerUtils
import tasks.SendQuestionTask
import calls.AudioCallTask
import uiutils.UiUtils
import theming.ThemeUtil
import html.HtmlEscaper
import java.text.DecimalFormat
import kotlinx.coroutines.launch

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher,
    CardClickListener, ChatInputListener, View.OnTouchListener, ChatActionListener,
    ChatMessageListener, MessageRetryListener, ChatOpenListener {

    /**
     * Activity Result launchers must be registered while the fragment is being constructed, so
     * these are property initializers rather than set up in a lifecycle callback.
     */
    private val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
    private val filePickerLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { }

    /**
     * Bound to the main looper, so onWaitTimeout always runs on the UI thread whichever thread
     * posts. Every message triggers it, whatever its what or arguments.
     */
    private inner class WaitTimeoutHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            onWaitTimeout(this@ChatFragment)
        }
    }

    /**
     * Finishes the hosting activity, not just the dialog. Does nothing once the fragment is
     * detached.
     */
    private fun finishOnDialogDismiss(fragment: ChatFragment, di: DialogInterface) {
        fragment.activity?.finish()
    }

    @SuppressLint("ClickableViewAccessibility")
    fun showInputDialog() {
        // Null when the fragment has no context; the dialog is then never created or shown.
        val builder: AlertDialog.Builder? = context?.let { ThemeUtil.dialogBuilder(it) }
        val layout = LinearLayout(activity)
        val text: EditText = EditText(activity)
        val layoutParams1 =
            LinearLayout.LayoutParams(1 * LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layout.layoutParams = layoutParams1
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        text.typeface = UiUtils.typeface()
        layoutParams.setMargins(UiUtils.dp(16f), UiUtils.dp(16f), UiUtils.dp(16f), 0)
        text.setLayoutParams(layoutParams)
        // Prefilled only when a valid draft exists; otherwise the field starts empty.
        if (isValid(ZohoLiveChat.Drafts.getDraft())) {
            prefillInputText(text, ZohoLiveChat.Drafts.getDraft())
        }
        layout.addView(text)
        builder?.setView(layout)
        builder?.setTitle(R.string.livechat_message_input_title)
        builder?.setPositiveButton(
            R.string.livechat_message_input_send
        ) { di: DialogInterface, i: Int ->
            onSendTextInput(
                text,
                this, di, i
            )
        }
        val dialog =
            builder?.create()
        if (dialog != null) {
            // The colour callback hides the keyboard before dismissing, so it does not stay open
            // over the chat.
            ThemeUtil.applyColors(dialog) {
                LiveChatUtil.hideKeyboard(text)
                dialog.dismiss()
            }
        }
        dialog?.setOnShowListener { onDialogShown(dialog, this, layout, text, it) }
        dialog?.show()
    }

    override fun openChat(chatId: String) {
        // Lookup order is the given id, then "temp_chid", then "trigger_temp_chid"; the first
        // non-null wins.
        chat = LiveChatUtil.getChat(chatId)
        if (chat == null) {
            chat = LiveChatUtil.getChat("temp_chid")
        }
        if (chat == null) {
            chat = LiveChatUtil.getChat("trigger_temp_chid")
        }
        if (isValid(chat)) {
            val dept = DepartmentUtil.findDepartment(chat?.deptid)
            if (chat != null && chat!!.status == 7) {
                showConsentForChat(chat, LiveChatUtil.getChatConsentConfig())
            } else if (!dept.isAvailable() && LiveChatUtil.getEmbedWaitingTime() > 0) {
                retryJoinChat(chat!!.chid)
            } else {
                // Placeholder or missing ids open with the latest stored message. Only a real chat
                // id sends the proactive question.
                if (!isValid(chat?.chid) || "temp_chid".equals(chat?.chid, ignoreCase = true) || "trigger_temp_chid".equals(
                        chat?.chid,
                        ignoreCase = true
                    )
                ) {
                    openChatWithMessage(
                        chat,
                        chatViewModel.getLatestMessage(chat!!.chid),
                        false
                    )
                } else {
                    sendProactiveQuestion(chat)
                }
            }
        }
    }

    override fun showFeedbackFragment() {
        val feedbackFragment = FeedbackFragment()
        val bundle = Bundle()
        bundle.putString("chid", chat?.chid)
        feedbackFragment.setArguments(bundle)
        if (activity != null) {
            // Added on top of the chat rather than replacing it, and put on the back stack, so
            // Back returns to the chat.
            activity?.supportFragmentManager?.beginTransaction()?.add(
                R.id.mainContainer, feedbackFragment,
                FeedbackFragment::class.java.name
            )?.addToBackStack(FeedbackFragment::class.java.name)?.commit()
        }
    }

    override fun onMessageAction(
        message: String,
        messageType: Message.MessageType?,
        meta: Any?,
        actionId: String?,
    ) {
        // A replied-message record is built only when at least one of type, meta or actionId is
        // valid.
        val responded =
            if (isValid(messageType) || isValid(meta) || isValid(actionId)) this else null
        val repliedMsg =
            if (responded != null) Message.RespondedMessage(messageType, meta, actionId) else null
        // Nothing happens when there is no valid current chat.
        if (isValid(chat)) {

            if (isValid(chatViewHolder.input)) {
                LiveChatUtil.hideKeyboard(chatViewHolder.input)
            }
            if (chat != null && chat!!.status == 2) {
                handleChatStatusRespond(message, repliedMsg)
            } else if (chat != null && chat!!.status == 6) {
                if (LiveChatUtil.requireChatGDPRConsent()) {
                    val builder = activity?.let { ThemeUtil.dialogBuilder(it) }
                    val view =
                        activity?.getLayoutInflater()?.inflate(R.layout.adt_dialog_consent, null)
                    builder?.setView(view)
                    builder?.setTitle(getString(R.string.livechat_gdpr_consent_title))
                    val info = view?.findViewById<TextView?>(R.id.consent_message)
                    info?.typeface = UiUtils.typeface()
                    info?.setMovementMethod(LinkMovementMethod.getInstance())
                    val privacyStatement: String = getString(R.string.livechat_gdpr_chatconsent)
                    val privacyPolicy = getString(R.string.livechat_gdpr_learnmore)
                    val policyURL = LiveChatUtil.getChatConsentPolicyUrl()
                    if (TextUtils.isEmpty(policyURL)) {
                        info?.text = privacyStatement
                    } else {
                        // This local span shadows the message parameter only inside this block.
                        // The dismiss and accept handlers below still receive the original string.
                        val message = SpannableString("$privacyStatement $privacyPolicy")
                        // The link starts after the separating space. With a 40-character
                        // statement it covers index 41 to the end.
                        message.setSpan(
                            AccentLinkSpan(
                                policyURL, this
                            ),
                            privacyStatement.length + 1,
                            message.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        message.setSpan(
                            ForegroundColorSpan(
                                ThemeUtils.getAccentColor(
                                    activity
                                )
                            ),
                            privacyStatement.length + 1,
                            message.length,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                        info?.text = message
                    }
                    // Dismissal also goes through onGdprDismiss, whichever button closed the
                    // dialog.
                    builder?.setOnDismissListener { di ->
                        onGdprDismiss(this,
                            message, di
                        )
                    }
                    builder?.setPositiveButton(
                        R.string.livechat_gdpr_consent_accept
                    ) { di: DialogInterface, i: Int ->
                        onGdprAccept(this,
                            message, di, i
                        )
                    }
                    builder?.setNegativeButton(
                        R.string.livechat_gdpr_consent_decline,
                        ::onGdprDecline
                    )
                    val dialog = builder?.create()
                    dialog?.setOnShowListener { onGdprDialogShow(dialog, this, it) }
                    dialog?.show()
                } else {
                    // Without a consent requirement the message is sent immediately and the input
                    // reset.
                    sendMessage(message)

                    resetInputState()
                }
            }
        }
    }

    fun sendQuestionResponse(chatId: String, message: String, questionId: String) {
        val sendQuestion = SendQuestionTask(
            message,
            chat?.visitorid,
            questionId,
            chat?.chid,
        ) { chid, status -> handleChatResult(this, chid, status) }
        // The outcome arrives through handleChatResult with the chat id and status the task
        // reports.
        sendQuestion.execute()
    }

    override fun startAudioVisitorCall(department: Department, chatId: String) {
        // When offline, only a toast is shown. No chat lookup or call happens.
        if (!UiUtils.isOnline()) {
            Toast.makeText(
                context,
                R.string.livechat_requires_internet,
                Toast.LENGTH_SHORT
            ).show()
        } else {
            chat = LiveChatUtil.getChat(chatId)
            // Same fallback order as openChat: given id, then "temp_chid", then
            // "trigger_temp_chid".
            if (chat == null) {
                chat = LiveChatUtil.getChat("temp_chid")
            }
            if (chat == null) {
                chat = LiveChatUtil.getChat("trigger_temp_chid")
            }
            val audioCallHandler = AudioCallTask(
                chat,
                LiveChatUtil.getAVUID(),
                department.name,
                getVisitorId()
            )
            audioCallHandler.setListener(this)
            audioCallHandler.start()
            resetInputState()
        }
    }

    override fun requestDepartmentTransfer(department: Department) {
        if (LiveChatUtil.requireChatGDPRConsent()) {
            // With consent required, the transfer happens only after the dialog's confirmation
            // reaches onDepartmentConfirmed.
            showGdprConsentDialog("") { di, i ->
                onDepartmentConfirmed(this, department, di, i)
            }
        } else {
            transferDepartment(department)
        }
    }

}
