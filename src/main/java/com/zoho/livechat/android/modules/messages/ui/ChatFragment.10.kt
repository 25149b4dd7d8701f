package com.zoho.livechat.android.modules.messages.ui

import android.content.DialogInterface
import android.content.Intent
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
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import broadcast.LocalBroadcaster
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ThemeUtils
import com.zoho.salesiqembed.ZohoSalesIQ
import common.TimeUtil
import common.UiUtils
import dialogs.DialogUtils
import fragments.BaseFragment
import holders.AttachmentsHolder
import holders.ChatViewHolder
import holders.InputViewHolder
import holders.OptionsHolder
import listeners.ChatActionListener
import listeners.ChatEventListener
import listeners.MessageActionListener
import listeners.MessageInteractionListener
import listeners.MessageItemListener
import listeners.MessageStateListener
import theme.DeviceThemeUtils
import java.util.UUID

// Fragment that drives a chat: starting or continuing a conversation, sending
// messages after consent or masking checks, and updating the title and input views.
class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, MessageItemListener, MessageActionListener,
    View.OnTouchListener, MessageInteractionListener, MessageStateListener, ChatEventListener, ChatActionListener {

    // Runs the pending UI refresh on the main thread.
    private inner class UiRefreshHandler : Handler(Looper.getMainLooper()) {
        /**
         * Every message posted to this handler triggers a full refreshUi() on the main looper,
         * whatever its what code.
         */
        override fun handleMessage(msg: android.os.Message) {
            refreshUi()
        }
    }

    private fun sendQuestion(text: String) {
        if (!isChatStarted) {
            isChatStarted = true
        }
        draftText=""
        if (chat == null) {
            // A fresh UUID keys the new chat. "temp_chid" marks that no server-side chat exists
            // yet.
            val chatKey = UUID.randomUUID().toString()
            this.chid = chatKey
            chatViewModel.initialiseChat(chatKey, "temp_chid")

            val time = TimeUtil.getServerTime()
            val newChat =
                SalesIQChat(chatKey, "temp_chid", null, time.toLong(), 1)
            newChat.setQuestion(text)
            newChat.lastmsgtime = TimeUtil.getServerTime().toLong()
            // When consent is required, the new chat is not persisted yet and is held in the field
            // instead. The consent flow syncs it later.
            if (!LiveChatUtil.requireChatGDPRConsent())
                ChatProvider.INSTANCE.syncConversation(newChat)
            else
                chat = newChat
            startChat(newChat, text, null)
            scrollToBottom()
            updateInputViews()
        }
        else if(chat?.getStatus() == 2){
            // For status 2, text that contains a card number asks first. Either choice clears the
            // input before sending.
            if(LiveChatUtil.creditCardMaskEnabled() && LiveChatUtil.hasCreditCardNumberOccurence(text))
            {
                val builder = activity?.let { DialogUtils.createBuilder(it) }
                builder?.h(R.string.chat_masked_message)
                builder?.o(R.string.send_anyway) { _, _ ->
                    chatViewHolder.messageEditText.setText("")
                    sendMessage(LiveChatUtil.getMaskedMessage(text))
                }
                builder?.j(R.string.offline_mask_message_change_message) { _, _ ->
                    chatViewHolder.messageEditText.setText("")
                    sendMessage(text)
                }
                val dialog = builder?.a()
                dialog?.setOnShowListener {
                    val buttonColor = ThemeUtils.getAccentColor(activity)
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(buttonColor)
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(buttonColor)
                }
                dialog?.show()
            }
            else
                sendPlainMessage(text)
        }
        else if(chat?.getStatus() == 7) {
            // The input is cleared before the text goes out as a feedback request.
            chatViewHolder.messageEditText.setText("")
            sendFeedbackRequest(text)
            scrollToBottom()
            updateInputViews()
        }
        else if(chat?.getStatus() == 6) {
            // The input is cleared before the text is resent through sendRetryMessage.
            chatViewHolder.messageEditText.setText("")
            sendRetryMessage(text)
            scrollToBottom()
            updateInputViews()
        }
        else if(chat?.getStatus() == 1 || chat?.getStatus() == 5)
        {
            // For statuses 1 and 5, the draft is cleared and the conversation is synced only when
            // consent is not required.
            chat?.draft = ""
            if (!LiveChatUtil.requireChatGDPRConsent())
                ChatProvider.INSTANCE.syncConversation(chat)
            val messageTime = TimeUtil.getServerTime()
            val message = chat?.getChid()?.let { chatId ->
                Message.create(
                    chat!!.getConvID(),
                    chat?.getVisitorid(),
                    chatId,
                    Message.MessageType.Question,
                    Message.MessageStatus.Sending,
                    messageTime,
                    LiveChatUtil.getString(messageTime),
                    text,
                    messageTime,
                    messageTime,
                    LiveChatUtil.getAnnonID(),
                    LiveChatUtil.getVisitorName())
            }
            // The question is recorded on the chat before branching, so both the send path and the
            // start path see it.
            chat?.setQuestion(message?.message)
            // Temporary chats are not created on the server yet, so they have to be started first.
            if (!chat?.getChid().equals("temp_chid", true) && !chat?.getChid().equals("trigger_temp_chid", true)) {
                chatViewHolder.messageEditText.setText("")
                if (message != null) {
                    sendQuestionToChat(chat, message)
                }
            } else {
                initiateChat(chat, message, true)
            }
        }
        else if(chat?.getStatus() == 4 || chat?.getStatus() == 3)
        {
            // Statuses 4 and 3 reopen the chat. The previous attender's name, email, id and image
            // key are cleared so they are not shown again.
            updateTitle()
            chat?.draft = ""
            chat?.setAttenderName("")
            chat?.setAttenderEmail("")
            chat?.setAttenderid("")
            chat?.setAttenderImgkey("")
            chatViewHolder.messageEditText.setText("")
            LiveChatUtil.hideKeyboard(chatViewHolder.messageEditText)
            val time = addQuestionMessage(text)
            chat?.setLastmsgtime(time)
            // The status is set to 1 before the sync, so the stored conversation reflects the
            // reopened state.
            chat?.setStatus(1)
            ChatProvider.INSTANCE.syncConversation(chat)
            // Listeners for "receivelivechat" are told to refresh this chid.
            val intent = Intent("receivelivechat")
            intent.putExtra("message", "refreshchat")
            intent.putExtra("chid", chat?.getChid())
            ZohoLiveChat.getApplicationManager()?.application
                ?.let { LocalBroadcaster.getInstance(it).sendBroadcast(intent) }
            chat?.getChid()?.let { chatId ->
                chatViewModel.deleteMessages(chatId, Message.MessageType.Feedback)
                reopenChat(chatId, text, time.toString())
            }
        }
    }

    private fun sendChatMessage(chat: SalesIQChat?, text: String?, type: Int, isAttachment: Boolean,respondedMessage:Message.RespondedMessage?) {
        val shPref = UiUtils.getPreferences()
        // This is null when no preferences are available. The `== false` check below then fails,
        // so the consent dialog is skipped and the message is added directly.
        val isGdprConsent = shPref?.getBoolean("chat_gdpr_consent", false)
        var question: Message? = null
        val messageTime = TimeUtil.getServerTime()
        // Nothing happens unless this.chat is non-null. The question is built from this.chat,
        // while initiation uses the chat parameter.
        this.chat?.let { salesIQChat ->
            question = Message.create(salesIQChat.getConvID(),
            salesIQChat.getVisitorid(),
            salesIQChat.getChid(),
            Message.MessageType.Question,
            Message.MessageStatus.Sending,
            messageTime,
            LiveChatUtil.getString(messageTime),
            text,
            messageTime,
            messageTime,
            LiveChatUtil.getAnnonID(),
            LiveChatUtil.getVisitorName(),
            respondedMessage)

      // Asks for chat consent before the question is sent when it has not been given yet.
      if (type == 1 && isGdprConsent == false) {
          val builder = activity?.let {
              DialogUtils.createBuilder(
                  it
              )
          }

          val contentView: View? = activity?.layoutInflater?.inflate(R.layout.dialog_gdpr_consent, null)
          builder?.t(contentView)
          builder?.s(getString(R.string.livechat_gdpr_consent_title))
          val gdprContent = contentView?.findViewById<TextView>(R.id.gdpr_consent_text)
          gdprContent?.typeface = UiUtils.getRegularTypeface()
          gdprContent?.movementMethod = LinkMovementMethod.getInstance()
          var content = LiveChatUtil.getChatConsentContent()
          if(content.isNullOrEmpty())
              content = getString(R.string.livechat_gdpr_consent_message)

          val learnMore = getString(R.string.livechat_gdpr_learnmore)
          val url = LiveChatUtil.getChatConsentPolicyUrl()
          if(TextUtils.isEmpty(url))
              gdprContent?.text = content
          else
          {
              // The link and colour spans cover only the learn-more text after the joining space.
              // With content "Agree" (5 characters), both spans start at index 6 and run to the
              // end of the string.
              val spannableString= SpannableString("$content $learnMore")
              spannableString.setSpan(
                  ThemedLinkSpan(url, this),
                  content.length+1,
                  spannableString.length,
                  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
              )
              spannableString.setSpan(
                  ForegroundColorSpan(ThemeUtils.getAccentColor(activity)),
                  content.length+1,
                  spannableString.length,
                  Spannable.SPAN_INCLUSIVE_INCLUSIVE
              )
              gdprContent?.text = spannableString
          }

            var positiveButtonContent: CharSequence? = LiveChatUtil.getChatConsentPositiveButtonContent()
            var negativeButtonContent: CharSequence? = LiveChatUtil.getChatConsentNegativeButttonContent()
            if (positiveButtonContent.isNullOrEmpty())
            {
                positiveButtonContent=activity?.getString(R.string.livechat_gdpr_consent_accept)
            }
            if (negativeButtonContent.isNullOrEmpty())
            {
                negativeButtonContent=activity?.getString(R.string.livechat_gdpr_consent_decline)
            }

            // Accepting stores consent first, then persists the question and the conversation.
            // Only after that is the chat started.
            builder?.p(positiveButtonContent) { _, _ ->
                saveGdprConsent()
                chatViewModel.insertMessage(question)
                ChatProvider.INSTANCE.syncConversation(salesIQChat)
                if (chat != null ) {
                    // Attachments, or a waiting time of zero or less, start the chat at once.
                    // Otherwise initiation is deferred through scheduleChatInitiation.
                    if(isAttachment || LiveChatUtil.getEmbedWaitingTime()<=0)
                        initiateChat(chat, question, false)
                    else
                        scheduleChatInitiation(chat.getChid())
                }
                scrollToBottom()
            }
            // Dismissing the dialog or declining puts the unsent text back into the input, so it
            // is not lost.
            builder?.l {
                chatViewHolder.messageEditText.setText(text)
            }
            builder?.k(negativeButtonContent) { _, _ ->
                chatViewHolder.messageEditText.setText(text)
            }
            val dialog = builder?.a()
            // The dialog buttons only exist once it is shown, so they are tinted in the show
            // listener.
            dialog?.setOnShowListener {
                val buttonColor = ThemeUtils.getAccentColor(activity)
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(buttonColor)
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(buttonColor)
            }
            dialog?.show()
        }
        else {
          // Consent is already given or not needed, so the question goes straight into the list.
          chatViewModel.addMessage(question)
            scrollToBottom()
            if (chat != null) {
                if(isAttachment || LiveChatUtil.getEmbedWaitingTime()<=0)
                initiateChat(chat, question, false)
                else
                    scheduleChatInitiation(chat.getChid())
            }

        }
    }
    }

}
