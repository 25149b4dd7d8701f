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
    private var chat: SalesIQChat? = null
    private val REQUEST_CODE: Int = 0
    lateinit var chatViewModel: ChatViewModel
    private var isBannerDisabled = false
    private var lastMessageTime: Long = 0
    private var actionBar: ActionBar? = null
    private var toolbar: Toolbar? = null
    private var handler: Handler? = null

    private lateinit var chatViewHolder: ChatViewHolder

    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var adapter: MessageAdapter

    private lateinit var cardViewHolder: ChatInputHolder

    private lateinit var bottomViewHolder: InputViewHolder
    private lateinit var attachmentViewHolder: ChatFooterHolder
    private var pendingCount = 0
    private var secondaryPendingCount = 0
    private var lastVisiblePosition = 0

    /**
     * Activity Result launchers must be registered while the fragment is being constructed, so
     * these are property initializers rather than set up in a lifecycle callback.
     */
    private val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
    private val filePickerLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { }
    /**
     * Lazy so that requireContext() runs on first use, after attach; reading this before the
     * fragment is attached throws.
     */
    private val fadeInAnimation: Animation by lazy {
        AnimationUtils.loadAnimation(requireContext(), android.R.anim.fade_in)
    }
    private val fadeOutAnimation: Animation by lazy {
        AnimationUtils.loadAnimation(requireContext(), android.R.anim.fade_out)
    }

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
     * The input is cleared only on a real join attempt. A missing chat, missing department or
     * status 7 takes the other branch.
     */
    private fun retryJoinChat(chid: String?) {
        val chat = LiveChatUtil.getChat(chid)
        if (isValid(chat) && isValid(chat?.deptid) && chat!!.status != 7) {
            chatViewHolder.input.setText("")
            chatViewModel.joinChat(chat.chid, chat.convID, chat.deptid!!, chat.question, ZohoSalesIQ.SessionData.get(getActivity()))
        } else {
            // The chat can no longer be joined, so report it as an invalid operation.
            val receiveReceiver = Intent("receivelivechat")
            receiveReceiver.putExtra("message", "onInvalidOperation")
            ZohoLiveChat.getApplicationManager()?.application
                ?.let { LocalBroadcastManager.getInstance(it).sendBroadcast(receiveReceiver) }
            // Runs even when no application is available and the broadcast was skipped.
            ChatPrefs.clearInvalidOperation()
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

    override fun openBotCardImage(message: Message) {
        try {
            LiveChatUtil.hideKeyboard(chatViewHolder.input)
            val intent = Intent(context, ViewBotCardImageActivity::class.java)
            // The name is unescaped and then escaped again, so the viewer receives one consistent
            // escaped form.
            intent.putExtra("IMAGEDNAME", HtmlEscaper.getInstance().escape(LiveChatUtil.unescapeHtml(message.displayName)).toString())
            intent.putExtra("IMAGETIME", message.serverTime)
            intent.putExtra("IMAGEID", message.id)
            intent.putExtra("IMAGEURI", message.meta?.displayCard?.image)
            startActivity(intent)
        } catch (e: Throwable) {
            LiveChatUtil.log(e)
        }
    }

    override fun copyMessageText(message: Message) {
        // Only text and question messages are copied, and only while attached to an activity.
        if ((message.messageType == Message.MessageType.Text || message.messageType == Message.MessageType.Question)
            && isValid(activity)
        ) {
            LiveChatUtil.copyText(message.message)
        }
    }

    override fun openCardElementImage(message: Message, position: Int) {
        try {
            LiveChatUtil.hideKeyboard(chatViewHolder.input)
            val intent = Intent(context, ViewBotCardImageActivity::class.java)
            intent.putExtra("IMAGEDNAME", HtmlEscaper.getInstance().escape(LiveChatUtil.unescapeHtml(message.displayName)).toString())
            intent.putExtra("IMAGETIME", message.serverTime)
            intent.putExtra("IMAGEID", message.id)
            val elements =
                if (message.meta != null && message.meta?.displayCard != null) message.meta?.displayCard?.elements else null
            // An out-of-range position throws here. The catch below logs it and no viewer is
            // started.
            val element = if (elements != null) elements[position] else null
            intent.putExtra("IMAGEURI", element?.image)
            intent.putExtra("position", position)
            intent.putExtra("id", element?.id)
            startActivity(intent)
        } catch (e: Throwable) {
            LiveChatUtil.log(e)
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

    override fun markMessageFailed(chatId: String, messageId: String) {
        // Marks the message as failed and drops its meta.
        chatViewModel.updateMessageStatus(chatId, messageId, Message.MessageStatus.Failure)
        chatViewModel.setMessageMeta(chatId, messageId, null)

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

    override fun updateQueueTimer(interval: Long) {
        // While the timer is paused the label keeps its previous text.
        if (!TimerUtils.isPaused()) {
            var time: String = ""
            val f = DecimalFormat("00")
            // position holds whole hours. With 3,723,000 ms, position = 1, min = 2 and sec = 3.
            val position = (interval / 3600000)
            val min = (interval / 60000 % 60)
            val sec = (interval / 1000 % 60)
            // With 3,723,000 ms this builds "01:02"; seconds are dropped whenever hours are shown.
            if (position != 0L) {
                time += "${f.format(position)}"
            }
            if (min != 0L) {
                time += if (position != 0L) {
                    ":${f.format(min)}"
                } else {
                    (f.format(min)).toString()
                }

            }
            // With 125,000 ms this gives "02:05"; with 45,000 ms, just "45".
            if (sec != 0L && position == 0L) {
                time += if (min != 0L) {
                    ":${f.format(sec)}"
                } else {
                    (f.format(sec)).toString()
                }
            }
            val applicationManager = ZohoLiveChat.getApplicationManager()
            val context = applicationManager?.application?.applicationContext
            // The unit label follows the largest non-zero part: hours, then minutes, then seconds.
            if (position != 0L) time = "$time " + context?.getString(R.string.livechat_queue_hours)
            else if (min != 0L) time = "$time " + context?.getString(R.string.livechat_queue_minutes)
            else if (sec != 0L) time = "$time " + context?.getString(R.string.livechat_queue_seconds)
            val text = SpannableStringBuilder()
            // Under 1000 ms every part is zero and time stays empty, so the label is left
            // unchanged.
            if (time.isNotEmpty()) {
                text.append(
                    chatViewHolder.rootLayout.context.getResources().getString(
                        R.string.livechat_queue_wait_time,
                        time
                    )
                )
                // The bold span uses the first occurrence of time in the formatted string.
                val start = text.toString().indexOf(time)
                text.setSpan(
                    StyleSpan(Typeface.BOLD),
                    start,
                    start + time.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // The colour span covers the last time.length characters of the text.
                text.setSpan(
                    ForegroundColorSpan(
                        ThemeUtils.getThemeColor(chatViewHolder.rootLayout.context, R.color.livechat_queue_timer_text)
                    ),
                    text.length - time.length,
                    text.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                chatViewHolder.queueTimer.text = text
                chatViewHolder.queueTimer.setTextColor(ThemeUtils.getThemeColor(chatViewHolder.queueTimer.context, R.color.livechat_queue_timer_text))
            }
        }
    }

    companion object {
        /**
         * Kept in the companion object, so it is shared by every ChatFragment instance and
         * outlives any single one.
         */
        private var defaultQueuePosition: Int? = null
    }

    override fun onMessageClick(message: Message, position: Int) {
        showMessageOptions(message)
    }

    override fun onMessageRetry(message: Message) {
        // Runs in lifecycleScope, so the resend is cancelled if the fragment is destroyed first.
        lifecycleScope.launch {
            chatViewModel.resendMessage(message)
        }
    }
}
