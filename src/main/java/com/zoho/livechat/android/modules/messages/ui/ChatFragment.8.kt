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

    /**
     * Bound to the main looper, so onRefresh runs on the UI thread whichever thread posts the
     * message.
     */
    private inner class RefreshHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            onRefresh()
        }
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

}
