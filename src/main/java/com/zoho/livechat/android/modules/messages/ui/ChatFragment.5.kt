package com.zoho.livechat.android.modules.messages.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseFragment
import com.zoho.livechat.android.ColorIds
import com.zoho.livechat.android.StringIds
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.AttachmentUtils
import com.zoho.livechat.android.utils.ChatPreferences
import com.zoho.livechat.android.utils.ChatPrefs
import com.zoho.livechat.android.utils.DepartmentUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ThemeUtils
import core.TimeUtil
import core.UiUtils
import extensions.isValid
import holders.ChatFooterHolder
import holders.ChatInputHolder
import holders.ChatViewHolder
import holders.InputViewHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import listeners.CardClickListener
import listeners.ChatActionListener
import listeners.ChatHeaderListener
import listeners.ChatSessionListener
import listeners.ChatTextListener
import listeners.ChatViewListener
import messaging.createMessage
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, CardClickListener, ChatViewListener,
    View.OnTouchListener, ChatActionListener, ChatTextListener, ChatSessionListener, ChatHeaderListener {

    private var chat: SalesIQChat? = null
    private var convId: String? = null
    private var lastTimestamp: Long? = null

    private var countdownAdapter: RecordingTimerHandler? = null

    private var canVibrate: Boolean = false
    private var lastMessageTime: Long = 0
    private var elapsedCount: Int = 0
    private var bottomViewHolder: InputViewHolder? = null
    private var cardViewHolder: ChatInputHolder? = null
    private var attachmentViewHolder: ChatFooterHolder? = null
    private var layoutManager: LinearLayoutManager? = null
    private var adapter: MessageAdapter? = null
    private lateinit var chatViewHolder: ChatViewHolder
    private var pendingCount: Int = 0
    private var attachmentUri: Uri? = null
    private var chatHelper: ChatPreferences? = null
    private var actionBar: ActionBar? = null
    private var isBannerDisabled: Boolean = false
    private var toolbar: Toolbar? = null
    private var chatActive: Boolean = false

    private var draftText: String? = ""

    private val requestCode = 0

    private val permissionLauncher2: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
    private var handOffAcknowledgement: String? = null

    private fun startNewConversation(chat: SalesIQChat, selectedMessage: Message?, waitForTrigger: Boolean) {
        lifecycleScope.launch {
            chatViewHolder.messageEditText.setText("")
            if (isValid(chat)) {
                var message = selectedMessage
                // When waiting for a trigger, the selected message is stored before the department
                // checks.
                if (waitForTrigger && message != null) {
                    getChatViewModel().insertMessage(message)
                }
                val dept = DepartmentUtil.getDepartment(chat.deptid)
                if (message == null) {
                    message = getChatViewModel().getLatestMessage(null, chat.chid)
                }
                // When the department is offline and an embed waiting time is set, the question
                // flow is shown and nothing is sent.
                if (isValid(dept) && !dept.isAvailable && LiveChatUtil.getEmbedWaitingTime() > 0L) {
                    LiveChatUtil.setFormContextCompleted()
                    showQuestion(chat.chid)
                    return@launch
                }
                if (!isValid(message)) {
                    return@launch
                }
                // Without a department id, the conversation loads only after a form sync that
                // finds exactly one department. Otherwise only the send state changes, and it is
                // true only for the trigger temp chat.
                if (chat.deptid == null) {
                    if (isValid(ChatPrefs.getDepartments())) {
                        updateSendState("trigger_temp_chid".equals(chat.chid, true))
                        return@launch
                    }
                    if (LiveChatUtil.isFormEnabled()) {
                        LiveChatUtil.syncFormConfiguration {
                            if (isValid(ChatPrefs.getDepartments())) {
                                if (LiveChatUtil.hasOnlySingleDepartment(ChatPrefs.getDepartments())) {
                                    loadChatConversation(chat)
                                } else {
                                    updateSendState("trigger_temp_chid".equals(chat.chid, true))
                                }
                            }
                        }
                    }
                    return@launch
                }
                val sentMessage = getChatViewModel().sendPendingMessage(null, chat.chid)
                // A null result still loads the conversation. Only an explicit Failure status
                // stops it.
                if (sentMessage?.status != Message.Status.Failure) {
                    LiveChatUtil.setFormContextCompleted()
                    loadChatConversation(chat)
                }
            }
        }
    }

    private fun openVendorSite(view: View) {
        LiveChatUtil.openUrl("https://chat-widget.example/")
    }

    private fun handleChatResult(chatId: String, code: Int) {
        onConversationError(chatId, code)
    }

    private fun setupViews() {
        val chatOpen = UiUtils.isChatOpen()
        // "temp_chid" stands in when there is no valid chat.
        val chatId = if (isValid(chat)) {
            chat?.chid
        } else {
            "temp_chid"
        }
        UiUtils.setChatOpen(chatOpen, chatId)
        updateChatState()
        resetInputState()
        updateChatViewHolder()
        refreshChatLayout()
        updateQueueLayout()
        updateBannerVisibility()
    }

    private fun onConsentAccepted(
        respondedMessage: Message.RespondedMessage?,
        message: String,
        di: DialogInterface,
        which: Int
    ) {
        // Consent is saved before the message goes out. A responded message is sent as an answer
        // to a question, and anything else is sent as a plain message.
        saveGdprConsent()
        if (isValid(respondedMessage)) {
            sendQuestion(message, respondedMessage)
        } else {
            sendMessage(message)
        }
        resetInputState()
    }

    private fun updateBannerVisibility(setBanner: Boolean = false, attenderName: String? = null) {
        // With the banner disabled, only the attender name is updated and nothing is shown.
        if (!isBannerDisabled) {
            if (setBanner) {
                // Shows the "connected to" banner for a few seconds, then hides it again.
                lifecycleScope.launch {
                    val txt = chatViewHolder.connectedToLayout
                    val name = attenderName ?: chat?.attenderName
                    if (name != null) {
                        chatViewHolder.setConnectedToName(name)
                    }
                    setMoreLoading(true)
                    txt.visibility = View.VISIBLE
                    if (fadeInAnimation != null) {
                        txt.startAnimation(fadeInAnimation)
                    }
                    // The banner stays for 4 s. It then has 300 ms to fade out before it is hidden
                    // and loading is reset.
                    delay(4000L)
                    if (fadeOutAnimation != null) {
                        txt.startAnimation(fadeOutAnimation)
                    }
                    delay(300L)
                    txt.visibility = View.GONE
                    setMoreLoading(false)
                }
            } else {
                chatViewHolder.connectedToLayout.visibility = View.GONE
            }
        } else {
            val name = attenderName ?: chat?.attenderName
            if (name != null) {
                chatViewHolder.setConnectedToName(name)
            }
        }
    }

    private fun dismissDialog(di: DialogInterface, which: Int) {
        di.dismiss()
    }

    private fun resetRecordingTimer() {
        lastMessageTime = System.currentTimeMillis()
        elapsedCount = 0
        chatActive = true
        chatViewHolder.recordingTimeText.text = ""
        // Message 0 starts the timer handler. cancelRecordingTimer removes any pending message 0
        // to stop it.
        countdownAdapter?.sendEmptyMessage(0)
    }

    private fun cancelRecordingTimer() {
        lastMessageTime = 0L
        chatActive = false
        countdownAdapter?.removeMessages(0)
    }

    private fun colorDialogButtons(alertDialog: AlertDialog, di: DialogInterface) {
        // -2 and -1 are the negative and positive dialog buttons. Both get the same colour.
        val button: Button = alertDialog.getButton(-2)
        val context = getContext()
        val color = ColorIds.dialogButtonColor
        button.setTextColor(ThemeUtils.getAttrColor(context, color))
        alertDialog.getButton(-1).setTextColor(ThemeUtils.getAttrColor(getContext(), color))
    }

    private fun startVoiceRecording() {
        canVibrate = true
        resetRecordingTimer()
        lastTimestamp = TimeUtil.currentTime()
        // Without an attender, the file is named by the timestamp alone.
        var path = "$lastTimestamp.mp3"
        chat?.let { chat ->
            if (isValid(chat.attenderName)) {
                // The quoted part is a literal, so the name ends in "_<timestamp>.mp3". "hh" is a
                // 12-hour clock and "aaa" adds the AM/PM marker, and Locale.ENGLISH keeps that
                // marker in English on any device.
                val simpleDateFormat = SimpleDateFormat("yyyyMMdd-hh_mm_ssaaa'_" + lastTimestamp + ".mp3'", Locale.ENGLISH)
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = lastTimestamp!!
                path =  "Voice_message-" + simpleDateFormat.format(calendar.time)
            }
        }
        val outputFile = File(AttachmentUtils.fileCache.directory, path)
        // If creating the file fails, the error is only logged and recording still goes ahead.
        if (!outputFile.exists()) {
            try {
                outputFile.createNewFile()
            } catch (e2: IOException) {
                LiveChatUtil.log(e2)
            }
        }
        attachmentUri = Uri.fromFile(outputFile)
        chatHelper = ChatPreferences.create(
            chatViewHolder.audioVisualizerView,
            activity
        )
        chatHelper?.setOutputFile(outputFile.absolutePath)
        // The recorder is prepared before it starts.
        chatHelper?.prepare()
        chatHelper?.setRecording(true)
        chatHelper?.start()
    }

    private fun stopVoiceRecording() {
        cancelRecordingTimer()
        canVibrate = false
        // Releasing and clearing the recorder means the next recording always creates a new one.
        if (isValid(chatHelper)) {
            chatHelper?.stop()
            chatHelper?.release()
            chatHelper = null
        }
    }

    private fun startQueueTimer(time: Long, position: Int) {
        // No countdown starts when the remaining time is zero or negative.
        if (LiveChatUtil.getTimeRemaining(time, position) > 0) {
            if (isValid(cardViewHolder)) {
                cardViewHolder?.cancel()
            }
            // The remaining time is converted to milliseconds, with a tick every second. For
            // example, 30 remaining gives a 30000 ms countdown with 30 ticks. Any earlier
            // countdown is cancelled first, so only one runs.
            cardViewHolder = ChatInputHolder((LiveChatUtil.getTimeRemaining(time, position) * 1000).toLong(), 1000L)
                .apply { setListener(this@ChatFragment) }
            cardViewHolder?.start()
        }
    }

    private fun takePicture() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val intent = Intent("android.media.action.IMAGE_CAPTURE")
                val file: File = AttachmentUtils.getFileFromDisk("photo_" + TimeUtil.currentTime() + ".jpg")
                // Any file with the same name is replaced by a new empty one, so the camera writes
                // into a fresh file.
                if (file.exists()) {
                    file.delete()
                }
                file.createNewFile()
                val uriForFile: Uri?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Only the last of these two assignments takes effect, so the intent ends up
                    // with flags 1.
                    intent.flags = 2
                    intent.flags = 1
                    val context: Context? = context
                    uriForFile = context?.let {
                        FileProvider.getUriForFile(
                            it,
                            getContext()?.packageName + ".siqfileprovider",
                            file
                        )
                    }
                } else {
                    uriForFile = Uri.fromFile(file)
                }
                // Kept here because the camera's result carries no image URI when an output
                // location is given.
                ChatPrefs.cameraImageUri = uriForFile
                intent.putExtra("output", uriForFile)
                activity?.startActivityForResult(intent, 1)
            } catch (e2: ActivityNotFoundException) {
                Toast.makeText(
                    activity,
                    StringIds.noCameraApp,
                    Toast.LENGTH_SHORT
                ).show()
            } catch (e22: SecurityException) {
                // A SecurityException is taken to mean the camera permission is not granted. A
                // check result other than 0 means not granted, and runtime permissions apply only
                // above API 22.
                if (isValid(activity) &&
                    Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                    && ContextCompat.checkSelfPermission(
                        requireActivity(),
                        "android.permission.CAMERA"
                    ) != 0
                ) {
                    requestCameraPermission()
                }
            } catch (e: Exception) {
                LiveChatUtil.log(e)
            }
        }
    }

    private fun onDialogDismissed(di: DialogInterface) {
        // A dismissal is reported as a cancelled result, so the usual result handling covers it.
        onActivityResult(305, Activity.RESULT_CANCELED, null)
    }

    private fun addReopenQuestion(question: String): Long {
        val reopenMessageTime = TimeUtil.currentTime()
        val message = createMessage(
            chat, question, reopenMessageTime, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName(), null,
            Message.Type.ReopenQuestion, Message.Status.Sending
        )
        // The timestamp is returned even when no message was created.
        if (message != null) {
            getChatViewModel().addMessage(message)
        }
        return reopenMessageTime
    }

    private inner class RefreshHandler : Handler(Looper.getMainLooper()){
        override fun handleMessage(msg: android.os.Message) {
            // Every message, whatever its code, ends up in onWaitTimeout on the main thread.
            when(msg.what){
                else -> {
                    onWaitTimeout()
                }
            }
        }

    }
}
