package com.zoho.livechat.android.modules.messages.ui

import chat.images.OptionsDialogAdapter
import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseFragment
import chats.ChatManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.zoho.livechat.android.AnimIds
import com.zoho.livechat.android.ChatDrawables
import com.zoho.livechat.android.ColorIds
import com.zoho.livechat.android.LayoutIds
import com.zoho.livechat.android.StringIds
import com.zoho.livechat.android.ViewIds
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.ChatHelper
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.PermissionUtil
import com.zoho.livechat.android.utils.ThemeUtils
import core.AppUtil
import dialogs.DialogUtil
import extensions.ObjectUtils
import holders.CardViewHolder
import holders.ChatFooterHolder
import holders.ChatViewHolder
import holders.InputViewHolder
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import listeners.CardClickListener
import listeners.ChatActionListener
import listeners.ChatActionListenerBase
import listeners.ChatFooterHolderBase
import listeners.ChatInputHolder
import listeners.OptionItem
import requests.ChatEndRequest
import requests.SendTranscriptThread
import requests.WaitingChatEndRequest
import sdk.SalesIQCore
import session.ChatSession

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, CardClickListener, ChatFooterHolderBase,
    View.OnTouchListener, ChatActionListener, OptionItem, ChatInputHolder, ChatActionListenerBase {

    /**
     * Held in the companion, so the value is shared by every ChatFragment instance and outlives a
     * single fragment being recreated.
     */
    companion object {
        private var cachedPosition: Int? = null
    }

    /**
     * Every message, whatever its what or payload, calls onMainLooperMessage on the main thread,
     * regardless of which thread posted it.
     */
    private inner class MainLooperHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            onMainLooperMessage()
        }
    }

    lateinit var chatViewModel: ChatViewModel
    private var handOffVisible = false
    private var emailQuestionVisible = false
    private var phoneQuestionVisible = false
    private var emailId: String? = null
    private var phoneNumber: String? = null
    private var pollJob: Job? = null

    private val gson: Gson by lazy { Gson() }

    private var layoutManager: LinearLayoutManager? = null

    private var draftText: String = ""
    private var adapter: MessageAdapter? = null
    private var chat: SalesIQChat? = null
    private var actionBar: ActionBar? = null
    private var toolbar: Toolbar? = null
    private var mainHandler: Handler? = null
    private var handler: Handler? = null
    private var cardViewHolder: CardViewHolder? = null
    private var bottomViewHolder: InputViewHolder? = null
    private var attachmentViewHolder: ChatFooterHolder? = null
    private var chatHelper: ChatHelper? = null
    private var attachmentUri: Uri? = null
    private var canVibrate: Boolean = false
    private var pendingCount: Int = 0
    private var requestCode = 0
    private var lastMessageTime: Long = 0
    private var elapsedCount: Int = 0
    private var chatActive: Boolean = false
    private var uiHandler: UiHandler? = null
    private var dialog: AlertDialog? = null
    private var isChatStarted: Boolean = true

    private var chatId: String? = null
    private var convId: String? = null
    private var scrollListener = ScrollListener()
    private var lastTimestamp: Long? = null
    private var canLoadMore = false
    /**
     * Evaluates to 3600.
     */
    private val defaultQueuePosition = 60 * 60

    /**
     * Lazy caches its first result, so if this is first read while the fragment is detached, null
     * is kept and never retried even after a context exists.
     */
    private val fadeInAnimation: Animation? by lazy {
        if (context != null) AnimationUtils.loadAnimation(context, AnimIds.fade_in) else null
    }

    private val fadeAnimation: Animation? by lazy {
        if (context != null) AnimationUtils.loadAnimation(context, AnimIds.fade_out) else null
    }

    /**
     * Launchers are registered as property initialisers because registerForActivityResult must be
     * called before the fragment reaches STARTED; registering later throws.
     */
    private val permissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        onPermissionResult(isGranted)
    }

    private val permissionLauncher2: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted == false) {
            // A false result here after a denial means the system will no longer show the prompt,
            // so only the settings dialog is offered; true means a plain toast is enough and the
            // user can be asked again.
            if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                MobilistenUtil.show(
                    resources.getString(StringIds.microphone_permission_denied), Toast.LENGTH_SHORT
                )
            } else {
                PermissionUtil.showPermissionDialog(
                    activity,
                    305,
                    resources.getString(StringIds.permission_denied)
                )
            }
        }
    }

    private fun showSizeLimitDialog(listener: DialogInterface.OnClickListener? = null) {
        activity?.let { ctx ->
            DialogUtil.showDialog(
                ctx,
                getString(StringIds.mobile_upload_size_limit_exceeded),
                positiveButtonText = getString(StringIds.ok),
                positiveButtonListener = listener
            )
        }
    }

    private val chatReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            lifecycleScope.launch {
            }
        }
    }

    /**
     * Offline taps only show a toast and leave the dialog open so the user can retry; a pending
     * end is cancelled before a new end request is issued.
     */
    private fun onEndChatConfirmed(dialog: DialogInterface, which: Int) {
        if (AppUtil.isConnected()) {
            if (ObjectUtils.isNotNull(chat)) {
                if (ChatSession.isEnding) {
                    SalesIQCore.cancelEndChat()
                }
                // Status 2 is a chat that is still waiting; it is ended through a separate request
                if (chat?.status == 2) {
                    WaitingChatEndRequest().end(chat?.visitorid)
                } else {
                    ChatEndRequest(chat?.visitorid, false).execute()
                }
            }
            if (ObjectUtils.isNotNull(activity)) {
                // Rebuilds the menu so options tied to the chat state are recomputed after ending.
                activity?.invalidateOptionsMenu()
            }
            dialog.dismiss()
        } else {
            Toast.makeText(SalesIQCore.getApplicationContext(), StringIds.no_connection, Toast.LENGTH_SHORT).show()
        }
    }

    private fun onDialogCancelled(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * The end-chat item toggles: while an end is already pending, tapping it cancels that end
     * instead of ending again.
     */
    private fun onOptionSelected(dialogAdapter: OptionsDialogAdapter, position: Int) {
        val item = dialogAdapter.getItem(position)
        if (item.iconRes == ChatDrawables.ic_end_chat) {
            if (ChatSession.isEnding) {
                SalesIQCore.cancelEndChat()
            } else {
                // The ending flag is set before the chat is closed, so anything reacting to the
                // close already sees an end in progress.
                ChatSession.isEnding = true
                ChatManager.closeChat(chat?.chid)
                if (ObjectUtils.isNotNull(activity)) {
                    SalesIQCore.closeChatView(requireActivity())
                    LiveChatUtil.triggerChatListener("CHATVIEW_CLOSE", chat)
                }
            }
        } else if (item.iconRes == ChatDrawables.ic_feedback) {
            showFeedbackDialog()
        } else if (item.iconRes == ChatDrawables.ic_email) {
            showEmailTranscriptDialog()
        }
        // Dismisses the dialog field, not a parameter, for every item including unmatched icons.
        dialog?.dismiss()
    }

    /**
     * Colours and fonts are applied in the show listener because the dialog buttons exist only
     * once the dialog is shown.
     */
    private fun onEndChatDialogShown(alertDialog: AlertDialog, dialogInterface: DialogInterface) {
        val button: Button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        val context = context
        val accentColor = ColorIds.accent_color
        button.setTextColor(ThemeUtils.getColor(context, accentColor))
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ThemeUtils.getColor(getContext(), accentColor))
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).typeface = AppUtil.getRegularFont()
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).typeface = AppUtil.getRegularFont()
    }

    /**
     * The new chat is prepared first so the message is sent into it rather than into the previous
     * chat.
     */
    private fun onMessageConfirmed(enteredMessage: String, dialog: DialogInterface, which: Int) {
        prepareNewChat()
        sendMessage(enteredMessage)
    }

    /**
     * The new chat is prepared first so the department request goes to it.
     */
    private fun onDepartmentConfirmed(department: Department, dialog: DialogInterface, which: Int) {
        prepareNewChat()
        startChatWithDepartment(department)
    }

    private fun showFormAlert() {
        val message = getString(StringIds.form_alert_message)
        val builder = activity?.let { DialogUtil.getAlertDialogBuilder(it) }
        builder?.setMessage(message)
        builder?.setPositiveButton(StringIds.alert_ok) { dialogInterface, _ ->
            dialogInterface.dismiss()
            // Confirming the form alert also leaves the chat screen.
            activity?.onBackPressed()
        }
        val alertDialog = builder?.create()
        if (alertDialog != null) {
            alertDialog.setOnShowListener {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(ThemeUtils.getColor(context, ColorIds.accent_color))
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).typeface = AppUtil.getRegularFont()
            }
        }
        alertDialog?.show()
        // The message view is looked up only after show(), since the dialog's content is not
        // installed before that.
        if (alertDialog != null) {
            val messageView = alertDialog.findViewById<TextView>(android.R.id.message)
            messageView?.typeface = AppUtil.getRegularFont()
        }
    }

    private fun onEmailEntered(input: EditText, dialog: DialogInterface, which: Int) {
        LiveChatUtil.hideKeyboard(input)
        val email = input.text.toString()
        // Blank input, or input with no address pattern, only shows a toast; no confirmation
        // dialog is opened.
        if (email.trim().isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(email.trim()).find()) {
            val builder = activity?.let { DialogUtil.getAlertDialogBuilder(it) }
            builder?.setMessage(getString(StringIds.transcript_email_confirmation, email))
            builder?.setPositiveButton(StringIds.send) { _, _ ->
                val emailIds = ArrayList<String>()
                emailIds.add(email)
                // Sending runs on its own thread and reports back through onTranscriptSent with
                // the chat id and status.
                SendTranscriptThread(chat?.chid, chat?.visitorid, emailIds) { chatId, status ->
                    onTranscriptSent(chatId, status)
                }.start()
            }
            builder?.setNegativeButton(StringIds.cancel) { dialogInterface, buttonWhich ->
                onEmailDialogCancelled(dialogInterface, buttonWhich)
            }
            val alertDialog = builder?.create()
            if (alertDialog != null) {
                alertDialog.setOnShowListener { dialogInterface -> onEmailDialogShown(alertDialog, dialogInterface) }
            }
            alertDialog?.setOnDismissListener { dialogInterface -> onEmailDialogDismissed(dialogInterface) }
            alertDialog?.show()
        } else {
            Toast.makeText(context, StringIds.invalid_email, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Builds a bottom sheet of reply, copy and delete actions; with no activity attached, the
     * sheet is null and nothing is shown.
     */
    private fun showMessageOptions(message: Message) {
        val bottomSheetDialog = activity?.let { BottomSheetDialog(it) }
        val view = activity?.layoutInflater?.inflate(LayoutIds.message_options_bottom_sheet, null)
        val replyLayout = view?.findViewById<LinearLayout>(ViewIds.reply_layout)
        val copyLayout = view?.findViewById<LinearLayout>(ViewIds.copy_layout)
        val deleteLayout = view?.findViewById<LinearLayout>(ViewIds.delete_layout)
        val replyIcon = view?.findViewById<ImageView>(ViewIds.reply_icon)
        val copyIcon = view?.findViewById<ImageView>(ViewIds.copy_icon)
        val deleteIcon = view?.findViewById<ImageView>(ViewIds.delete_icon)
        if (ObjectUtils.isNotNull(context)) {
            val themeName = ThemeUtils.getThemeName(context)
            // The theme name is compared case-insensitively; only the reply and copy icons are
            // tinted, the delete icon is always red.
            if (themeName != null && themeName.equals("DARK", ignoreCase = true)) {
                if (replyIcon != null) {
                    replyIcon.setColorFilter(ThemeUtils.getColor(replyIcon.context, ColorIds.dark_icon_tint))
                }
                if (copyIcon != null) {
                    copyIcon.setColorFilter(ThemeUtils.getColor(copyIcon.context, ColorIds.dark_icon_tint))
                }
            }
        }
        deleteIcon?.setColorFilter(Color.RED)
        val replyText = view?.findViewById<TextView>(ViewIds.reply_text)
        replyText?.typeface = AppUtil.getRegularFont()
        val copyText = view?.findViewById<TextView>(ViewIds.copy_text)
        copyText?.typeface = AppUtil.getRegularFont()
        val deleteText = view?.findViewById<TextView>(ViewIds.delete_text)
        deleteText?.typeface = AppUtil.getRegularFont()
        // Replying is not offered for chats with status 3 or 4
        if (ObjectUtils.isNotNull(chat)) {
            if (chat?.status == 4 || chat?.status == 3) {
                replyLayout?.visibility = View.GONE
            }
        }
        // Only Question and Text messages can be copied; other types hide copy, and reply goes
        // through the media handler instead of the text one.
        if (message.messageType != Message.Type.Question && message.messageType != Message.Type.Text) {
            copyLayout?.visibility = View.GONE
            if (replyLayout != null) {
                replyLayout.setOnClickListener { clickedView ->
                    onReplyMediaClick(message, replyLayout, bottomSheetDialog, clickedView)
                }
            }
        } else {
            copyLayout?.visibility = View.VISIBLE
            if (replyLayout != null) {
                replyLayout.setOnClickListener { clickedView ->
                    onReplyTextClick(message, bottomSheetDialog, replyLayout, clickedView)
                }
            }
            copyLayout?.setOnClickListener { clickedView ->
                onCopyClick(message, bottomSheetDialog, clickedView)
            }
        }
        // Delete is wired for every message type and chat status.
        deleteLayout?.setOnClickListener { clickedView ->
            onDeleteClick(message, bottomSheetDialog, clickedView)
        }
        if (view != null && bottomSheetDialog != null) {
            bottomSheetDialog.setContentView(view)
        }
        bottomSheetDialog?.show()
    }

    /**
     * Returns null when chat is null, so callers must handle a missing message.
     */
    private fun createMessage(
        chat: SalesIQChat?,
        content: String?,
        messageTime: Long,
        messageType: Message.Type,
        status: Message.Status
    ): Message? {
        return if (chat != null) {
            // The same messageTime fills the time, its string form and two further time fields; a
            // messageTime of 1000 puts 1000 in all three numeric fields.
            Message.newMessage(
                chat.convID,
                chat.visitorid,
                chat.chid,
                messageType,
                status,
                messageTime,
                LiveChatUtil.getString(messageTime),
                content,
                messageTime,
                messageTime,
                LiveChatUtil.getAnnonID(),
                LiveChatUtil.getVisitorName()
            )
        } else {
            null
        }
    }

}
