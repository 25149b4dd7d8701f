package com.zoho.livechat.android.modules.messages.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.ChatPreferences
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.PermissionUtil
import com.zoho.salesiqembed.android.tracking.UTSUtil
import connection.ConnectionManager
import debug.DebugEvent
import extensions.isNotNull
import extensions.isNull
import fragments.BaseFragment
import holders.ChatFooterHolder
import holders.ChatViewHolder
import java.net.HttpURLConnection
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listeners.AttachmentClickListener
import listeners.BannerClickListener
import listeners.CardClickListener
import listeners.ChatActionListener
import listeners.DialogClickListener
import listeners.MessageClickListener
import requests.BotHandOffRequest
import scopes.AppScope
import settings.ChatSettings
import waiting.WaitingChatState

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, CardClickListener, MessageClickListener, View.OnTouchListener, ChatActionListener, AttachmentClickListener, DialogClickListener, BannerClickListener {

    private var handOffVisible = false

    private var handOffText: String? = null

    private var handOffAcknowledgement: String? = null

    private var job: Job? = null

    private lateinit var chatViewHolder: ChatViewHolder
    private var layoutManager: LinearLayoutManager? = null
    private var adapter: MessageAdapter? = null
    private var chat: SalesIQChat? = null
    private var actionBar: ActionBar? = null
    private var toolbar: Toolbar? = null
    private var handler: Handler? = null
    private var attachmentViewHolder: ChatFooterHolder? = null
    private var chatHelper: ChatPreferences? = null
    private var pendingCount: Int = 0
    private var lastMessageTime: Long = 0
    private var elapsedCount: Int = 0
    private var dialogAdapter: ReminderHandler? = null
    private var dialog: AlertDialog? = null
    private var lastInputText: String = ""
    private val requestCode: Int = -1
    private val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
    lateinit var chatViewModel: ChatViewModel

    /**
     * Main-thread handler that forwards every message to [onWaitTimeout].
     */
    private inner class RefreshHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            // Every message runs the timeout, whatever its what or payload.
            onWaitTimeout()
        }
    }

    private fun updateHandOffVisibility(messages: List<Message>) {
        // Reset on every call so the prompt disappears once the qualifying message is no longer
        // last.
        handOffVisible = false
        var message:Message? = null
        if (chat?.status == 2 && chat?.isBotAttender == true) {
            // Only the last message counts, and a typing indicator never qualifies even if it
            // carries hand-off meta.
            message = messages.lastOrNull()?.takeIf { it.isTyping == null && it.isBot && it.meta.isNotNull() && it.meta?.canHandOff==true }
            if(message!=null) {
                handOffVisible = true
                message.meta?.handOffConfiguration?.apply {
                    handOffText = text
                    handOffAcknowledgement = acknowledgement
                }
            }
        }

        if(!ChatSettings.isDarkMode()) {
            chatViewHolder.dividerView.visibility = View.VISIBLE
        } else {
            chatViewHolder.dividerView.visibility = View.GONE
        }
        if (handOffVisible && ChatSettings.isDarkMode())  {
            chatViewHolder.handOffLayout.visibility = View.VISIBLE
            // An empty configured text keeps whatever the layout already shows.
            if (!handOffText.isNullOrEmpty()) {
                chatViewHolder.handOffTextView.text = handOffText
            }
            if(!handOffAcknowledgement.isNullOrEmpty()) {
                chatViewHolder.handOffAcknowledgementTextView.text = handOffAcknowledgement
            }
            chatViewHolder.handOffButton.setOnClickListener(::onHandOffClick)
        } else {
            chatViewHolder.handOffLayout.visibility = View.GONE
        }
    }

    private fun sendInput(input: String?, isOnTextChanged:Boolean = false) {
        // Only the last message's display card validation applies; with no messages nothing is
        // validated.
        chatViewModel.messages.value?.lastOrNull()?.let { message ->
            var text = input
            var isValid = true
            var error: String? = null
            message.meta?.displayCard?.validation?.let {
                // A null input skips validation, leaving isValid true.
                if (text.isNotNull()) {
                    isValid = it.validate(text!!)
                    error = it.error
                }
            }
            lifecycleScope.launch {
                // No error is shown while the user is typing into an empty field, so clearing the
                // input never flashes a validation error.
                chatViewHolder.messageEditText?.error =
                    if (isValid || (isOnTextChanged && text.isNullOrEmpty())) null else error
            }
        }
    }

    /**
     * Applies the language chosen in [LiveChatUtil] to the default [Locale] and the fragment's resources.
     */
    private fun applyLanguageLocale() {
        try {
            val selectedLanguage = LiveChatUtil.getLanguage()
            // A null or blank setting leaves the current locale untouched.
            if (selectedLanguage?.trim().isNullOrEmpty()) return
            val localeToUse = when {
                selectedLanguage.equals(
                    "zh_TW",
                    ignoreCase = true
                ) || selectedLanguage.equals("zh_tw", ignoreCase = true) -> {
                    // Taiwan needs the country as well, since Locale("zh") alone would drop the
                    // region.
                    Locale("zh", "TW")
                }

                selectedLanguage.equals("id", ignoreCase = true) -> {
                    // Android resources for Indonesian use the legacy code "in".
                    Locale("in")
                }

                else -> {
                    Locale(selectedLanguage)
                }
            }

            Locale.setDefault(localeToUse)
            val configuration = Configuration().apply {
                locale = localeToUse
            }
            // Only resources read after this point pick up the new locale.
            resources.updateConfiguration(configuration, null)
        } catch (ex: Throwable) {
            // Any failure here is logged rather than allowed to crash the fragment.
            LiveChatUtil.log(ex)
        }
    }

    private fun onHandOffClick(view:View) {
        // When not connected the click does nothing and the prompt stays visible.
        if (ConnectionManager.currentState() == ConnectionManager.ConnectionState.CONNECTED) {
            BotHandOffRequest(
                    chat?.visitorid,
                    chat?.deptid,
                    chat?.chid
            ) { _, code ->
                lifecycleScope.launch {
                    // A failed hand-off brings the prompt back so it can be tried again
                    if (code != HttpURLConnection.HTTP_OK) {
                        chatViewHolder.handOffLayout.visibility = View.VISIBLE
                    }
                }
            }.execute()
            // The prompt is hidden as soon as the request is sent; the callback shows it again on
            // any non-200 response.
            chatViewHolder.handOffLayout.visibility = View.GONE
        }
    }

    /**
     * Opens the system picker for any file type; shows a toast when no file manager can handle it.
     */
    private fun openFilePicker() {
        lifecycleScope.launch {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.setType("*/*")
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            try {
                withContext(Dispatchers.Main) {
                    startActivityForResult(intent, requestCode)
                }
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(
                    activity,
                    "Please install a File Manager.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Shows the camera permission dialog when a rationale is needed, otherwise requests the permission.
     */
    private fun checkCameraPermission() {
        if (activity == null) return
        if (PermissionUtil.shouldShowRationale(Manifest.permission.CAMERA)) {
            val dialog = PermissionUtil.showPermissionDialog(activity, 301, activity?.getString(R.string.livechat_camera_permission_rationale))
            dialog.setOnDismissListener {
                // Dismissing the rationale dialog is forwarded through onActivityResult so the
                // same result path handles it.
                onActivityResult(302, 0, null)
            }
        } else {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * Marks the first unread operator message as read on the server while the chat is in progress.
     */
    private fun readMessageInServerIfPossible() {
        // Runs in the application scope so the read request is not cancelled with the fragment.
        AppScope.applicationScope().launch {
            // Picks the first message not sent by this visitor, not from a bot, not yet read, and
            // whose uniqueID contains "_"; only that one is marked per call.
            val unreadMessage = chatViewModel.messages.value?.firstOrNull { message ->
                message?.sender != LiveChatUtil.getAnnonID()
                        && message?.isRead != true
                        && message != null && !message.isBot
                        && message.uniqueID.isNotNull()
                        && message.uniqueID.contains("_")
            }
            if (unreadMessage.isNotNull() && chat.isNotNull() && chat?.status == 2 && chat?.visitorid.isNotNull() && ChatSettings.canSendReadReceipts()) {
                chatViewModel.markMessageAsRead(chat?.visitorid!!, unreadMessage!!.uniqueID)
            }
        }
    }

    /**
     * When a bot trigger is pending, waits five seconds for it before enabling the input again;
     * otherwise loads the chat for the bot given in the arguments.
     */
    private suspend fun waitForTriggerIfNeeded() {
        val activeInjectedRequest = WaitingChatState.waitingChatDetails
        if ((activeInjectedRequest ?: WaitingChatState.pendingWaitingChatDetails) != null) {
            // Whichever slot is empty is filled from the other, so both the current and the
            // pending trigger details point at the same request while waiting.
            if (WaitingChatState.waitingChatDetails == null) {
                WaitingChatState.waitingChatDetails = WaitingChatState.pendingWaitingChatDetails
            } else if (WaitingChatState.pendingWaitingChatDetails == null) {
                WaitingChatState.pendingWaitingChatDetails = WaitingChatState.waitingChatDetails
            }
            AppScope.ActiveJobs.add(
                lifecycleScope.launch {
                    chatViewHolder.messageEditText?.isEnabled = false
                    chatViewHolder.messageInputLayout.alpha = 0.5f
                }
            )
            job = lifecycleScope.launch {
                delay(5_000)
                chatViewModel.logDebugInfo(
                    DebugEvent.Info(
                        hashMapOf(
                            "type" to "bot_trigger_waiting_timed_out",
                            "bot_id" to WaitingChatState.waitingChatDetails?.botId,
                            "bot_name" to WaitingChatState.waitingChatDetails?.botName
                        )
                    )
                )
                // The bot's triggered actions are recorded as Delayed when no trigger arrives in
                // time.
                WaitingChatState.waitingChatDetails?.botId?.let { botId ->
                    UTSUtil.updateBotTriggeredActionsList(
                        botId,
                        UTSUtil.ActionState.Delayed,
                        UTSUtil.getCustomActions(botId)
                    )
                }
                // These lines run only after the full delay; if the job is cancelled first, the
                // input stays disabled until something else re-enables it.
                chatViewHolder.messageEditText?.isEnabled = true
                chatViewHolder.messageInputLayout.alpha =1f
            }
            // it is null only when the five-second wait ran to the end; a cancelled wait skips the
            // toast but still clears waitingChatDetails, so a later trigger starts from a clean
            // slot.
            job?.invokeOnCompletion {
                if (it == null && WaitingChatState.waitingChatDetails?.botId.isNotNull()) {
                    MobilistenUtil.showToast(R.string.livechat_visitor_fallback_message, Toast.LENGTH_SHORT)
                }
                WaitingChatState.waitingChatDetails = null
                if (chat.isNull()) {
                    updateMessages(emptyList(), false)
                }
            }
            // With no chat yet, the list is emptied now and again on completion, so the screen
            // shows no messages while the trigger is awaited.
            if (chat.isNull()) {
                updateMessages(emptyList(), false)
            }
        } else {
            // Without a pending trigger, a chat is loaded only when the arguments carry a bot_id.
            if (arguments?.getString("bot_id") != null) {
                loadTriggeredChat()
            }
        }
    }
}
