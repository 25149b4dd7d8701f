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
     * Every message, whatever its what or payload, calls onMainLooperMessage on the main thread,
     * regardless of which thread posted it.
     */
    private inner class MainLooperHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            onMainLooperMessage()
        }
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
