package com.zoho.livechat.android.modules.messages.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonObject
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.utils.ChatSession
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.ThemeUtils
import common.TimeUtil
import common.UiUtils
import conversation.createVisitorMessage
import dialogs.DialogUtil
import extensions.fromJsonOrNull
import extensions.isNotNull
import extensions.isNotNullOrEmpty
import fragments.BaseFragment
import listeners.CardClickListener
import listeners.ChatActionListener
import listeners.ChatEventListener
import listeners.ChatStateListener
import listeners.MessagePayloads
import com.zoho.livechat.android.modules.messages.ui.ReminderHandler
import preferences.PreferenceKey
import tasks.SendMessageThread
import viewholders.ChatFooterHolder
import viewholders.ChatInputHolder
import viewholders.ChatViewHolder

@Suppress("DEPRECATION")
class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, ChatEventListener, CardClickListener, View.OnTouchListener,
    ChatActionListener, ReminderHandler, MessagePayloads, ChatStateListener {

    private fun sendVisitorMessage(text: String, visible: Boolean, time: Long?) {
        // A null time means current server time; the same value stamps the local message and the
        // thread so both carry one time.
        val sendTime = time ?: TimeUtil.getServerTime()
        if(visible) {
            val message = createVisitorMessage(salesIQChat, text, sendTime, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName(), null, Message.Type.Text, Message.Status.Sending)
            // The message is inserted locally first so it shows as Sending before the thread runs.
            if (isNotNull(message)) {
                getChatViewModel().insertMessage(message)
            }
        }
        val formContext = ChatSession.getFormContext()
        if (isNotNull(formContext)) {
            // The current question's field name picks which visitor detail the text updates; names
            // match case-insensitively and unknown names update nothing.
            if (isNotNull(formContext.getCurrentQuestion()?.getValidation())) {
                val key = formContext.getCurrentQuestion().getValidation().getFieldName()
                if (key != null && key.equals("visitor_name", ignoreCase = true)) {
                    MobilistenUtil.Preferences.getInstance().put(PreferenceKey.VisitorName, text)
                } else if (key != null && key.equals("visitor_email", ignoreCase = true)) {
                    ZohoLiveChat.Visitor.setEmail(text)
                } else if (key != null && key.equals("visitor_phone", ignoreCase = true)) {
                    ZohoLiveChat.Visitor.setContactNumber(text)
                }
            }
        }
        // Input is reset before the thread starts, so the field clears whatever the send outcome.
        resetInputState()
        val sendThread = SendMessageThread(salesIQChat, LiveChatUtil.getAVUID(), text, sendTime.toString())
        // This fragment receives the thread's callbacks.
        sendThread.setListener(this)
        sendThread.start()
    }

    private fun sendTextMessage(enteredTextMessage: String): Unit {
        if(!isChatStarted) {
            isChatStarted = true
        }
        // The draft is cleared on every send, whatever the chat status.
        draftText = ""
        when {
            salesIQChat == null -> {
                sendMessage(enteredTextMessage)
                resetInputState()
                updateChatState()
            }
            salesIQChat?.status == 2 -> {
                // Sending waits for the dialog choice; if there is no activity, no dialog appears
                // and nothing is sent.
                if (LiveChatUtil.creditCardMaskEnabled() && LiveChatUtil.hasCreditCardNumberOccurence(enteredTextMessage)) {
                    val builder: AlertDialog.Builder? = activity?.let { DialogUtil.getAlertDialogBuilder(it) }
                    builder?.h(R.string.livechat_continue_chat_following_masked_text)
                    builder?.o(R.string.livechat_yes) { di, _ ->
                        onMaskedSendConfirmed(enteredTextMessage, di)
                    }
                    builder?.j(R.string.livechat_no) { di, _ ->
                        onUnmaskedSendConfirmed(enteredTextMessage, di)
                    }
                    val dialog = builder?.a()
                    dialog?.setOnShowListener {
                        dialog.i(AlertDialog.BUTTON_NEGATIVE).setTextColor(ThemeUtils.getAccentColor(activity))
                        dialog.i(AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeUtils.getAccentColor(activity))
                    }
                    dialog?.show()
                } else {
                    sendInput(enteredTextMessage)
                }
            }

            salesIQChat?.status == 7 -> {
                chatViewHolder.getMessageEditText().setText("")
                sendWaitingMessage(enteredTextMessage)
                resetInputState()
                updateChatState()
            }

            salesIQChat?.status == 6 -> {
                chatViewHolder.getMessageEditText().setText("")
                sendQueuedMessage(enteredTextMessage)
                resetInputState()
                updateChatState()
            }

            salesIQChat?.status == 1 || salesIQChat?.status == 5 -> {

                // In a started form the text goes as a form answer; otherwise it is stored as the
                // chat question.
                if(LiveChatUtil.isFormContextStarted()) {
                    sendInput(enteredTextMessage, true)
                } else {
                    salesIQChat?.setDraft("")
                    salesIQChat?.setQuestion(enteredTextMessage)
                    ChatProvider.syncConversation(salesIQChat)

                    chatViewHolder.getMessageEditText().setText("")

                    // One server-time reading feeds every time argument and its string form.
                    val messageTime = TimeUtil.getServerTime()
                    val timeInSec = LiveChatUtil.getString(messageTime)
                    val tempMsg: Message =
                        Message.create(
                            salesIQChat!!.convID,
                            salesIQChat?.visitorid,
                            salesIQChat!!.chid,
                            Message.Type.Text,
                            Message.Status.Sending,
                            messageTime,
                            timeInSec,
                            enteredTextMessage,
                            messageTime,
                            messageTime,
                            LiveChatUtil.getAnnonID(),
                            LiveChatUtil.getVisitorName()
                        )

                    // Temporary chat ids open the chat with this message; real ids send through
                    // the view model.
                    if (salesIQChat?.chid.equals("temp_chid", ignoreCase = true) || salesIQChat?.chid.equals(
                            "trigger_temp_chid",
                            ignoreCase = true
                        )
                    ) {
                        openChatWithMessage(salesIQChat, tempMsg, true)
                    } else {
                        sendMessageToViewModel(salesIQChat, tempMsg)
                    }
                }

            }
            salesIQChat?.status == 4 || salesIQChat?.status == 3 -> {
                updateTitle()
                salesIQChat?.setDraft("")
                salesIQChat?.setAttenderName("")
                salesIQChat?.setAttenderEmail("")
                salesIQChat?.setAttenderid("")
                salesIQChat?.setAttenderImgkey("")
                chatViewHolder.getMessageEditText().setText("")
                // The attender fields and status 1 are set before syncing, so the stored
                // conversation reads as reopened.
                val lastMessageTime = sendReopenMessage(enteredTextMessage)
                salesIQChat?.setLastmsgtime(lastMessageTime)
                salesIQChat?.setStatus(1)
                ChatProvider.syncConversation(salesIQChat)
                // Receivers of "receivelivechat" refresh this chid; skipped when no application is
                // available.
                val intent = Intent("receivelivechat")
                intent.putExtra("message", "refreshchat")
                intent.putExtra("chid", salesIQChat?.chid)
                ZohoLiveChat.getApplicationManager()?.getApplication()?.let {
                    LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
                }
                // Feedback removal and the question response need a non-null chat id.
                salesIQChat?.chid?.let { chid ->
                    getChatViewModel().deleteMessagesByType(chid, Message.Type.Feedback)
                    sendQuestionResponse(chid, enteredTextMessage, lastMessageTime.toString())
                }
            }

        }
    }

    // sends the masked text
    private fun onMaskedSendConfirmed(enteredTextMessage: String, di: DialogInterface?) {
        // The field is cleared before sending in both dialog choices.
        chatViewHolder.getMessageEditText().setText("")
        handleChatStatusRespond(LiveChatUtil.getMaskedMessage(enteredTextMessage))
    }

    internal fun handleChatStatusRespond(s1: String?, respondedMessage: Message.RespondedMessage? = null) {
        // A null text does nothing.
        if (isNotNull(s1)) {
            if(isNotNull(chatViewHolder.getRecyclerView())) {
                chatViewHolder.getRecyclerView().s1(0)
            }
            val messageTime = TimeUtil.getServerTime()
            // The responded message is wrapped under "card_data" to build the meta; with no
            // responded message the meta stays null.
            val md: Message.Meta? = if (respondedMessage != null) {
                val gson = getGson()
                val data = JsonObject()
                data.add("card_data", getGson().toJsonTree(respondedMessage))
                fromJsonOrNull(gson, data, Message.Meta::class.java)
            } else {
                null
            }
            val message: Message? = createVisitorMessage(salesIQChat, s1, messageTime, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName())
            // If no message is created, nothing is inserted or sent, though the last message time
            // is still updated.
            val resMessage = message?.copy(meta = md, respondedMessage = respondedMessage)
            if(isNotNull(resMessage)) {
                getChatViewModel().insertMessage(resMessage)
            }
            salesIQChat?.setLastmsgtime(messageTime)
            if (isNotNull(resMessage)) {
                sendMessageToViewModel(salesIQChat, resMessage)
            }
        }
    }

    // sends the text without masking
    private fun onUnmaskedSendConfirmed(enteredTextMessage: String, di: DialogInterface?) {
        chatViewHolder.getMessageEditText().setText("")
        handleChatStatusRespond(enteredTextMessage)
    }

}
