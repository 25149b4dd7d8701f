package com.zoho.livechat.android.modules.messages.ui

import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseFragment
import com.zoho.livechat.android.ColorIds
import com.zoho.livechat.android.StringIds
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.utils.ChatPreferences
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.ThemeUtils
import helpers.TimeUtil
import helpers.UiUtils
import listeners.CardClickListener
import listeners.ChatActionListener
import listeners.ChatInputListener
import listeners.ChatStateListener
import listeners.FooterListener
import listeners.MessageActionListener
import network.ConnectionHelper
import network.FileUploadTask
import state.ChatStateHolder
import viewholders.ChatFooterHolder
import viewholders.ChatViewHolder
import viewholders.InputViewHolder

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, CardClickListener,
    MessageActionListener, View.OnTouchListener, ChatActionListener, ChatInputListener,
    ChatStateListener, FooterListener {

    private lateinit var chatViewHolder: ChatViewHolder

    private lateinit var layoutManager: LinearLayoutManager

    private lateinit var adapter: MessageAdapter
    private var chat: SalesIQChat? = null
    private var isRecordingAllowed: Boolean = false
    private var actionBar: ActionBar? = null
    private var toolbar: Toolbar? = null
    private var handler: Handler? = null
    private lateinit var bottomViewHolder: InputViewHolder
    private lateinit var attachmentViewHolder: ChatFooterHolder
    private var chatHelper: ChatPreferences? = null

    private var canVibrate: Boolean = false
    private var chatActive: Boolean = false
    private var dialog: AlertDialog? = null
    private var chatId: String? = null
    private var convId: String? = null
    private var draftText: String = ""
    private val requestCode = 0
    private var isChatStarted: Boolean = false

    private fun updateChatState() {
        // Statuses 4 and 3 share this branch: input is hidden only once the chat has started, and
        // reopening is offered only when it is enabled and the multiple-chat restriction is not
        // hit.
        if (chat?.getStatus() in listOf(4, 3)) {
            if (isChatStarted) {
                chatViewHolder.bottomLayout.visibility = View.GONE
                chatViewHolder.alternateBottomLayout.visibility = View.GONE
                // The watcher is removed so text changes stop reaching this fragment while input
                // is hidden; the reopen action adds it back.
                chatViewHolder.msgEditText.removeTextChangedListener(this)
                LiveChatUtil.hideKeyboard(chatViewHolder.bottomLayout)
            }
            if (LiveChatUtil.isReopenEnabled() && !LiveChatUtil.checkMultipleChatRestriction() && isChatStarted) {
                chatViewHolder.reopenLayout.setVisibility(View.VISIBLE)
                chatViewHolder.reopenButton.setOnClickListener {
                    isRecordingAllowed = true

                    // Cleared first, so a later call in status 4 or 3 neither hides the restored
                    // input again nor shows the reopen option.
                    isChatStarted = false
                    val isConnected = ConnectionHelper.connectionState() == ConnectionHelper.ConnectionState.CONNECTED
                    // A reconnect is requested only when the connection is not already up.
                    if (!isConnected) {
                        TimeUtil.reconnect()
                    }
                    chatViewHolder.reopenLayout.setVisibility(View.GONE)
                    updateTitle()
                    chatViewHolder.bottomLayout.visibility = View.VISIBLE

                    chatViewHolder.msgEditTextParent.setVisibility(View.VISIBLE);
                    chatViewHolder.msgEditTextParent.setAlpha(1F)
                    chatViewHolder.msgEditText.setEnabled(true)
                    chatViewHolder.msgEditText.addTextChangedListener(this);
                    chatViewHolder.msgEditText.setHint(StringIds.messageInputHint)
                    updateSendButton(true)
                    updateChatViewHolder()
                    chatViewHolder.msgEditText.requestFocus()
                    LiveChatUtil.showKeyboard(chatViewHolder.msgEditText)
                }
            } else {
                chatViewHolder.reopenLayout.setVisibility(View.GONE)
            }
        } else {
            chatViewHolder.reopenLayout.setVisibility(View.GONE)
            // Unless canVibrate is set, the regular input bar is shown and the alternate one
            // hidden.
            if (!canVibrate) {
                chatViewHolder.bottomLayout.visibility = View.VISIBLE
                chatViewHolder.alternateBottomLayout.visibility = View.GONE
                chatViewHolder.msgEditTextParent.setVisibility(View.VISIBLE);
            }
            if (shouldDisableInput()) {
                LiveChatUtil.hideKeyboard(chatViewHolder.bottomLayout)
                // Input stays visible but is dimmed to 38% opacity and disabled, with its watcher
                // removed.
                chatViewHolder.msgEditTextParent.setAlpha(0.38F)
                chatViewHolder.msgEditText.removeTextChangedListener(this)
                chatViewHolder.msgEditText.setEnabled(false)
                updateSendButton(true)
                // A last message whose action is "pending" (any case) gets the pending-action
                // hint. Otherwise one that carries an input card type gets the input-card hint.
                // Messages reload even when there is no last message.
                getChatViewModel().getLastMessage {
                    it?.let { message ->
                        if (message.meta?.action.equals("pending", true)
                        ) {
                            refreshChat(this)
                            chatViewHolder.msgEditText.setText("")
                            chatViewHolder.msgEditText.setHint(StringIds.pendingActionHint)
                        } else if(message.meta?.inputCard?.type != null){
                            refreshChat(this)
                            chatViewHolder.msgEditText.setText("")
                            chatViewHolder.msgEditText.setHint(StringIds.inputCardHint)
                        }
                    }
                    reloadMessages(this)
                }
            } else {
                // While the waiting chat has a bot id, the field stays disabled and dimmed, though
                // its watcher is still attached.
                if (ChatStateHolder.getWaitingChatDetails()?.botId == null) {
                    chatViewHolder.msgEditTextParent.setAlpha(1F)
                    chatViewHolder.msgEditText.setEnabled(true)
                } else {
                    chatViewHolder.msgEditText?.setEnabled(false)
                    chatViewHolder.msgEditTextParent?.setAlpha(0.38F)
                }
                chatViewHolder.msgEditText.addTextChangedListener(this);
                // A saved draft is restored only for an existing chat whose status is not 4 and
                // whose draft is not empty.
                if (chat != null && chat?.getStatus() != 4 && !chat?.getDraft().isNullOrEmpty()) {
                    prefillInputText(chatViewHolder.msgEditText, chat?.getDraft())
                }
                chatViewHolder.msgEditText.setHint(StringIds.messageInputHint)
                updateSendButton(false)
            }
            updateChatViewHolder()
        }
        // The badge shows for an active chat (status neither 4 nor 3) or when there is no chat
        // yet, and only if badges are allowed.
        if (chat != null && chat?.getStatus() != 4 && chat?.getStatus() != 3 && LiveChatUtil.canShowAdvertiseBadge()) {
            chatViewHolder.advertiseBadgeLayout.visibility = View.VISIBLE
            chatViewHolder.advertiseBadgeView.setOnClickListener({
                val url = "https://chat-sdk.example/"
                LiveChatUtil.openUrl(url)
            })
            if (chatViewHolder.recyclerView != null) {
                chatViewHolder.recyclerView.s1(0)
            }
        } else if (chat == null && LiveChatUtil.canShowAdvertiseBadge()) {
            chatViewHolder.advertiseBadgeLayout.visibility = View.VISIBLE
            chatViewHolder.advertiseBadgeView.setOnClickListener {
                openVendorSite(it)
            }
            if (chatViewHolder.recyclerView != null) {
                chatViewHolder.recyclerView.s1(0)
            }
        } else {
            chatViewHolder.advertiseBadgeLayout.visibility = View.GONE
        }

    }

    /**
     * Bound to the main looper, so onWaitTimeout runs on the UI thread whichever thread sends the
     * message.
     */
    private inner class RefreshHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            onWaitTimeout(this@ChatFragment)
        }
    }

    private fun transferDepartment(department: Department) {
        val chatFragment = this@ChatFragment
        // A transfer needs both a connection and a current chat. Otherwise only a toast is shown.
        if (UiUtils.isConnected() && chat != null) {
            if (chatViewHolder.msgEditText != null) {
                LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
            }
            chat?.setDeptid(department.getId())
            chat?.setDepartmentName(department.getName())
            // The new department is stored and synced before the transfer message is created from
            // the same chat.
            ChatProvider.syncConversation(chat)
            val time = TimeUtil.currentTime()
            val message = Message.createMessage(
                chat!!.getConvID(),
                chat?.getVisitorid(),
                chat!!.getChid(),
                Message.MessageType.Text,
                Message.MessageStatus.Sending,
                time!!,
                LiveChatUtil.getString(time),
                department.getName(),
                time,
                time,
                LiveChatUtil.getAnnonID(),
                LiveChatUtil.getVisitorName()
            )
            // The message is added locally as Sending before upload. Its id is passed to the task
            // so the upload result can be matched to it.
            getChatViewModel().addMessage(message)

            val fileUploadTask = FileUploadTask(chat, LiveChatUtil.getAVUID(), department.getName(), message.getId())
            fileUploadTask.setListener(chatFragment)
            fileUploadTask.start()
        } else {
            Toast.makeText(context, StringIds.departmentTransferUnavailable, Toast.LENGTH_SHORT).show()
        }
    }

    private fun loadChatConversation(chat: SalesIQChat) {
        // Without a department id nothing loads and convId keeps its previous value.
        if (chat.getDeptid() != null) {
            convId = chat.getConvID()
            getChatViewModel().loadConversation(
                chat.getConvID(),
                chat.getDeptid()!!,
                chat.getStatus(),
                chat.getAttenderEmail(),
                chat.getAttenderid(),
                chat.isBotAttender()
            )
        } else {
            LiveChatUtil.log("Department Id is Null")
            MobilistenUtil.showToast(getString(StringIds.generalFailureError), Toast.LENGTH_LONG)
        }
    }

    companion object {
        private fun onDialogShown(
            dialog: AlertDialog,
            fragment: ChatFragment,
            layout: LinearLayout,
            input: EditText,
            dialogInterface: DialogInterface
        ) {
            val buttonColor =
                ThemeUtils.resolveColor(fragment.context, ColorIds.positiveButtonColor)
            // The color is set here because AlertDialog buttons exist only after the dialog is
            // shown.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(buttonColor)

            // Focus and the keyboard are requested 80 ms later so the dialog's layout is in place
            // first.
            layout.postDelayed({
                input.requestFocus()
                input.performClick()
                LiveChatUtil.showKeyboard(input)
            }, 80)
        }
    }
}
