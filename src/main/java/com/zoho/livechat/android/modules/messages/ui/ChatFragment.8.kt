package com.zoho.livechat.android.modules.messages.ui

import android.Manifest
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.view.View
import android.view.animation.Animation
import androidx.appcompat.widget.Toolbar
import chatview.ChatCountDownTimer
import chatview.ChatViewHolder
import com.google.gson.JsonObject
import com.zoho.livechat.android.ColorIds
import com.zoho.livechat.android.StringIds
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.utils.AlertUtils
import com.zoho.livechat.android.utils.ChatPrefs
import com.zoho.livechat.android.utils.DepartmentUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.ThemeUtils
import base.BaseFragment
import anim.AnimationRef
import forms.ChatSettings
import forms.VisitorInfo
import listeners.AttachmentListener
import listeners.CardClickListener
import listeners.ChatActionListener
import listeners.ChatStatusListener
import listeners.MessageActionListener
import listeners.QueueListener
import mappers.MessageFactory
import core.TimeUtil
import core.UiUtils
import ext.fromJsonSafely
import ext.isValid
import ext.parseLong
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog

class ChatFragment : BaseFragment(), View.OnClickListener,
    TextWatcher, CardClickListener, MessageActionListener,
    View.OnTouchListener, ChatActionListener, ChatStatusListener,
    QueueListener, AttachmentListener {

    private lateinit var fadeInAnimation: AnimationRef<Animation>
    private lateinit var fadeAnimation: AnimationRef<Animation>
    private lateinit var chatViewHolder: ChatViewHolder
    private var adapter: MessageAdapter? = null
    private var salesIQChat: SalesIQChat? = null
    private var actionBar: ActionBar? = null
    private var toolbar: Toolbar? = null
    private var convId: String? = null
    private var draftText: String = ""
    private val requestCode: Int = 0

    /**
     * Bound to the main looper, so onRefresh runs on the UI thread whichever thread posts the
     * message.
     */
    private inner class RefreshHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            onRefresh()
        }
    }

    @Suppress("SameParameterValue")
    private fun sendFormMessage(isMasked: Boolean) {
        chatViewHolder.msgEditText.setText("")
        val visitorInfo: VisitorInfo? = ChatPrefs.getVisitorInfo()
        // The +1 keeps this message after anything stamped at the current time, such as the
        // question inserted just before in sendQuestion; the inline form below uses +2, e.g.
        // now=1000 gives 1001 and 1002.
        val time = TimeUtil.currentTime() + 1L
        val meta = visitorInfo?.input?.let { MessageFactory.toMeta(it) }
        val updatedMeta = meta?.copy(hideInput = true)
        val message = Message.createMessage(
            salesIQChat!!.convID,
            salesIQChat?.visitorid,
            salesIQChat!!.chid,
            Message.Type.Text,
            Message.Status.Sent,
            time,
            time.toString(),
            visitorInfo?.text,
            time,
            time,
            null,
            null,
            updatedMeta,
            visitorInfo?.extras
        )
        // With visitor info the form reply comes from it; otherwise it comes from the chat
        // settings and an inline form message is appended.
        if (isValid(visitorInfo)) {
            var attenderName: String? = null
            var attenderid: String? = null
            var isBot = false
            // The chat's attender identity is taken only for a masked send on a valid chat.
            if (isMasked && isValid(salesIQChat)) {
                attenderName = salesIQChat?.attenderName
                isBot = salesIQChat!!.isBotAttender
                attenderid = salesIQChat?.attenderid
            }
            // Fallbacks: the chat attender is used if set, then the visitor info name, then the
            // default attender string, so attenderName is never left blank.
            if (attenderid == null || attenderid.trim { it <= ' ' }.isEmpty()) {
                attenderid = "form_sender"
            }
            if (attenderName == null || attenderName.trim { it <= ' ' }.isEmpty()) {
                attenderName = visitorInfo!!.name
            }
            if (attenderName == null || attenderName.trim { it <= ' ' }.isEmpty()) {
                attenderName = getString(StringIds.defaultAttenderName)
            }
            // The form context is marked started for every chat status except 7.
            if (salesIQChat?.status != 7) {
                LiveChatUtil.setFormContextStarted()
            }
            val updatedMessage = message.copy(
                attenderid = attenderid,
                attenderName = attenderName,
                isBotAttender = isBot
            )
            // An input with a type is added as built; an input with only a label is re-stamped as
            // a Text message whose sid and id are the time string. With neither, nothing is added,
            // but onChatChanged still runs.
            if (isValid(visitorInfo!!.input) && isValid(visitorInfo.input!!.type)) {
                chatViewModel.addMessage(updatedMessage)
            } else if (isValid(visitorInfo.input) && isValid(visitorInfo.input!!.label)) {
                val updatedMessage2 = updatedMessage.copy(
                    type = Message.Type.Text,
                    sid = time.toString(),
                    id = time.toString(),
                    time = time,
                    lastModified = time,
                    meta = updatedMeta
                )
                chatViewModel.addMessage(updatedMessage2)
            }
            chatViewModel.onChatChanged()
        } else {
            LiveChatUtil.setFormContextStarted()
            val salesIQForm: ChatSettings? = ChatPrefs.getChatSettings()
            var attenderName: String? = null
            var attenderid: String? = null
            var isBot = false
            if (isMasked && isValid(salesIQChat)) {
                attenderName = salesIQChat?.attenderName
                isBot = salesIQChat!!.isBotAttender
                attenderid = salesIQChat?.attenderid
            }
            if (attenderid == null || attenderid.trim { it <= ' ' }.isEmpty()) {
                attenderid = "form_sender"
            }
            if ((attenderName == null || attenderName.trim { it <= ' ' }.isEmpty()) && isValid(salesIQForm)) {
                attenderName = salesIQForm!!.name
            }
            if (attenderName == null || attenderName.trim { it <= ' ' }.isEmpty()) {
                attenderName = getString(StringIds.defaultAttenderName)
            }
            val gson = getGson()
            val hideInputJson = JsonObject()
            hideInputJson.addProperty("hide_input", true)
            val meta1 = gson.fromJsonSafely(hideInputJson, Message.Meta::class.java)
            // A blank or missing form title falls back to the default title string
            val ddm: Int? = if (isValid(salesIQForm) && isValid(salesIQForm!!.title)) {
                if (salesIQForm.title.trim().isEmpty()) {
                    StringIds.defaultFormTitle
                } else {
                    null
                }
            } else {
                StringIds.defaultFormTitle
            }
            // ddm is the string resource used for the title and is also stored as inlineFormId; it
            // is null when the form's own title is shown.
            val mTitle = ddm?.let { getString(it) } ?: salesIQForm?.title
            val ddmM = message.copy(
                status = Message.Status.Sent,
                inlineFormId = ddm,
                inlineFormTitle = mTitle,
                attenderid = attenderid,
                attenderName = attenderName,
                isBotAttender = isBot
            )
            val list: MutableList<Message> = ArrayList()
            list.add(ddmM)
            // The inline form sits one tick after the text message, so it is listed after it and
            // gets a distinct sid.
            val formTime = time + 1L
            val idx2 = formTime.toString()
            val inlineFormMessageId = StringIds.inlineFormMessage
            val idx2N = ddmM.copy(
                type = Message.Type.InlineForm,
                sid = idx2,
                inlineFormId = inlineFormMessageId,
                inlineFormTitle = getString(inlineFormMessageId),
                time = formTime,
                lastModified = formTime,
                meta = meta1,
                serverTime = formTime
            )
            list.add(idx2N)
            chatViewModel.addMessages(list, 3L)
        }
    }

    private fun resetChatViewAnimation() {
        updateSendButton(false)
        chatViewHolder.chatLayout.x = 0f
        chatViewHolder.chatLayout.alpha = 1f
        chatViewHolder.bannerView.visibility = View.GONE
        chatViewHolder.progressLayout.visibility = View.VISIBLE
        // A zero duration snaps the icon back to full scale with no visible animation.
        chatViewHolder.chatIcon.animate()
            .scaleX(1.0f)
            .setDuration(0)
            .start()
        chatViewHolder.chatIcon.animate()
            .scaleY(1.0f)
            .setDuration(0)
            .start()
    }

    private fun onMaskedSendConfirmed(message: String?, dialog: DialogInterface) {
        val editText = chatViewHolder.msgEditText
        prefillInputText(editText, message)
        dialog.dismiss()
    }

    private fun sendQuestion(question: String, swiftFileId: Int? = null) {
        // While a form is already in progress, a new question only shows the form alert and is not
        // sent.
        if (LiveChatUtil.isFormContextStarted() && LiveChatUtil.isFormEnabled()) {
            showFormAlert()
            return
        }
        val time = TimeUtil.currentTime()
        UiUtils.getPreferences()?.edit()?.putString(
            "proactive_question_time",
            time.toString()
        )?.apply()
        salesIQChat?.question = question
        val message = MessageFactory.createQuestionMessage(
            salesIQChat,
            salesIQChat?.question,
            time,
            LiveChatUtil.getAnnonID(),
            LiveChatUtil.getVisitorName(),
            "",
            Message.Type.Question,
            Message.Status.Sent,
            swiftFileId
        )
        val formEnabled = LiveChatUtil.isFormEnabled()
        if (formEnabled) {
            // The form flow is skipped when only department suggestions are offered, either by the
            // chat settings with a department already set or by the visitor info.
            val hasDepartmentOnly = isValid(salesIQChat) && isValid(salesIQChat?.deptid) &&
                LiveChatUtil.hasOnlyDepartmentsSuggestions(ChatPrefs.getChatSettings())
            if (!hasDepartmentOnly && !LiveChatUtil.hasOnlyDepartmentsSuggestions(ChatPrefs.getVisitorInfo())) {
                salesIQChat?.draft = ""
                salesIQChat?.status = if (!ChatPrefs.shouldAutoPickDepartment()) 7 else 1
                ChatProvider.syncConversation(salesIQChat)
                // The flag is cleared right after use, so the first listed department is
                // auto-picked only once.
                if (ChatPrefs.shouldAutoPickDepartment()) {
                    message?.let { chatViewModel.insertMessage(it) }
                    ChatPrefs.setAutoPickDepartment(false)
                    // Requires at least one department to be listed.
                    val department: Department = DepartmentUtil.getDepartments(false, null)[0]
                    salesIQChat?.deptid = department.id
                    salesIQChat?.departmentName = department.name
                    ChatProvider.syncConversation(salesIQChat)
                    sendProactiveQuestion(salesIQChat)
                    return
                }
                // Once the proactive form has started, a non-blank question goes straight out as a
                // visitor message and the form is not restarted.
                if (LiveChatUtil.isProActiveFormContextStarted() && isValid(question)) {
                    message?.let { chatViewModel.insertMessage(it) }
                    sendVisitorMessage(
                        question,
                        false,
                        parseLong(message?.id)
                    )
                    return
                }
                val formQues = message?.copy(status = Message.Status.Sent)
                formQues?.let {
                    chatViewModel.insertMessage(it)
                }
                // Marked before the form message is sent, so the next question takes the branch
                // above.
                LiveChatUtil.setProActiveFormContextStarted()
                sendFormMessage(false)
                return
            }
        }
        salesIQChat?.draft = ""
        salesIQChat?.status = 1
        message?.let { chatViewModel.insertMessage(it) }
        showConsentForChat(salesIQChat, LiveChatUtil.getChatConsentConfig())
    }

    private fun startChat(chat: SalesIQChat) {
        resetChat()
        sendProactiveQuestion(chat)
    }

    private fun applyDialogButtonColors(dialog: AlertDialog) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            .setTextColor(ThemeUtils.resolveColor(context, ColorIds.dialogButtonColor))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextColor(ThemeUtils.resolveColor(context, ColorIds.dialogButtonColor))
    }

    private fun saveDraft() {
        // No draft is saved for status 4 or while chat GDPR consent is still required.
        if (isValid(salesIQChat) && salesIQChat?.status != 4 && !LiveChatUtil.requireChatGDPRConsent()) {
            val draft = chatViewHolder.msgEditText.text.toString()
            // A blank or whitespace-only input leaves the previously stored draft untouched.
            if (draft.trim { it <= ' ' }.isNotEmpty()) {
                salesIQChat?.draft = draft
                ChatProvider.syncConversation(salesIQChat)
            }
        }
    }

    private fun onCameraPermissionResult(isGranted: Boolean) {
        if (isGranted) {
            takePicture()
        } else {
            // Android returns false here after a permanent denial, so the permission dialog is
            // shown instead of the toast.
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                val mView = resources.getString(StringIds.cameraPermissionDenied)
                MobilistenUtil.showToast(mView, 0)
            } else {
                AlertUtils.showPermissionDialog(
                    activity, 305,
                    resources.getString(StringIds.cameraPermissionRequired)
                )
            }
        }
    }

    private var timer: ChatCountDownTimer? = null
    private fun startCountdown2(startDate: Long, timeout: Int) {
        // endtime is later scaled by 1000 into milliseconds, e.g. 90 gives 90000 ms, ticking once
        // per second.
        val endtime = LiveChatUtil.getTimeRemaining(startDate, timeout)
        // Any running timer is cancelled first, so only one countdown ever reports to this
        // listener.
        if (isValid(timer)) {
            timer?.cancel()
        }
        if (endtime < 0) onCountDownFinished()
        var millis = endtime * 1000
        // A negative remaining time becomes Long.MAX_VALUE, so the timer started below effectively
        // never reaches its end.
        millis = if (millis < 0) Long.MAX_VALUE else millis
        val countDownTimer = ChatCountDownTimer(millis, 1000L)
        timer = countDownTimer
        countDownTimer.setListener(this)
        timer?.start()
    }
}
