package com.zoho.livechat.android.modules.messages.ui

import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseFragment
import com.zoho.livechat.android.ColorIds
import com.zoho.livechat.android.LayoutIds
import com.zoho.livechat.android.ViewIds
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.ChatPreferences
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ThemeUtils
import fonts.UiUtils
import helpers.DarkModeChecker
import holders.ChatFooterHolder
import holders.ChatViewHolder
import holders.InputViewHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listeners.CardClickListener
import listeners.ChatActionListener
import listeners.ChatDialogListener
import listeners.ChatLinkListener
import listeners.ChatMenuListener
import listeners.ChatReplyListener
import themes.ThemeUtil

internal class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher,
    CardClickListener, ChatMenuListener, View.OnTouchListener, ChatActionListener,
    ChatReplyListener, ChatLinkListener, ChatDialogListener {

    private lateinit var chatViewHolder: ChatViewHolder
    private var bottomViewHolder: InputViewHolder? = null
    private var attachmentViewHolder: ChatFooterHolder? = null
    private val REQUEST_CODE: Int = 0
    private var canLoadMore = false
    private var layoutManager: LinearLayoutManager? = null
    private var adapter: MessageAdapter? = null
    private var chatHelper: ChatPreferences? = null
    private var handler: Handler? = null
    private var dialogAdapter: TimerHandler? = null
    private lateinit var pollHandler: ScrollListener
    private var draftText = ""
    private var salesIQChat: SalesIQChat? = null
    private var actionBar: ActionBar? = null
    private var toolbar: Toolbar? = null

    /**
     * Every message posted to this handler, whatever its what code, ends the wait on the main
     * thread.
     */
    private inner class RefreshHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            onWaitTimeout()
        }
    }

    private suspend fun initializeRecyclerView(convId: String, chatId: String) {
        // reverseLayout is true, so adapter position 0 sits at the bottom and the list grows
        // upward from the input area.
        layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, true)
        val messagesList = emptyList<Message>()
        val chatObj = salesIQChat
        // This is read from a freshly built layout manager, so it is whatever LinearLayoutManager
        // defaults to, not a configured value.
        val stackFromEnd = layoutManager!!.stackFromEnd
        adapter = MessageAdapter(messagesList, chatObj, stackFromEnd, this).also { it.setListener(this) }

        chatViewHolder.recyclerView.layoutManager = layoutManager
        chatViewHolder.recyclerView.adapter = adapter
        chatViewHolder.recyclerView.addOnScrollListener(pollHandler)

        // The chat lookups run on IO; a non-null conversation id takes precedence over the chat
        // id.
        withContext(Dispatchers.IO) {
            salesIQChat = if (DarkModeChecker.isNotNull(convId)) LiveChatUtil.getChatFromConvID(convId) else LiveChatUtil.getChat(chatId)

            // Status 7 chats are loaded even without a visitor id
            if (DarkModeChecker.isNotNull(salesIQChat?.visitorid) || salesIQChat?.status == 7) {
                // smartAssistAction is true only for status 7 chats, which reach here even without
                // a visitor id.
                chatViewModel.loadMessages(
                    salesIQChat?.convID,
                    salesIQChat?.visitorid,
                    salesIQChat!!.chid,
                    salesIQChat?.rchatid,
                    smartAssistAction = salesIQChat?.status == 7,
                    isInitialLoad = true,
                    scrollTo = ChatViewModel.ScrollPosition.Bottom,
                )
                setFormRequired(true)
            }
        }

        // Runs back on the calling context once the IO block returns, and syncs whenever a chat
        // was found, even if loadMessages was skipped.
        salesIQChat?.let { chatViewModel.syncMessages(it.convID, it.chid) }
    }

    private fun showAlertDialog(
        message: String?,
        buttonText: String?,
        optionSelectedListener: DialogInterface.OnClickListener,
        onDismissListener: DialogInterface.OnDismissListener
    ) {
        val context = context?.let { ContextThemeWrapper(it, ThemeUtil.getDialogTheme()) }
        // With no attached context the builder stays null and no dialog is shown.
        val builder: AlertDialog.Builder? = context?.let { ThemeUtil.createDialogBuilder(context) }
        val businessScheduleView: View = layoutInflater.inflate(LayoutIds.dialog_message, null)
        builder?.setView(businessScheduleView)
        val driverMsgText = businessScheduleView.findViewById<TextView>(ViewIds.dialog_message_text)
        driverMsgText.movementMethod = LinkMovementMethod.getInstance()
        driverMsgText.typeface = UiUtils.getTypeface()
        driverMsgText.text = message
        driverMsgText.setTextColor(ThemeUtils.getThemeColor(context, ColorIds.dialog_text_color))
        builder?.setPositiveButton(buttonText, optionSelectedListener)
        val alertDialog = builder?.create()
        if (alertDialog != null) {
            // Dialog buttons are styled only once the dialog is showing, so the styling is done in
            // the show listener.
            alertDialog.setOnShowListener {
                applyButtonStyle(alertDialog, context, it)
            }
            alertDialog.setOnDismissListener(onDismissListener)
            alertDialog.show()
        }
    }

    private fun collectDataFromViewModel() {
        lifecycleScope.launch {
            // collectLatest cancels handling of an older list update as soon as a newer one
            // arrives.
            chatViewModel.getMessageListUpdates().collectLatest(MessageListUpdateCoroutine(this@ChatFragment))
        }

        lifecycleScope.launch {
            chatViewModel.getSyncedMessages().collectLatest(SyncedMessagesCoroutine(this@ChatFragment))
        }

        lifecycleScope.launch {
            // Plain collect handles every progress event in order, without dropping any.
            chatViewModel.getMessageProgress().collect(MessageProgressCollector(this@ChatFragment))
        }

        chatViewModel.setMessagesListener { messages: List<Message> ->
            if (DarkModeChecker.isNotNull(salesIQChat)) updateMessages(messages, false)
        }
    }

    // ALL FUNCTION FOR UTILITY AND HELPER
    private fun isInputBlank(): Boolean {
        // Trimming every char up to ' ' also drops control characters, so input like "  \n\t"
        // counts as blank.
        return chatViewHolder.inputText.text.toString().trim { it <= ' ' }.isEmpty()
    }

    private fun applyButtonStyle(
        alertDialog: AlertDialog,
        context: Context?,
        dialogInterface: DialogInterface
    ) {
        // Style for negative button
        val negativeBtn: Button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        negativeBtn.setTextColor(ThemeUtils.getThemeColor(context, ColorIds.dialog_button_color))

        // Style for positive button
        val positiveBtn: Button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        positiveBtn.setTextColor(ThemeUtils.getThemeColor(context, ColorIds.dialog_button_color))
        // Keeps the button label in its given casing instead of the theme's all-caps default.
        positiveBtn.isAllCaps = false
    }

    // END OF ALL FUNCTION FOR UTILITY AND HELPER
}
