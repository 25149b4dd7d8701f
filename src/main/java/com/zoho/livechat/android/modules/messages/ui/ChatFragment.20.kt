package com.zoho.livechat.android.modules.messages.ui

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View

import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import base.BaseFragment
import camera.CapturedImageHolder
import com.zoho.livechat.android.ViewIds
import com.zoho.livechat.android.StringIds
import com.zoho.livechat.android.ColorIds
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.ThemeUtils
import com.zoho.livechat.android.utils.ChatPreferences
import com.zoho.livechat.android.utils.AttachmentUtils
import com.zoho.livechat.android.utils.MediaFileUtils
import com.zoho.livechat.android.utils.PermissionUtil
import common.TimeUtil
import common.UiUtils
import connection.ConnectionManager
import extensions.DarkModeChecker
import holders.ChatFooterHolder
import holders.ChatInputHolder
import holders.ChatViewHolder
import holders.InputViewHolder
import listeners.CardClickListener
import listeners.ChatStatusListener
import listeners.ChatTimerListener
import listeners.ConversationListener
import listeners.MessageListener
import listeners.QueueListener
import requests.VisitorRequest
import state.ChatStateNotifier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.io.File
import java.util.Timer
import java.util.TimerTask

import kotlin.math.abs

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, CardClickListener,
    ChatTimerListener, View.OnTouchListener, QueueListener, MessageListener, ConversationListener, ChatStatusListener {


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                if (DarkModeChecker.isNotNull(activity)) activity?.onBackPressed()
            }

            ViewIds.salesiq_menu_upload -> {
            }

            2 -> {
                // The chat is resolved lazily from the fragment arguments the first time the
                // end-chat item is chosen.
                if (chat == null) {
                    var convID: String? = null
                    val chid: String?
                    if (DarkModeChecker.isNotNull(arguments)) {
                        chid = arguments?.getString("chid", null)
                        convID = arguments?.getString("convID", null)
                    } else {
                        chid = null
                    }
                    // convID takes priority over chid when both arguments are present.
                    chat = if (DarkModeChecker.isNotNull(convID)) LiveChatUtil.getChatFromConvID(convID) else LiveChatUtil.getChat(chid)
                }
                if (DarkModeChecker.isNotNull(chat)) showEndChatConfirmation()
            }

            1 -> showInputDialog()

            else -> return false
        }
        return true
    }


    private var canVibrate: Boolean = false
    private var pendingCount: Int = 0
    private var pendingCount2: Int = 0
    private var elapsedCount: Int = 0
    private var attachmentUri: Uri? = null

    companion object {
        /**
         * 2000 ms.
         */
        private const val DELAY_IN_MILLI_SEC = 2 * 1000L
        private const val REFRESH_MSG_WHAT = 0
    }

    override fun onPause() {
        super.onPause()
        // Pausing hides the keyboard, cancels the three timers, saves the draft and releases
        // media. The saved "temp_chid" flag is set to false.
        LiveChatUtil.hideKeyboard(chatViewHolder.getMessageEditText())
        UiUtils.savePreference(false, "temp_chid")
        leftTimer?.cancel()
        rightTimer?.cancel()
        bottomTimer?.cancel()
        saveDraft()
        MediaFileUtils.release()
    }

    override fun onResume() {
        super.onResume()
        launchResumeCoroutine()
    }

    override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
        updateSendButton(false)
        // Typing while not connected triggers a reconnect instead of the refresh.
        if (ConnectionManager.getConnectionState() != ConnectionManager.State.CONNECTED) TimeUtil.reconnect() else if (DarkModeChecker.isNotNull(chat)) {
            // removeMessages before sendEmptyMessage keeps at most one pending refresh. The
            // refresh only happens for status-2 chats while draftText is empty.
            if (chat?.getStatus() == 2 && draftText.isEmpty() && DarkModeChecker.isNotNull(mainHandler)) {
                mainHandler?.removeMessages(REFRESH_MSG_WHAT)
                mainHandler?.sendEmptyMessage(REFRESH_MSG_WHAT)
            }
        }
    }

    override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}

    override fun afterTextChanged(etInput2: Editable) {}

    override fun onClick(v: View) {
    }

    override fun onTick(i: Int) {
            if (DarkModeChecker.isNotNull(chat) && chat?.getTimerEndTime() != 0L) {
                chatViewHolder.getEndChatTimerLayout().visibility = View.VISIBLE
                val currentval = resources.getString(StringIds.end_chat_timer)
                // The span covers the inserted number. For example, with "Ends in %1$s s" and i =
                // 45, the span runs from index 8 to 10 and covers "45". This holds only because
                // the text before the placeholder is unchanged by format.
                val startIntex = currentval.indexOf("%1\$s")
                val endIndex = startIntex + i.toString().length
                val time = String.format(currentval, i.toString())
                val text = SpannableString(time)
                val color = Color.parseColor("#D6473F")
                text.setSpan(
                    ForegroundColorSpan(color),
                    startIntex,
                    endIndex,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                chatViewHolder.getEndChatTimerTextView().text = text

        }
    }


    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val isBlank = isInputBlank()
        // A non-blank input is not handled here; the touch is left unconsumed.
        if (!isBlank) return false
        val rawX = event.rawX.toInt()
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // On API 23 and above, RECORD_AUDIO must be granted (checkSelfPermission returns 0
                // when granted) before recording. Otherwise the touch is consumed after asking,
                // either through the rationale dialog or the launcher, and nothing is recorded.
                if (DarkModeChecker.isNotNull(activity) && Build.VERSION.SDK_INT > 22
                    && ContextCompat.checkSelfPermission(requireActivity(), "android.permission.RECORD_AUDIO") != 0
                ) {
                    if (PermissionUtil.shouldShowPermissionDialog("android.permission.RECORD_AUDIO")) {
                        PermissionUtil.showPermissionDialog(activity, 305, resources.getString(StringIds.record_audio_permission))
                            .setOnDismissListener { onDialogDismissed(it) }
                    } else {
                        permissionLauncher2.launch("android.permission.RECORD_AUDIO")
                    }
                    return true
                }
                chatViewHolder.getRecordingLayout().visibility = View.VISIBLE
                chatViewHolder.getRecordImageView().setColorFilter(
                    ThemeUtils.getThemeColor(chatViewHolder.getRecordImageView().context, ColorIds.record_icon_tint),
                    PorterDuff.Mode.SRC_ATOP
                )
                chatViewHolder.getMessageInputLayout().visibility = View.INVISIBLE
                // Stores the starting X position and a cancel threshold of a quarter of the screen
                // width, which ACTION_MOVE uses to measure the slide.
                pendingCount = event.rawX.toInt()
                elapsedCount = UiUtils.getScreenWidth() / 4
                startVoiceRecording()
                return true
            }

            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                // Read before stopVoiceRecording() so the decision below uses the value from
                // before the recording was stopped.
                val canVibrateNow = canVibrate
                stopVoiceRecording()
                // The recording is uploaded only when canVibrateNow is true and getPageCount() is
                // at least 1. In every other case the UI is just reset below.
                if (canVibrateNow && getPageCount() >= 1) {
                    // Chats with status 4 discard the recording and send nothing.
                    if (DarkModeChecker.isNotNull(chat) && chat?.getStatus() == 4) {
                        resetChatViewAnimation()
                        resetQueueState()
                        return true
                    }
                    val pathSegment = attachmentUri?.path
                    val recordingFile =
                        if (DarkModeChecker.isNotNull(pathSegment)) attachmentUri?.path?.let { File(it) } else null

                    if (DarkModeChecker.isNotNull(pathSegment))
                        MediaScannerConnection.scanFile(
                            activity,
                            arrayOf(recordingFile?.absolutePath),
                            null
                        ) { path, uri -> onScanCompleted(path, uri) }

                    val mime = MobilistenUtil.Files.getMimeType(attachmentUri)
                    var fname = AttachmentUtils.getFileNameFromUri(attachmentUri)
                    // Keeps the name up to its last underscore and appends ".mp3", so
                    // "rec_123.aac" becomes "rec.mp3". A name without an underscore is kept whole,
                    // so "rec.aac" becomes "rec.aac.mp3".
                    val ext = fname.lastIndexOf("_").let { if (it < 0) fname.length else it }
                    fname = fname.substring(0, ext) + ".mp3"

                    try {
                        val t = TimeUtil.getServerTime()
                        val newRecordFile =
                            recordingFile?.let {
                                // The target file sits in the same directory and is named with the
                                // stem up to its last underscore, then "_", the server time and
                                // ".mp3". For example, "voice_17.aac" with t = 500 becomes
                                // "voice_500.mp3".
                                val end = it.nameWithoutExtension.lastIndexOf("_").let { index -> if (index < 0) it.nameWithoutExtension.length else index }
                                File(it.parentFile?.absolutePath.toString() + "/" + it.nameWithoutExtension.substring(0, end) + "_" + t + ".mp3")
                            }
                        newRecordFile?.createNewFile()
                        if (DarkModeChecker.isNotNull(newRecordFile) && recordingFile != null && recordingFile.exists())
                            recordingFile.renameTo(newRecordFile)
                        // The size falls back to 0 when no recording file could be derived from
                        // attachmentUri.
                        uploadFile(null, newRecordFile, mime, newRecordFile?.length() ?: 0L, fname, t, true)
                    } catch (e:Exception) {
                        LiveChatUtil.log(e)
                    }

                }
                resetQueueState()
                resetChatViewAnimation()
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                if (DarkModeChecker.isNotNull(chatHelper)) {
                    val dx = event.rawX - rawX
                    if (dx > 0.5) chatHelper?.setSlidingLeft(false) else chatHelper?.setSlidingLeft(true)
                }
                val moveX = (pendingCount - event.rawX).toInt()
                val isRTL = MobilistenUtil.isRtl()
                if ((isRTL && moveX < 0 || !isRTL) && moveX > 0) {
                        chatViewHolder.getRecordSlideLayout().x = -moveX.toFloat()
                        // Opacity fades linearly as the finger slides toward the cancel threshold.
                        // With a 1080 px wide screen, elapsedCount is 270, so a 135 px slide gives
                        // alpha (270 - 135) / 270 = 0.5, and 270 px or more gives 0, which
                        // cancels.
                        val alpha = (elapsedCount - abs(moveX)).toFloat() / elapsedCount
                        if (alpha <= 0 || (DarkModeChecker.isNotNull(chat) && chat?.getStatus() == 4)) {
                            // When canVibrate is false, nothing is stopped or reset here; the move
                            // is only consumed.
                            if (!canVibrate) return true
                                try {
                                    if (DarkModeChecker.isNotNull(activity)) {
                                        val v =
                                            activity?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                                        // VibrationEffect is used from API 26 with a 150 ms pulse
                                        // at amplitude 10 on a 1–255 scale. Older versions use the
                                        // long-only vibrate call.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) v.vibrate(
                                            VibrationEffect.createOneShot(
                                                150,
                                                10
                                            )
                                        )
                                        else v.vibrate(150L)
                                    }
                                } catch (e: Exception) {
                                    LiveChatUtil.log(e)
                                }
                                stopVoiceRecording()
                                resetQueueState()
                                // Synthesizes an ACTION_UP and dispatches it to the record button,
                                // so its release handling runs as if the finger had lifted. The
                                // coordinates are not used by that path.
                                val event = MotionEvent.obtain(
                                    SystemClock.uptimeMillis(),
                                    SystemClock.uptimeMillis() + 100,
                                    MotionEvent.ACTION_UP,
                                    0f,
                                    0f,
                                    0
                                )
                                chatViewHolder.getRecordButton().dispatchTouchEvent(event)
                                return true

                        } else {
                            chatViewHolder.getRecordSlideLayout().alpha = alpha
                            return true
                        }
                }else{
                    // Any other slide snaps the slide layout back to its start and makes it fully
                    // opaque.
                    chatViewHolder.getRecordSlideLayout().x = 0f
                    chatViewHolder.getRecordSlideLayout().alpha = 1f
                    return true
                }
            }

            else -> return true
        }
    }

    lateinit var chatViewModel: ChatViewModel
    /* ----------------------- UI ----------------------- */
    private lateinit var chatViewHolder: ChatViewHolder
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var adapter: MessageAdapter
    private var chat: SalesIQChat? = null
    private var isRecordingAllowed: Boolean = false
    private var actionBar: androidx.appcompat.app.a_2? = null
    private lateinit var toolbar: Toolbar
    private var mainHandler: Handler? = null
    private var rightTimer: ChatInputHolder? = null
    private var bottomTimer: InputViewHolder? = null
    private var leftTimer: ChatFooterHolder? = null

    private var isChatStarted: Boolean = false
    /** Launches runtime permission requests. */
    private lateinit var permissionLauncher2: ActivityResultLauncher<String>
    private var chatHelper: ChatPreferences? = null

    /* --------------------- Other state --------------------- */
    private var chatActive: Boolean = false
    private lateinit var dialogAdapter: TimerHandler
    private var dialog: androidx.appcompat.app.c_2? = null
    private var chatId: String? = null
    private var convId: String? = null
    private var draftText: String = ""
    private val requestCode: Int = 0
    /* --------------------- Helpers --------------------- */
    private inner class RefreshHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            onWaitTimeout()
        }
    }



    private fun onScanCompleted(path: String?, uri: Uri?) {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Leave the chat screen if the views cannot be set up
        if (runCatching { initViews() }.exceptionOrNull() != null) {
            onBackPressed()
        }
    }

    fun uploadPendingImage() {
        try {
            if (CapturedImageHolder.hasPendingImage && DarkModeChecker.isNotNull(CapturedImageHolder.pendingImage)) {
                // The flag is cleared before uploading, so if the upload throws, the same image is
                // not retried even though pendingImage stays set.
                CapturedImageHolder.hasPendingImage = false
                CapturedImageHolder.pendingImage.also {
                    val fileName = it?.name
                    val file:File = AttachmentUtils.putImageInSdcard(it, fileName)
                    uploadFile(null, file, "image/jpg", file.length(), fileName)
                    CapturedImageHolder.pendingImage = null
                }
            }
        }catch (e:Exception) {
            LiveChatUtil.log(e)
        }
    }

    override fun onBackPressed(): Boolean {
        try {
            LiveChatUtil.removeCurrentChatPKID()
            LiveChatUtil.triggerChatListener("CHATVIEW_CLOSE", chat)
            // The unread count is reset on the IO dispatcher only for chats that are not status 4,
            // and only when GDPR chat consent is not required.
            if (DarkModeChecker.isNotNull(chat) && chat?.getStatus() != 4) {
                if (!LiveChatUtil.requireChatGDPRConsent()) {
                    lifecycleScope.launch(Dispatchers.IO) {
                        chatViewModel.updateUnreadCount(chat!!.getChid(), 0)
                    }
                }
                lifecycleScope.launch {
                    clearConvId()
                }
            }
            try {
                LiveChatUtil.hideKeyboard(view)
            }catch (e:Exception){
                LiveChatUtil.log(e)
            }
        }catch (e :Exception){
            LiveChatUtil.log(e)
        }
        // Runs outside the try block, so the change is always notified even if the steps above
        // throw.
        ChatStateNotifier.notifyChange()
        return false
    }

    fun clearConvId() {
        convId = null
    }

    fun reloadChatConsent() {
        chat = LiveChatUtil.getChat(chatId)
        showConsentForChat(chat, LiveChatUtil.getChatConsentConfig())
    }

    override fun sendVisitorRequest() {
        VisitorRequest(chat?.getVisitorid(),true).send()
    }

    override fun hideEndChatTimer() {
        chatViewHolder.getEndChatTimerLayout().visibility = View.GONE
    }

    override fun onQueueStarted() {
        chatViewHolder.getQueueTextView().text = resources.getString(StringIds.queue_waiting)
        chat?.apply {
            setQueueStartTime(TimeUtil.getServerTime().toLong())
        }
        ChatProvider.syncConversation(chat)
        // This is a one-shot Timer that fires after DELAY_IN_MILLI_SEC on its own thread, so the
        // UI update is posted through runOnUiThread. The second argument is the queue position
        // multiplied by getQueueEndTime().
        Timer().schedule(
            object : TimerTask() {
                override fun run() {
                    if (DarkModeChecker.isNotNull(activity) && DarkModeChecker.isNotNull(chat)) {
                        activity?.runOnUiThread {
                            updateChatTimer(
                                chat!!.getQueueStartTime(),
                                LiveChatUtil.getInteger(chat!!.getQueuePosition() * chat!!.getQueueEndTime())
                            )
                        }
                    }
                }
            },
            DELAY_IN_MILLI_SEC
        )

    }

    override fun onQueueUpdate(queuePosition: Long) {
    }


}
