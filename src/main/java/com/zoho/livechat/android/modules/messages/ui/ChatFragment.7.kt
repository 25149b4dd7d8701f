package com.zoho.livechat.android.modules.messages.ui

import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import holders.ChatFooterHolder
import holders.ChatInputHolder
import holders.ChatViewHolder
import holders.InputViewHolder
import com.zoho.livechat.android.LayoutIds
import com.zoho.livechat.android.StringIds
import com.zoho.livechat.android.ViewIds
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.utils.ChatPrefs
import com.zoho.livechat.android.utils.DepartmentUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ThemeUtils
import base.BaseFragment
import listeners.CardClickListener
import listeners.ChatActionListener
import listeners.ChatInputListener
import listeners.ChatStatusListener
import listeners.MessageActionListener
import listeners.MessageClickListener
import java.text.DecimalFormat
import java.util.UUID
import checks.DarkModeChecker.isPresent
import common.TimeUtil
import common.UiUtils
import theme.ThemeUtil

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, CardClickListener, ChatInputListener,
    View.OnTouchListener, ChatActionListener, MessageActionListener, ChatStatusListener, MessageClickListener {

    /**
     * Builds a local chat under a fresh UUID and the temporary chid "temp_chid", then posts the
     * question as its first message. The chat is synced to the provider twice: once before the
     * message and again after the department is set.
     */
    private fun createQuestionChat(question: String, priority: Int? = null) {
        val uniqueChatId = UUID.randomUUID().toString()
        val temporaryChatId = "temp_chid"
        convId = uniqueChatId
        getChatViewModel().initChat(uniqueChatId, temporaryChatId)
        val questionEpoch = TimeUtil.getServerTime().toLong()
        val immediateChat = SalesIQChat(uniqueChatId, temporaryChatId, null, questionEpoch, 1)
        immediateChat.question = question
        val visitorInfo = ChatPrefs.getVisitorInfo()
        val chatSettings = ChatPrefs.getChatSettings()
        // The visitor info name takes precedence over the attender name from chat settings.
        val sessionAgentName: String? = if (isPresent(visitorInfo) || isPresent(chatSettings)) {
            if (isPresent(visitorInfo)) {
                visitorInfo?.name
            } else {
                chatSettings?.attenderName
            }
        } else {
            null
        }
        // A missing or blank name falls back to the default attender name
        val agentName = if (isPresent(visitorInfo) || isPresent(chatSettings)) {
            if (sessionAgentName == null || sessionAgentName.trim { it <= ' ' }.isEmpty()) {
                getString(StringIds.default_attender_name)
            } else {
                sessionAgentName
            }
        } else {
            null
        }
        immediateChat.lastmsgtime = TimeUtil.getServerTime().toLong()
        ChatProvider.syncConversation(immediateChat)
        // The chat is read back from the provider under its temporary id, with "trigger_temp_chid"
        // as the fallback.
        this.chat = LiveChatUtil.getChat("temp_chid")
        if (this.chat == null) {
            this.chat = LiveChatUtil.getChat("trigger_temp_chid")
        }
        val questionMessage = Message.create(immediateChat.convID, immediateChat.visitorid, immediateChat.chid,
            Message.MessageType.Question, Message.MessageStatus.Sending, immediateChat.time, immediateChat.time.toString(),
            question, immediateChat.time, immediateChat.time, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName(),
            priority)

        // When chat is unavailable and neither settings source has exactly one department, the
        // question is recorded as already sent and a form message follows. The method returns
        // before any department or attender is assigned.
        if (!ChatPrefs.isChatAvailable() && !LiveChatUtil.hasOnlySingleDepartment(visitorInfo)
            && !LiveChatUtil.hasOnlySingleDepartment(chatSettings)
        ) {
            getChatViewModel().addSentMessage(questionMessage.copy(messageStatus = Message.MessageStatus.Sent))
            sendFormMessage(false)
            return
        } else {
            getChatViewModel().addMessage(questionMessage)
        }

        ChatPrefs.setWaitingForAgent(false)
        val departmentsList = DepartmentUtil.getDepartments(false, null)
        // The first department becomes the default, so at least one department is required here;
        // an empty list throws.
        val defaultDepartment = departmentsList[0]
        immediateChat.deptid = defaultDepartment.id
        immediateChat.setDepartmentName(defaultDepartment.name)
        // The attender name is only attached while chat is available.
        if (ChatPrefs.isChatAvailable()) {
            immediateChat.attenderName = agentName
        }
        immediateChat.lastmsgtime = TimeUtil.getServerTime().toLong()
        ChatProvider.syncConversation(immediateChat)
        chat = LiveChatUtil.getChat("temp_chid")
        openChatWithMessage(immediateChat, getChatViewModel().getChatById(immediateChat.chid), false)
    }

    /**
     * Bound to the main looper, so onWaitTimeout always runs on the UI thread.
     */
    private inner class RefreshHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            onWaitTimeout()
        }
    }

}
