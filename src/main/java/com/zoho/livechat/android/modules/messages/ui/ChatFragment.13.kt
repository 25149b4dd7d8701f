package com.zoho.livechat.android.modules.messages.ui

import android.content.DialogInterface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import bj.ChatFooterHolder
import bj.ChatInputHolder
import bj.ChatViewHolder
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.utils.ChatPreferences
import com.zoho.livechat.android.utils.ChatPrefs
import com.zoho.livechat.android.utils.DepartmentUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ThemeUtils
import gj.BaseFragment
import hj.CardClickListener
import hj.CardImageListener
import hj.ChatActionListener
import hj.ChatInputListener
import hj.MessageActionListener
import hj.QueueListener
import jj.DarkModeChecker
import sf.AppConfigSyncThread
import tf.ConnectionManager
import uf.TimeUtil

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher,
    CardClickListener, ChatInputListener, View.OnTouchListener, ChatActionListener, MessageActionListener,
    QueueListener, CardImageListener {

    /**
     * Bound to the main looper, so onWaitTimeout runs on the UI thread. Any message it receives
     * triggers it, not just what.
     */
    private inner class RefreshHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            onWaitTimeout()
        }
    }

    /**
     * The handlers are created before any branch below, so the pending-wait re-check in
     * shouldDisableInput has a handler to post to.
     */
    private suspend fun initializeChatView() {
        mainHandler = ReminderHandler()
        dialogAdapter = TimerHandler()
        handler = RefreshHandler()

        if (DarkModeChecker.isPresent(chatViewHolder.containerView)) {
            val theme = ThemeUtils.getThemeMode(chatViewHolder.containerView.context)
            // The theme mode is compared case-insensitively, and the banner is hidden only for
            // "DARK".
            if (theme.equals("DARK", ignoreCase = true)) {
                chatViewHolder.bannerView.visibility = View.GONE
            } else {
                chatViewHolder.bannerView.visibility = View.VISIBLE
            }
        }

        if (!DarkModeChecker.isPresent(salesIQChat)) {
            chatViewHolder.contentView.visibility = View.GONE
            chatViewHolder.emptyView.visibility = View.VISIBLE
            val question = getInitialQuestion()
            prepareNewChatView()
            // The config sync starts only for an active app with both conversations and articles
            // disabled, and not for chats in status 2 or 7.
            if (salesIQChat == null || !(salesIQChat?.status == 2 || salesIQChat?.status == 7)) {
                if (ChatPrefs.isAppActive() && !LiveChatUtil.isConversationEnabled() && !LiveChatUtil.isArticlesEnabled()) {
                    AppConfigSyncThread(LiveChatUtil.getAppID()).start()
                }
            }
            val appDepartments = ChatPrefs.getAppDepartments()
            val formDepartments = ChatPrefs.getFormDepartments()
            // True when both department lists are null, or when either holds a single department.
            // In that case the pre-chat form is skipped and the question is sent directly.
            val hasSingleDepartment = (formDepartments == null && appDepartments == null)
                    || LiveChatUtil.hasOnlySingleDepartment(formDepartments)
                    || LiveChatUtil.hasOnlySingleDepartment(appDepartments)
            // A question is sent only when getInitialQuestion returns one and the "question"
            // argument is also present.
            if (DarkModeChecker.isPresent(question)) {
                if (DarkModeChecker.isPresent(arguments?.getString("question", null))) {
                    if (LiveChatUtil.requireChatGDPRConsent()) {
                        // When consent is required, the form or send happens only inside the
                        // dialog's click listener, after consent is saved.
                        showGdprConsentDialog(question, DialogInterface.OnClickListener { _, _ ->
                            saveGdprConsent()
                            if (LiveChatUtil.isFormEnabled() && !hasSingleDepartment) {
                                showPreChatForm(question)
                            } else {
                                sendQuestion(question)
                            }
                        })
                    } else if (LiveChatUtil.isFormEnabled() && !hasSingleDepartment) {
                        showPreChatForm(question)
                    } else {
                        sendQuestion(question)
                    }
                }
            }
        } else if (salesIQChat?.status == 1 || salesIQChat?.status == 5 || salesIQChat?.status == 6) {
            if (DarkModeChecker.isPresent(salesIQChat) && salesIQChat?.visitorid == null) {
                chatViewModel.initializeNewConversation()
            }
            val twoLatestMsgs = chatViewModel.getLatestMessage(salesIQChat!!.chid)
            if (salesIQChat?.visitorid == null && DarkModeChecker.isPresent(twoLatestMsgs) && twoLatestMsgs?.status != Message.MessageStatus.Failure) {
                if (!LiveChatUtil.isFormContextStarted()) {
                    val department: Department = DepartmentUtil.getDepartmentEntity(salesIQChat?.deptid)
                    // If the department is unavailable and an embed waiting time is configured,
                    // joining is retried instead of sending the proactive question.
                    if (!department.isAvailable && LiveChatUtil.getEmbedWaitingTime() > 0L) {
                        retryJoinChat(salesIQChat!!.chid)
                    } else if (DarkModeChecker.isPresent(salesIQChat?.chid)
                        && !"temp_chid".equals(salesIQChat?.chid, ignoreCase = true)
                        && !"trigger_temp_chid".equals(salesIQChat?.chid, ignoreCase = true)
                    ) {
                        if (TimeUtil.getActiveSession() == null && !ChatPrefs.hasPendingTrigger()) {
                            sendProactiveQuestion(salesIQChat)
                        }
                    } else if ("temp_chid".equals(salesIQChat?.chid, ignoreCase = true)
                        || "trigger_temp_chid".equals(salesIQChat?.chid, ignoreCase = true)
                    ) {
                        if (DarkModeChecker.isPresent(salesIQChat?.deptid)) {
                            ChatProvider.syncConversation(salesIQChat)
                            openChatWithMessage(salesIQChat, twoLatestMsgs, false)
                        }
                    }
                }
            } else {
                if (DarkModeChecker.isPresent(arguments?.getString("question"))) {
                    if (salesIQChat?.chid != null) {
                        val message = buildMessage(
                            salesIQChat,
                            requireArguments().getString("question"),
                            messageType = Message.MessageType.Question
                        )
                        // Passing true marks this as a question built from the fragment arguments.
                        openChatWithMessage(salesIQChat, message, true)
                    }
                } else if (DarkModeChecker.isPresent(salesIQChat)) {
                    if (DarkModeChecker.isAbsent(salesIQChat!!.visitorid)) {
                        getInitialQuestion()
                    }
                }
            }
        } else if (salesIQChat?.status == 7 && arguments?.getBoolean("join_proactive_chat", false) == true) {
            showConsentForChat(salesIQChat, LiveChatUtil.getChatConsentConfig())
        } else if (salesIQChat?.status == 2) {
            // Reconnects only when not already connected, before the chat status is checked.
            if (ConnectionManager.getConnectionState() != ConnectionManager.ConnectionState.CONNECTED) {
                TimeUtil.reconnect()
            }

            // checkChatStatus needs both ids. The !! below is covered by this check.
            val byPassRequirement =
                DarkModeChecker.isPresent(salesIQChat?.chid) && DarkModeChecker.isPresent(salesIQChat?.visitorid)

            if (byPassRequirement) {
                chatViewModel.checkChatStatus(salesIQChat?.chid!!, salesIQChat?.visitorid!!)
            }
        } else if (salesIQChat?.status == 4) {
            salesIQChat?.chid?.let { chatViewModel.fetchChat(it) }
        }
        // With no chat, the current id falls back to the same "temp_chid" placeholder tested
        // above.
        if (DarkModeChecker.isPresent(salesIQChat)) {
            LiveChatUtil.setCurrentChatPKID(salesIQChat?.pkid)
            LiveChatUtil.setCurrentChatID(salesIQChat?.chid)
        } else {
            LiveChatUtil.setCurrentChatID("temp_chid")
        }
    }

}
