package com.zoho.livechat.android.modules.messages.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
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
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.MimeTypeMap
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
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.imageviewer.ImageViewerFragment
import attachment.AttachmentKind
import base.BaseFragment
import checks.DarkModeChecker
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.zoho.livechat.android.ChatDrawables
import com.zoho.livechat.android.ColorIds
import com.zoho.livechat.android.LayoutIds
import com.zoho.livechat.android.R
import com.zoho.livechat.android.StringIds
import com.zoho.livechat.android.ViewBotCardImageActivity
import com.zoho.livechat.android.ViewIds
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.AttachmentUtils
import com.zoho.livechat.android.utils.ChatPreferences
import com.zoho.livechat.android.utils.ChatPrefs
import com.zoho.livechat.android.utils.ChatSession
import com.zoho.livechat.android.utils.DepartmentUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MediaFileUtils
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.PermissionUtil
import com.zoho.livechat.android.utils.ThemeUtils
import com.zoho.salesiqembed.ZohoSalesIQ
import com.zoho.salesiqembed.android.tracking.UTSUtil
import common.TimeUtil
import common.UiUtils
import concurrency.CoroutineProvider
import connection.ConnectionManager
import debug.DebugEvent
import dialogs.ThemeUtil
import errors.ErrorCode
import extensions.fromJsonOrNull
import extensions.isNotNull
import extensions.isNotNullOrEmpty
import extensions.isNull
import extensions.isValid
import formatting.MessageFormatter
import forms.VisitorInfo
import holders.ChatFooterHolder
import holders.ChatInputHolder
import holders.ChatViewHolder
import html.HtmlEscaper
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listeners.CardClickListener
import listeners.ChatActionListener
import listeners.ChatInputListener
import listeners.ChatTimerListener
import listeners.MessageSendListener
import listeners.QueueListener
import messaging.MessageFactory
import requests.BotHandOffRequest
import settings.ChatSettings
import sf.ConversationStatusTask
import sf.DraftSender
import state.ChatStateHolder
import state.ChatStateNotifier
import tasks.SendMessageThread
import theme.DeviceThemeUtils
import timer.TimerUtils

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, View.OnTouchListener,
    CardClickListener, ChatActionListener, MessageSendListener, ChatInputListener,
    ChatTimerListener, QueueListener {

    lateinit var chatViewModel: ChatViewModel
    private var handOffVisible = false
    private var emailQuestionVisible = false
    private var phoneQuestionVisible = false
    private var emailId: String? = null
    private var phoneNumber: String? = null
    private var pollJob: Job? = null
    private val gson: Gson by lazy { Gson() }
    internal var layoutManager: LinearLayoutManager? = null
    private var draftText: String = ""
    internal var adapter: MessageAdapter? = null
    internal var chat: SalesIQChat? = null
    internal var actionBar: ActionBar? = null
    internal var toolbar: Toolbar? = null
    private var mainHandler: Handler? = null
    private var handler: Handler? = null
    internal var cardViewHolder: ChatInputHolder? = null
    private var bottomViewHolder: ChatInputHolder? = null
    internal var attachmentViewHolder: ChatFooterHolder? = null
    private var chatHelper: ChatPreferences? = null
    private var attachmentUri: Uri? = null
    private var canVibrate: Boolean = false
    private var pendingCount: Int = 0
    private val requestCode = 0
    private var lastMessageTime: Long = 0
    private var elapsedCount: Int = 0
    private var chatActive: Boolean = false
    private var uiHandler: RefreshHandler? = null
    private var dialog: AlertDialog? = null
    private var isChatStarted: Boolean = false
    private var chatId: String? = null
    internal var convId: String? = null
    private var scrollListener = ScrollListener()
    private var lastTimestamp: Long? = null
    private var canLoadMore = false
    /**
     * Evaluates to 3600.
     */
    private val pickerRequestCode = 60 * 60
    /**
     * Lazy so that requireContext() runs on first use, after attach; reading this before the
     * fragment is attached throws.
     */
    private val fadeInAnimation: Animation by lazy {
        AnimationUtils.loadAnimation(requireContext(), android.R.anim.fade_in)
    }
    private val fadeOutAnimation: Animation by lazy {
        AnimationUtils.loadAnimation(requireContext(), android.R.anim.fade_out)
    }
    /**
     * Loading is lazy, so requireContext runs only on first use, once the fragment is attached.
     */
    private val fadeAnimation: Lazy<Animation> = lazy { AnimationUtils.loadAnimation(requireContext(), android.R.anim.fade_in) }
    private val permissionLauncher2: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted == false) {
            // A false result here after a denial means the system will no longer show the prompt,
            // so only the settings dialog is offered; true means a plain toast is enough and the
            // user can be asked again.
            if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                MobilistenUtil.showToast(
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
    private val chatReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            lifecycleScope.launch {
            }
        }
    }
    internal lateinit var chatViewHolder: ChatViewHolder
    internal var job: Job? = null
    private var isRecordingAllowed: Boolean = false
    private var isBannerDisabled: Boolean = false
    private var handOffAcknowledgement: String? = null
    private var handOffText: String? = null
    private var dialogAdapter: TimerHandler? = null
    private var lastInputText: String = ""
    internal var timer: ChatFooterHolder? = null
    // check if input is sendable
    private val isSendable: Boolean
        get() {
            if (!ChatPrefs.isChatAvailable()) {
                return false
            }
            if (isNotNull(salesIQChat)) {
                var canSend = if (!LiveChatUtil.isFormContextStarted() && salesIQChat?.status != 6) {
                    chatViewHolder.getMessageEditText().text.toString().trim().isNotEmpty()
                } else {
                    chatViewHolder.getMessageEditText().text.toString().trim().isNotEmpty()
                }
                if (canSend) {
                    canSend = !shouldDisableInput()
                }
                if (canSend) {
                    // With no messages loaded, only the text and input checks decide.
                    val message = getChatViewModel().messages.value?.lastOrNull() ?: return canSend
                    val annonID = LiveChatUtil.getAnnonID()
                    // a visitor reply during a form skips the typing check
                    val isVisitorFormReply = LiveChatUtil.isFormContextStarted() && salesIQChat?.status != 2 &&
                            isNotNull(annonID) && annonID.equals(message.sender, ignoreCase = true)
                    // Only a typing entry or a visitor form reply as the last message gets past
                    // here; any other last message allows sending.
                    if (!isVisitorFormReply && message.isTyping != true) {
                        return canSend
                    }
                    // Such a last message blocks sending unless this visitor sent it and a form
                    // context exists.
                    if (!isNotNull(annonID) || !annonID.equals(message.sender, ignoreCase = true) || !isNotNull(ChatSession.getFormContext())) {
                        return false
                    }
                    // Sending stays blocked until 30 seconds after the last message's client time;
                    // with clientTime 1,000,000 it is blocked while server time is at most
                    // 1,030,000.
                    if (message.clientTime + 30000 >= TimeUtil.getServerTime()) {
                        return false
                    }
                } else {
                    // For status 1 this falls through to true when an anonymous ID exists and the
                    // text is not blank; other statuses return canSend.
                    if (salesIQChat?.status != 1) {
                        return canSend
                    }
                    if (!isNotNull(LiveChatUtil.getAnnonID())) {
                        return false
                    }
                    if (chatViewHolder.getMessageEditText().text.toString().trim().isEmpty()) {
                        return false
                    }
                }
            } else {
                // With no chat yet, sending needs an anonymous ID and non-blank text; status
                // checks do not apply.
                if (!isNotNull(LiveChatUtil.getAnnonID())) {
                    return false
                }
                if (chatViewHolder.getMessageEditText().text.toString().trim().isEmpty()) {
                    return false
                }
            }
            return true
        }
    private var isViewRestored: Boolean = false
    private var chid: String? = null
    private lateinit var pollHandler: ScrollListener
    private var isPauseCalled = false
    private val REQUEST_CODE: Int = 0
    /**
     * Bound to the main looper, so onWaitTimeout always runs on the main thread whichever thread
     * posts to this handler.
     */
    private var mHandler: Handler = RefreshHandler()
    private var secondaryPendingCount = 0
    private var lastVisiblePosition = 0
    private var chatInputHolder: ChatInputHolder? = null
    private lateinit var chatFooterHolder: ChatFooterHolder
    private lateinit var chatPreferences: ChatPreferences
    private var pendingCount2: Int = 0
    private var rightTimer: ChatInputHolder? = null
    private var bottomTimer: ChatInputHolder? = null
    private var leftTimer: ChatFooterHolder? = null
    private var isInitialized = false


    internal var salesIQChat: SalesIQChat?
        get() = chat
        set(value) { chat = value }

    internal val chatTitle: String?
        get() = chatId

    internal fun getChatViewModel(): ChatViewModel = chatViewModel


    internal inner class ScrollListener : RecyclerView.OnScrollListener() {
        private var visibleItemCount = 0
        private var firstVisiblePosition = 0
        private var itemCount = 0
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            var itemCount: Int? = 0
            layoutManager?.let { i1 ->
                itemCount = itemCount?.plus(i1.itemCount)
            }
            this.itemCount = itemCount ?: 0
            var visibleItemCount: Int? = 0
            layoutManager?.let { vic ->
                visibleItemCount = visibleItemCount?.plus(vic.childCount)
            }

            this.visibleItemCount = visibleItemCount ?: 0

            var firstVisiblePosition: Int? = 0
            layoutManager?.let { fvp ->
                firstVisiblePosition = firstVisiblePosition?.plus(fvp.findFirstVisibleItemPosition())
            }

            this.firstVisiblePosition = firstVisiblePosition ?: 0

            // After sorting newest first, the last message supplies serverTime, the anchor time for
            // fetching older messages.
            val allMsg = chatViewModel.messages.value?.let{it.sortedWith(MessageTimeComparator())}

            val minMessage = allMsg?.let {
                it.lastOrNull()
            }


            // Fetch older messages once the list has been scrolled to its last item
            var loadMore = false
            if (((chatViewModel.getMessageSyncData().value as MessageSyncData).moreDataAvailable)) {
                if (((DarkModeChecker.isNotNull(chat?.visitorid) || chat?.status == 7))) {
                    // Only the last index counts as the end of the list. With no layout manager
                    // both counts stay 0, and 0 == -1 never loads.
                    if (this.firstVisiblePosition == this.itemCount - 1) {
                        // A sequenceId of -1 (absent) or above 1 means the first sorted message
                        // may not be the start of the conversation.
                        loadMore =
                            (((chatViewModel.syncedMessageData.value as ChatViewModel.SyncedMessageData).isTopSyncCompleted == false) && (DarkModeChecker.isNotNull(
                                minMessage?.serverTime
                            ) && (minMessage?.sequenceId
                                ?: -1L).let { it == -1L || it > 1L }))
                        // This is also true whenever isScrollPending() is false, even if the sync
                        // checks above failed.
                        loadMore = loadMore || !isInitialized}}
            }
            if (loadMore) {
                chatViewModel.syncMessages(
                    chat?.convID,
                    chat?.visitorid,
                    chat!!.chid,
                    chat?.rchatid,
                    time = minMessage?.serverTime,
                    isTrigger = chat?.status == 7,
                    isFirst = !isInitialized
                )
                isInitialized = true
            }
        }
    }

    /**
     * Runs on the main looper, so updateChatState runs on the UI thread whichever thread posts;
     * every message triggers a refresh regardless of its content.
     */
    private inner class RefreshHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            updateChatState()
        }
    }

    // Updates the recording timer every 100 ms and releases the record button once the limit is reached
    @SuppressLint("SimpleDateFormat")
    private inner class TimerHandler : Handler(Looper.getMainLooper()) {
        @SuppressLint("ClickableViewAccessibility")
        override fun handleMessage(msg: android.os.Message) {
            if (elapsedCount <= pickerRequestCode && chatActive) {
                // UTC keeps the elapsed millis free of the local offset. Pattern "m" wraps after
                // 59 minutes, and 75 300 ms shows as "1:15.300".
                val tz = TimeZone.getTimeZone("UTC")
                val df = SimpleDateFormat("m:ss.SS", Locale.getDefault())
                df.timeZone = tz
                val time = df.format(Date(System.currentTimeMillis() - lastMessageTime))
                chatViewHolder.getTimerView().text = time
                setMessageCount(this@ChatFragment, elapsedCount + 1)
                // The next tick is queued only while under the limit and active, so breaking
                // either condition ends the loop.
                dialogAdapter?.sendEmptyMessageDelayed(0, 100)
            }
            // Both conditions hold when the count equals the limit, so that tick reschedules and
            // also releases.
            if (elapsedCount >= pickerRequestCode) {
                try {
                    val downTime = SystemClock.uptimeMillis()
                    val eventTime = SystemClock.uptimeMillis() + 100
                    // A synthetic ACTION_UP makes the record button run its normal release path to
                    // stop recording.
                    val motionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, 0.0f, 0.0f, 0)
                    chatViewHolder.getRecordButton().dispatchTouchEvent(motionEvent)
                } catch (e: Exception) {
                    LiveChatUtil.log(e)
                }
            }
        }
    }

    // Every 3 seconds, sends the typed text when it differs from the last one sent
    private inner class ReminderHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            // Polling continues at the same 3 s interval until a chat exists.
            if (chat == null) {
                sendEmptyMessageDelayed(0, 3000)
                return
            }

            val key = chatViewHolder.getMessageEditText().text.toString().trim { it <= ' ' }
            // The comparison ignores case, so changing only letter case does not resend.
            if(!draftText.equals(key, true)) {
                DraftSender(chat?.visitorid, key, LiveChatUtil.getSID(), chat?.chid).send()
                setCurrentChatId(this@ChatFragment, key)
            }
            sendEmptyMessageDelayed(0, 3000)
        }
    }

    private fun loadChat(): SalesIQChat? {
        return LiveChatUtil.getChat(chatTitle)
    }

    internal fun syncConversation() {
        ChatProvider.syncConversation(chat)
    }

    private fun shareConfirmationImage(it: InputStream, fileName:String, tempID: Long):Pair<File?,Drawable?> {
        val file = AttachmentUtils.writeImageToFile(it, AttachmentUtils.getFileName(fileName, tempID))
        val drawable = if(file != null && file.absolutePath != null) Drawable.createFromPath(file.absolutePath) else null
        return Pair(file,drawable)
    }

    private suspend fun shareFile(
        file: File?,
        messageTime: Long?,
        inputStream: InputStream?,
        fileName: String,
        fileSize: Long,
        extension: String?,
        isVoiceNote: Boolean
    ) {
        var currentFile = file
        // The same value names the written file and becomes the message's sent time, so both stay
        // tied to one message.
        val tempID =  messageTime ?: TimeUtil.getCurrentTime()
        // A stream is written to disk only when no file was passed; with neither, nothing is sent.
        if (currentFile == null && inputStream.isNotNull()) {
            currentFile = AttachmentUtils.writeImageToFile(inputStream, AttachmentUtils.getFileName(fileName, tempID))
        }

        if(currentFile.isNotNull()) {
            var dimension: Message.Attachment.Dimension? = null

            // Dimensions are read only up to 50,000,000 bytes. Exactly 50,000,000 still gets
            // dimensions but is also sent on demand below.
            if(fileSize <= 50 * 1000 * 1000) {
                if(extension?.contains("image") == true) {
                    // Only the bounds are decoded to read the image dimensions
                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    options.inInputShareable = false
                    options.inPurgeable = true
                    options.inPreferredConfig = Bitmap.Config.ALPHA_8
                    options.inDither = true

                    BitmapFactory.decodeFile(currentFile.absolutePath, options)
                    // With inJustDecodeBounds, decodeFile returns no bitmap and only fills
                    // outWidth/outHeight, which stay -1 if the file cannot be decoded.
                    dimension = AttachmentUtils.getDimensions(options.outWidth, options.outHeight)
                }
            }

            // -1 marks an unknown duration and is kept when there is no context or the metadata is
            // missing or not a number.
            var duration: Long = -1
            var durationString: String? = null
            if (extension?.contains("video") == true || extension?.contains("audio") == true) {
                if (context.isNotNull()) {
                    val retriever = MediaMetadataRetriever()
                    retriever.setDataSource(context, Uri.fromFile(currentFile))
                    val time: String? = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    duration = time?.toLongOrNull() ?: -1
                    if (duration != (-1).toLong()) {
                        // Example: 125,500 ms gives 125 s and "02:05". Minutes are not split into
                        // hours, so 3,725,000 ms gives "62:05".
                        val seconds = duration / 1000
                        val minutes = (seconds / 60)
                        val secs = (seconds % 60)
                        var mins = ""
                        var scs = ""
                        if (minutes < 10) mins = "0"
                        if (secs < 10) scs = "0"
                        durationString = "$mins$minutes:$scs$secs"
                    }
                }
            }
            // Without a chid, visitor id and rchatid the file is not sent at all. This check is
            // what lets the !! calls below hold.
            if ((chat?.getChid()).isNotNull() && (chat?.getVisitorid()).isNotNull() && (chat?.getRchatid()).isNotNull()) {
                // Files of 50 MB or more are sent on demand
                val isOnDemand = fileSize >= 50*1000*1000
                if (isOnDemand) {
                    // The large-file callback runs on the main thread and before the message is
                    // sent.
                    withContext(Dispatchers.Main) {
                        showSizeLimitDialog()
                    }
                }
                this@ChatFragment.chatViewModel.sendMessage(
                    this@ChatFragment.chat?.getConvID(),
                    this@ChatFragment.chat?.getChid()!!,
                    this@ChatFragment.chat?.getVisitorid()!!,
                    null,
                    type = when {
                        // The first matching kind wins, so image is checked before video and
                        // audio.
                        extension?.contains("image") == true -> Message.MessageType.Image
                        extension?.contains("video") == true -> Message.MessageType.Video
                        extension?.contains("audio") == true -> Message.MessageType.Audio
                        else -> Message.MessageType.File
                    },
                    sentTime = tempID.toString(),
                    attachment = Message.Attachment(
                        size = fileSize,
                        fileName = fileName,
                        path = currentFile.absolutePath,
                        type = extension,
                        dimension = dimension,
                        mimetype = extension
                    ),
                    extras = Message.Extras(
                        localFilePath = currentFile.absolutePath,
                        fileName = currentFile.name,
                        localFileSize = fileSize,
                        mediaDuration = duration,
                        mediaDurationText = durationString,
                        chatType = if (isVoiceNote) AttachmentKind.VoiceNote else AttachmentKind.Attachment
                    ),
                    file = currentFile,
                    isOnDemand = isOnDemand
                )
            }
        }
    }

    private fun showChatTransferToast(errorCode: Int) {
        // Unknown error codes fall back to the generic transfer-failed text.
        val code = when (errorCode) {
            ErrorCode.NO_ONLINE_USER_IN_DEPARTMENT.code -> {
                getString(StringIds.noOnlineUserInDepartment)
            }
            ErrorCode.CHAT_TRANSFER_ALREADY_IN_PROGRESS.code -> {
                getString(StringIds.chatTransferAlreadyInProgress)
            }
            else -> {
                getString(StringIds.chatTransferFailed)
            }
        }
        Toast.makeText(context, code, Toast.LENGTH_SHORT).show()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Scoped to the activity, so the same instance is shared with other fragments of that
        // activity and outlives this fragment's view.
        chatViewModel = ViewModelProvider(requireActivity()).get(ChatViewModel::class.java)
        if (activity != null) {
            // Registered per view and unregistered in onDestroyView, so each view creation adds
            // exactly one registration.
            LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
                chatReceiver, IntentFilter(
                    "receivelivechat"
                )
            )
        }

        val view = inflater.inflate(LayoutIds.w, container, false)
        chatViewHolder = ChatViewHolder(view)
        arguments?.apply {
            chatId = getString("chid", null)
            convId = getString("convID", null)
            // The companion field is shared by every ChatFragment instance, so the last fragment
            // created sets it. A missing argument stores 0.
            defaultQueuePosition =  getInt("unreadCount", 0)
            // Steps run in order: conversation, then messages, then the loaded callback. This only
            // happens when arguments are present.
            lifecycleScope.launch {
                waitForTriggerIfNeeded()
                initializeRecyclerView(convId, chatId)
                collectDataFromViewModel()
            }
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)
        applyLanguageLocale()

        activity?.let {
            actionBar = (it as? AppCompatActivity)?.supportActionBar
        }

        toolbar = (activity as? ChatActivity)?.getToolbar()

        actionBar?.apply {
            if(DarkModeChecker.isNotNull(context)) {
                setBackgroundDrawable(ColorDrawable(ThemeUtils.resolveColor(context, ColorIds.B2)))
            }
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setDisplayShowTitleEnabled(true)
            setSubtitle(null)
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        ChatStateHolder.setState(null)
        // The job is tied to the view and is cancelled with it.
        job?.cancel()
        if (activity != null) {
            LocalBroadcastManager.getInstance(requireActivity())
                .unregisterReceiver(chatReceiver)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        UiUtils.setChatOpen(false, "temp_chid")
        // Uses an app-wide scope so the cleanup still runs after this fragment's lifecycleScope is
        // cancelled.
        CoroutineProvider.scope().launch {
            if (!LiveChatUtil.isConversationEnabled()) {
                LiveChatUtil.getChat(chatId).let { chat ->
                    if (chat?.status == 4 || chat?.status == 3) {
                        ChatProvider.deleteConversation(MobilistenInitProvider.application()?.contentResolver, chat.visitorid, chat.chid, true, false)
                    }
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyLanguageLocale()
        // Rebinds every row so visible text picks up the re-applied locale.
        adapter?.notifyDataSetChanged()
    }

    override fun openAttachment(imageView: ImageView, message: Message) {
        try {
            LiveChatUtil.hideKeyboard(chatViewHolder.getMessageEditText())
            val fragment = ImageViewerFragment()
            val bundle = Bundle()
            bundle.putString("chat_id", chat?.chid)
            bundle.putString("message_id", message.id)
            bundle.putLong("time", message.serverTime)
            // Senders whose id starts with "$" get the fixed string resource as their name.
            // Without a context, the formatted display name is used instead.
            if(message.sender?.startsWith("$") == true && DarkModeChecker.isNotNull(context)){
                context?.resources?.getString(StringIds.w1)?.let {
                    bundle.putString("display_name", it)
                }
            }else{
                bundle.putString("display_name", MessageFormatter.getInstance().format(LiveChatUtil.unescapeHtml(message.displayName)).toString())
            }
            message.attachment?.fileName?.let {
                bundle.putString("file_name", it)
            }
            fragment.arguments = bundle
            // The viewer is added only while an activity is attached.
            if(DarkModeChecker.isNotNull(activity)) {
                activity?.supportFragmentManager?.beginTransaction()?.setReorderingAllowed(true)
                    ?.add(ViewIds.W, fragment, ImageViewerFragment::class.java.name)
                    ?.addToBackStack(ImageViewerFragment::class.java.name)?.commit()
            }

        } catch (e: Exception) {
            // Failures are logged and swallowed, so a failed open leaves the chat screen
            // unchanged.
            LiveChatUtil.log(e)
        }
    }

    override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
        updateSendButton(false)
        // Typing while not connected triggers a reconnect instead of the refresh.
        if (ConnectionManager.getConnectionState() != ConnectionManager.ConnectionState.CONNECTED) TimeUtil.reconnect() else if (DarkModeChecker.isNotNull(chat)) {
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

    override fun onPause() {
        super.onPause()
        // Pausing hides the keyboard, cancels the three timers, saves the draft and releases
        // media. The saved "temp_chid" flag is set to false.
        LiveChatUtil.hideKeyboard(chatViewHolder.getMessageEditText())
        UiUtils.setChatOpen(false, "temp_chid")
        attachmentViewHolder?.cancel()
        cardViewHolder?.cancel()
        bottomViewHolder?.cancel()
        saveDraft()
        MediaFileUtils.release()
    }

    override fun onResume() {
        super.onResume()
        launchResumeCoroutine()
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
                    if (PermissionUtil.shouldShowRationale("android.permission.RECORD_AUDIO")) {
                        PermissionUtil.showPermissionDialog(activity, 305, resources.getString(StringIds.record_audio_permission))
                            .setOnDismissListener { onDialogDismissed(it) }
                    } else {
                        permissionLauncher2.launch("android.permission.RECORD_AUDIO")
                    }
                    return true
                }
                chatViewHolder.getRecordingLayout().visibility = View.VISIBLE
                chatViewHolder.getRecordImageView().setColorFilter(
                    ThemeUtils.resolveColor(chatViewHolder.getRecordImageView().context, ColorIds.record_icon_tint),
                    PorterDuff.Mode.SRC_ATOP
                )
                chatViewHolder.getMessageInputLayout().visibility = View.INVISIBLE
                // Stores the starting X position and a cancel threshold of a quarter of the screen
                // width, which ACTION_MOVE uses to measure the slide.
                pendingCount = event.rawX.toInt()
                pendingCount2 = UiUtils.getScreenWidth() / 4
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
                    val dx = event.rawX - pendingCount
                    if (dx > 0.5) chatHelper?.setSlidingLeft(false) else chatHelper?.setSlidingLeft(true)
                }
                val moveX = (pendingCount - event.rawX).toInt()
                val isRTL = MobilistenUtil.isRtl()
                if ((isRTL && moveX < 0) || (!isRTL && moveX > 0)) {
                        chatViewHolder.getRecordSlideLayout().x = -moveX.toFloat()
                        // Opacity fades linearly as the finger slides toward the cancel threshold.
                        // With a 1080 px wide screen, pendingCount2 is 270, so a 135 px slide gives
                        // alpha (270 - 135) / 270 = 0.5, and 270 px or more gives 0, which
                        // cancels.
                        val alpha = (pendingCount2 - abs(moveX)).toFloat() / pendingCount2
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

    private fun onScanCompleted(path: String?, uri: Uri?) {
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
                            startQueueTimer(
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

    private suspend fun initializeRecyclerView(convId: String?, chatId: String?) {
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
        chatViewHolder.recyclerView.addOnScrollListener(scrollListener)

        // The chat lookups run on IO; a non-null conversation id takes precedence over the chat
        // id.
        withContext(Dispatchers.IO) {
            salesIQChat = if (DarkModeChecker.isNotNull(convId)) LiveChatUtil.getChatFromConvID(convId) else LiveChatUtil.getChat(chatId)

            // Status 7 chats are loaded even without a visitor id
            if (DarkModeChecker.isNotNull(salesIQChat?.visitorid) || salesIQChat?.status == 7) {
                // isPastChat is true only for status 7 chats, which reach here even without
                // a visitor id.
                chatViewModel.loadMessages(
                    salesIQChat?.convID,
                    salesIQChat?.visitorid,
                    salesIQChat!!.chid,
                    salesIQChat?.rchatid,
                    isPastChat = salesIQChat?.status == 7,
                    isInitialLoad = true,
                    scrollPosition = ChatViewModel.ScrollPosition.Bottom,
                )
                isInitialized = true
            }
        }

        // Runs back on the calling context once the IO block returns, and syncs whenever a chat
        // was found, even if loadMessages was skipped.
        salesIQChat?.let { chatViewModel.syncMessages(it.convID, chatId = it.chid) }
    }

    private fun collectDataFromViewModel() {
        lifecycleScope.launch {
            // collectLatest cancels handling of an older list update as soon as a newer one
            // arrives.
            chatViewModel.getMessageListUpdates().collectLatest { messageListUpdateCoroutine(it, this@ChatFragment) }
        }

        lifecycleScope.launch {
            chatViewModel.syncedMessageData.collectLatest { syncedMessagesCoroutine(it, this@ChatFragment) }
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
        return chatViewHolder.messageEditText.text.toString().trim { it <= ' ' }.isEmpty()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun updateMessages(latestMessages: List<Message>, shouldClear: Boolean = true) {
        adapter?.let { adapter ->
            if (adapter.chat == null || chat?.chid != adapter.chat?.chid) {
                if (chat.isValid()) {
                    adapter.setChat(chat)
                }
            }
            var isRecyclerAtTop = false
            if (layoutManager.isValid()) {
                layoutManager?.let {
                    isRecyclerAtTop = it.findFirstVisibleItemPosition() == 0
                }
            }
            val messages = latestMessages.toMutableList<Message?>()
            // Statuses 1, 5 and 6 never get sync placeholders; every other valid status may get a
            // null entry at either end of the list.
            if (chat?.status.isValid() && chat?.status != 1 && chat?.status != 6 && chat?.status != 5) {
                val isTopSyncComplete = getChatViewModel().syncedMessageData.value.isTopSyncCompleted
                // A top placeholder is needed only while the top sync is unfinished and the lowest
                // sequenceId is not 1. For example, if the lowest loaded id is 40, older messages
                // are still missing; if it is 1, nothing precedes it.
                val requiresTopSync =
                    isTopSyncComplete == false &&
                        latestMessages.sortedBy { it.sequenceId }.firstOrNull()?.sequenceId != 1L
                if (requiresTopSync) {
                    // Null marks the top end and is appended last; the bottom-sync null goes in at
                    // index 0, so the two placeholders never share a position.
                    messages.add(null)
                }
                if (getChatViewModel().syncedMessageData.value.isBottomSyncCompleted.not()) {
                    messages.add(0, null)
                }
            } else if (ChatStateHolder.getWaitingChatDetails()?.botId.isValid() || ChatStateHolder.getPendingWaitingChatDetails()?.botId.isValid()) {
                val timeStamp = TimeUtil.getCurrentTime()
                val botName = ChatStateHolder.getWaitingChatDetails()?.botName
                messages.add(
                    0,
                    Message(
                        null,
                        null,
                        "temp_chid",
                        Message.MessageType.Text,
                        Message.MessageStatus.Sending,
                        timeStamp.toString(),
                        timeStamp.toString(),
                        null,
                        null,
                        null,
                        timeStamp,
                        timeStamp,
                        ChatStateHolder.getWaitingChatDetails()?.botId ?: "bot",
                        botName,
                        botName
                    ).copy(sender = "bot", isBot = true, isSkeleton = true)
                )
            }

            // The scroll state is captured before the adapter content changes, because replacing
            // the messages can move the list.
            val recyclerViewLayoutState = chatViewHolder.recyclerView.layoutManager?.onSaveInstanceState()
            if (shouldClear) adapter.replaceMessages(messages) else {
                adapter.setMessages(messages)
                this.adapter?.notifyDataSetChanged()
            }
            // The saved state is restored only when findFirstVisibleItemPosition() reported 0 before the update; otherwise
            // the list keeps wherever the update left it.
            if (isRecyclerAtTop) {
                chatViewHolder.recyclerView.layoutManager?.onRestoreInstanceState(recyclerViewLayoutState)
            }

            // The "temp_chid" chat or any adapter item shows the conversation. An empty list shows
            // the waiting view and returns early, but it still runs the same two updates that run
            // when the adapter is null.
            if (("temp_chid" == chatId) || ((adapter.itemCount) != 0)) {
                chatViewHolder.waitingView.visibility = View.GONE
                chatViewHolder.bottomContainer.visibility = View.VISIBLE
            } else {
                chatViewHolder.waitingView.visibility = View.VISIBLE
                chatViewHolder.bottomContainer.visibility = View.GONE
                updateChatState()
                updateHandOffVisibility(latestMessages)
                return
            }
        }
        updateChatState()
        updateHandOffVisibility(latestMessages)
    }

    internal suspend fun loadTriggeredChat() {
        // Only the lookup runs on the IO dispatcher; the adapter and view-model calls after it run
        // back on the caller's context.
        withContext(Dispatchers.IO) {
            chat = LiveChatUtil.getChat("trigger_temp_chid")
        }
        if (chat.isValid()) {
            adapter?.setChat(chat)
            convId = chat?.convID
            chatId = chat?.chid
            // Messages are loaded by the "trigger_temp_chid" key, not by the chid read from the
            // chat.
            getChatViewModel().loadMessages(null, chatId = "trigger_temp_chid")
            launchResumeCoroutine()
        }
    }

    private fun launchResumeCoroutine() {
        lifecycleScope.launch {
            resetInputState()
            updateChatState()
            UiUtils.setChatForeground(true)
            UiUtils.setNotificationsPaused(false)
            UiUtils.getHelper()?.setUnreadVisible(true)
            // Only a status 4 chat leaves the notification state untouched. Otherwise the channel
            // falls back to "temp_chid".
            if (!(chat != null && chat?.status == 4)) {
                val channel =
                    if (DarkModeChecker.isNotNull(chat)) chat?.chid else "temp_chid"
                UiUtils.setChatOpen(true, channel)
            }

            // Everything after this reads chat fields.
            if (chat == null) {
                return@launch
            }

            readMessageInServerIfPossible()

            if (chat?.status != 4) {
                // The provider write runs on the IO dispatcher, off the main thread.
                withContext(Dispatchers.IO) {
                    ChatProvider.markRead(
                        chat
                    )
                }
            }

            if (chat?.status == 2) {
                startCountdown2(
                    chat!!.timerStartTime,
                    LiveChatUtil.getInteger(chat!!.timerEndTime)
                )
            }

            if (chat?.status == 1 || chat?.status == 5 || chat?.status == 2) {
                if (chat!!.canShowQueue()) {
                    // The delay is position times queueEndTime. For example, position 3 with
                    // queueEndTime 20 gives 60.
                    refreshAt(
                        this@ChatFragment,
                        chat!!.queueStartTime,
                        LiveChatUtil.getInteger(
                            chat!!.queuePosition * chat!!.queueEndTime
                        )
                    )
                } else if (chat?.status != 2) {
                    if (chat!!.waitingTimerStartTime > 0 && LiveChatUtil.getEmbedWaitingTime() > 0) {
                        startCountdownFor(
                            this@ChatFragment,
                            chat!!.waitingTimerStartTime,
                            LiveChatUtil.getEmbedWaitingTime()
                        )
                    }
                }
            }

            // A draft is restored only when it is non-empty.
            if (DarkModeChecker.isNotNull(chat?.draft) && chat!!.draft.isNotEmpty()) {
                prefillInputText(
                    chatViewHolder.messageEditText,
                    chat?.draft
                )
            }
            setupViews()
        }
    }

    internal fun updateChatState() {
        // Statuses 4 and 3 share this branch: input is hidden only once the chat has started, and
        // reopening is offered only when it is enabled and the multiple-chat restriction is not
        // hit.
        if (chat?.getStatus() in listOf(4, 3)) {
            if (isChatStarted) {
                chatViewHolder.bottomLayout.visibility = View.GONE
                chatViewHolder.alternateBottomLayout.visibility = View.GONE
                // The watcher is removed so text changes stop reaching this fragment while input
                // is hidden; the reopen action adds it back.
                chatViewHolder.messageEditText.removeTextChangedListener(this)
                LiveChatUtil.hideKeyboard(chatViewHolder.bottomLayout)
            }
            if (LiveChatUtil.isReopenEnabled() && !LiveChatUtil.checkMultipleChatRestriction() && isChatStarted) {
                chatViewHolder.reopenLayout.setVisibility(View.VISIBLE)
                chatViewHolder.reopenButton.setOnClickListener {
                    isRecordingAllowed = true

                    // Cleared first, so a later call in status 4 or 3 neither hides the restored
                    // input again nor shows the reopen option.
                    isChatStarted = false
                    val isConnected = ConnectionManager.getConnectionState() == ConnectionManager.ConnectionState.CONNECTED
                    // A reconnect is requested only when the connection is not already up.
                    if (!isConnected) {
                        TimeUtil.reconnect()
                    }
                    chatViewHolder.reopenLayout.setVisibility(View.GONE)
                    updateTitle()
                    chatViewHolder.bottomLayout.visibility = View.VISIBLE

                    chatViewHolder.messageInputLayout.setVisibility(View.VISIBLE);
                    chatViewHolder.messageInputLayout.setAlpha(1F)
                    chatViewHolder.messageEditText.setEnabled(true)
                    chatViewHolder.messageEditText.addTextChangedListener(this);
                    chatViewHolder.messageEditText.setHint(StringIds.messageInputHint)
                    updateSendButton(true)
                    updateChatViewHolder()
                    chatViewHolder.messageEditText.requestFocus()
                    LiveChatUtil.showKeyboard(chatViewHolder.messageEditText)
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
                chatViewHolder.messageInputLayout.setVisibility(View.VISIBLE);
            }
            if (shouldDisableInput()) {
                LiveChatUtil.hideKeyboard(chatViewHolder.bottomLayout)
                // Input stays visible but is dimmed to 38% opacity and disabled, with its watcher
                // removed.
                chatViewHolder.messageInputLayout.setAlpha(0.38F)
                chatViewHolder.messageEditText.removeTextChangedListener(this)
                chatViewHolder.messageEditText.setEnabled(false)
                updateSendButton(true)
                // A last message whose action is "pending" (any case) gets the pending-action
                // hint. Otherwise one that carries an input card type gets the input-card hint.
                // Messages reload even when there is no last message.
                getChatViewModel().getLastMessage {
                    it?.let { message ->
                        if (message.meta?.action.equals("pending", true)
                        ) {
                            refreshChat(this)
                            chatViewHolder.messageEditText.setText("")
                            chatViewHolder.messageEditText.setHint(StringIds.pendingActionHint)
                        } else if(message.meta?.inputCard?.type != null){
                            refreshChat(this)
                            chatViewHolder.messageEditText.setText("")
                            chatViewHolder.messageEditText.setHint(StringIds.inputCardHint)
                        }
                    }
                    reloadMessages(this)
                }
            } else {
                // While the waiting chat has a bot id, the field stays disabled and dimmed, though
                // its watcher is still attached.
                if (ChatStateHolder.getWaitingChatDetails()?.botId == null) {
                    chatViewHolder.messageInputLayout.setAlpha(1F)
                    chatViewHolder.messageEditText.setEnabled(true)
                } else {
                    chatViewHolder.messageEditText?.setEnabled(false)
                    chatViewHolder.messageInputLayout?.setAlpha(0.38F)
                }
                chatViewHolder.messageEditText.addTextChangedListener(this);
                // A saved draft is restored only for an existing chat whose status is not 4 and
                // whose draft is not empty.
                if (chat != null && chat?.getStatus() != 4 && !chat?.getDraft().isNullOrEmpty()) {
                    prefillInputText(chatViewHolder.messageEditText, chat?.getDraft())
                }
                chatViewHolder.messageEditText.setHint(StringIds.messageInputHint)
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
                chatViewHolder.recyclerView.scrollToPosition(0)
            }
        } else if (chat == null && LiveChatUtil.canShowAdvertiseBadge()) {
            chatViewHolder.advertiseBadgeLayout.visibility = View.VISIBLE
            chatViewHolder.advertiseBadgeView.setOnClickListener {
                openVendorSite(it)
            }
            if (chatViewHolder.recyclerView != null) {
                chatViewHolder.recyclerView.scrollToPosition(0)
            }
        } else {
            chatViewHolder.advertiseBadgeLayout.visibility = View.GONE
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

    internal fun setupViews() {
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

    internal fun startQueueTimer(time: Long, position: Int) {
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

    internal fun updateBannerVisibility(setBanner: Boolean = false, attenderName: String? = null) {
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
                    canLoadMore = true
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
                    canLoadMore = false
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

    private fun startNewConversation(chat: SalesIQChat?, selectedMessage: Message?, waitForTrigger: Boolean) {
        lifecycleScope.launch {
            chatViewHolder.messageEditText.setText("")
            if (isValid(chat)) {
                var message = selectedMessage
                // When waiting for a trigger, the selected message is stored before the department
                // checks.
                if (waitForTrigger && message != null) {
                    getChatViewModel().addMessage(message)
                }
                val dept = DepartmentUtil.getDepartment(chat.deptid)
                if (message == null) {
                    message = getChatViewModel().getLatestMessage(chat.chid)
                }
                // When the department is offline and an embed waiting time is set, the question
                // flow is shown and nothing is sent.
                if (isValid(dept) && !dept.isAvailable && LiveChatUtil.getEmbedWaitingTime() > 0L) {
                    LiveChatUtil.setFormContextCompleted()
                    retryJoinChat(chat.chid)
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
                        sendFormMessage("trigger_temp_chid".equals(chat.chid, true))
                        return@launch
                    }
                    if (LiveChatUtil.isFormEnabled()) {
                        LiveChatUtil.syncFormConfiguration {
                            if (isValid(ChatPrefs.getDepartments())) {
                                if (LiveChatUtil.hasOnlySingleDepartment(ChatPrefs.getDepartments())) {
                                    loadChatConversation(chat)
                                } else {
                                    sendFormMessage("trigger_temp_chid".equals(chat.chid, true))
                                }
                            }
                        }
                    }
                    return@launch
                }
                val sentMessage = getChatViewModel().sendPendingMessage(null, chat.chid)
                // A null result still loads the conversation. Only an explicit Failure status
                // stops it.
                if (sentMessage?.status != Message.MessageStatus.Failure) {
                    LiveChatUtil.setFormContextCompleted()
                    loadChatConversation(chat)
                }
            }
        }
    }

    private fun openVendorSite(view: View) {
        LiveChatUtil.openUrl("https://chat-widget.example/")
    }

    private fun onDialogDismissed(di: DialogInterface) {
        // A dismissal is reported as a cancelled result, so the usual result handling covers it.
        onActivityResult(305, Activity.RESULT_CANCELED, null)
    }

    private fun resetRecordingTimer() {
        lastMessageTime = System.currentTimeMillis()
        elapsedCount = 0
        chatActive = true
        chatViewHolder.timerView.text = ""
        // Message 0 starts the timer handler. cancelRecordingTimer removes any pending message 0
        // to stop it.
        dialogAdapter?.sendEmptyMessage(0)
    }

    private fun cancelRecordingTimer() {
        lastMessageTime = 0L
        chatActive = false
        dialogAdapter?.removeMessages(0)
    }

    private fun startVoiceRecording() {
        canVibrate = true
        resetRecordingTimer()
        lastTimestamp = TimeUtil.getCurrentTime()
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

    private fun onHandOffClick(view:View) {
        // When not connected the click does nothing and the prompt stays visible.
        if (ConnectionManager.getConnectionState() == ConnectionManager.ConnectionState.CONNECTED) {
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

    /**
     * Marks the first unread operator message as read on the server while the chat is in progress.
     */
    internal fun readMessageInServerIfPossible() {
        // Runs in the application scope so the read request is not cancelled with the fragment.
        CoroutineProvider.scope().launch {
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
    internal suspend fun waitForTriggerIfNeeded() {
        val activeInjectedRequest = ChatStateHolder.getWaitingChatDetails()
        if ((activeInjectedRequest ?: ChatStateHolder.getPendingWaitingChatDetails()) != null) {
            // Whichever slot is empty is filled from the other, so both the current and the
            // pending trigger details point at the same request while waiting.
            if (ChatStateHolder.getWaitingChatDetails() == null) {
                ChatStateHolder.setWaitingChatDetails(ChatStateHolder.getPendingWaitingChatDetails())
            } else if (ChatStateHolder.getPendingWaitingChatDetails() == null) {
                ChatStateHolder.setPendingWaitingChatDetails(ChatStateHolder.getWaitingChatDetails())
            }
            CoroutineProvider.ActiveJobs.add(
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
                            "bot_id" to ChatStateHolder.getWaitingChatDetails()?.botId,
                            "bot_name" to ChatStateHolder.getWaitingChatDetails()?.botName
                        )
                    )
                )
                // The bot's triggered actions are recorded as Delayed when no trigger arrives in
                // time.
                ChatStateHolder.getWaitingChatDetails()?.botId?.let { botId ->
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
                if (it == null && ChatStateHolder.getWaitingChatDetails()?.botId.isNotNull()) {
                    MobilistenUtil.showToast(R.string.livechat_visitor_fallback_message, Toast.LENGTH_SHORT)
                }
                ChatStateHolder.setWaitingChatDetails(null)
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

    internal fun resetInputState() {
        run {
            if (isNotNull(chat) && chat?.canShowQueue() == true) {
                chatViewHolder.queueLayout.visibility = View.VISIBLE
                val queuePositionText =
                    DecimalFormat("00").format(LiveChatUtil.getLong(chat?.queuePosition))
                chatViewHolder.queuePositionText.text = queuePositionText
                // The countdown starts only when start time, end time and position are all
                // positive. Otherwise the queue layout is hidden as if no queue applied.
                if (chat!!.queueStartTime > 0 && chat!!.queueEndTime > 0 && chat!!.queuePosition > 0) {
                    val queueStart = chat!!.queueStartTime
                    // The countdown length is the position times queueEndTime. For example,
                    // position 3 with queueEndTime 60 gives 180.
                    val queueDuration = chat!!.queuePosition * chat!!.queueEndTime
                    startQueueTimer(
                        queueStart,
                        LiveChatUtil.getInteger(queueDuration))
                } else {
                    chatViewHolder.queueLayout.visibility = View.GONE
                    if (isNotNull(cardViewHolder)) {
                        cardViewHolder?.cancel()
                    }
                }
            } else {
                chatViewHolder.queueLayout.visibility = View.GONE
                if (isNotNull(cardViewHolder)) {
                    cardViewHolder?.cancel()
                }
            }
        }
        // Lets the options menu reflect the updated queue state.
        if (isNotNull(activity)) {
            activity?.invalidateOptionsMenu()
        }
    }

    /**
     * Clears the wait tracking so the next queue countdown starts from zero.
     */
    private fun resetQueueState() {
        lastMessageTime = 0L
        elapsedCount = 0
        chatViewHolder.queueTimeText.text = ""
    }

    private fun showGdprConsentDialog(question: String?, onDialogClickListener: DialogInterface.OnClickListener) {
        var dialogBuilder: AlertDialog.Builder? = null
        activity?.let {
            dialogBuilder = ThemeUtil.createDialogBuilder(it)
        }

        val consentDialogView = activity?.layoutInflater?.inflate(LayoutIds.gdpr_consent_dialog, null)
        dialogBuilder?.setView(consentDialogView)
        dialogBuilder?.setTitle(getString(StringIds.gdpr_consent_title))
        val consentDescriptionTextView = consentDialogView?.findViewById<TextView>(ViewIds.gdpr_consent_text)
        consentDescriptionTextView?.typeface = UiUtils.getRegularTypeface()
        consentDescriptionTextView?.movementMethod = LinkMovementMethod.getInstance()

        val consentDescription = getString(StringIds.livechat_gdpr_chatconsent)
        val clickHereText = getString(StringIds.livechat_gdpr_learnmore)
        val chatPolicy = LiveChatUtil.getChatConsentPolicyUrl()

        // With no policy URL, the description is shown without a link.
        if (TextUtils.isEmpty(chatPolicy)) {
            consentDescriptionTextView?.text = consentDescription
        } else {
            // Both spans start at consentDescription.length + 1, skipping the joining space, and
            // run to the end. For a 5-character description, the link covers index 6 onward.
            val spannableConsentDescription = SpannableString("$consentDescription $clickHereText")
            val clickableLink = DarkLinkSpan(chatPolicy)
            spannableConsentDescription.setSpan(
                clickableLink, (consentDescription).length + 1,
                spannableConsentDescription.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableConsentDescription.setSpan(
                ForegroundColorSpan(ThemeUtils.getAccentColor(activity)), consentDescription.length + 1,
                spannableConsentDescription.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            consentDescriptionTextView?.text = spannableConsentDescription
        }
        // This callback puts the unsent question back into the message field.
        dialogBuilder?.setOnCancelListener {
            val messageEditText: EditText = chatViewHolder.messageEditText
            prefillInputText(messageEditText, question)
        }
        dialogBuilder?.setPositiveButton(StringIds.gdpr_consent_accept, onDialogClickListener)
        // Declining keeps the question in the input and reopens the text section. A form message
        // is sent only when form properties are configured.
        dialogBuilder?.setNegativeButton(StringIds.gdpr_consent_decline) { dialog, _ ->
            val messageEditText: EditText = chatViewHolder.messageEditText
            prefillInputText(messageEditText, question)
            chatViewHolder.setVisibleTextMessageSection(true)
            chatViewHolder.updateAttachmentScrollView(false)
            chatViewHolder.setAddAttachmentButtonColor(isAttachmentOptionVisible())
            dialog.dismiss()
            if (ChatPrefs.getConfig().getFormProperties() != null) {
                sendFormMessage(true)
            }
        }
        val dialog = dialogBuilder?.create()
        // Button colors are applied once the dialog is shown.
        dialog?.setOnShowListener { applyDialogButtonColors(dialog) }
        dialog?.show()
    }

    internal fun startCountdown2(startDate: Long, timeout: Int) {
        // endtime is later scaled by 1000 into milliseconds, e.g. 90 gives 90000 ms, ticking once
        // per second.
        val endtime = LiveChatUtil.getTimeRemaining(startDate, timeout)
        // Any running timer is cancelled first, so only one countdown ever reports to this
        // listener.
        if (isValid(timer)) {
            timer?.cancel()
        }
        if (endtime < 0) {
            hideEndChatTimer()
            return
        }
        var millis = endtime * 1000
        millis = if (millis < 0) Long.MAX_VALUE else millis
        val countDownTimer = ChatFooterHolder(millis, 1000L)
        timer = countDownTimer
        countDownTimer.setListener(this)
        timer?.start()
    }

    private fun saveDraft() {
        // No draft is saved for status 4 or while chat GDPR consent is still required.
        if (isValid(salesIQChat) && salesIQChat?.status != 4 && !LiveChatUtil.requireChatGDPRConsent()) {
            val draft = chatViewHolder.messageEditText.text.toString()
            // A blank or whitespace-only input leaves the previously stored draft untouched.
            if (draft.trim { it <= ' ' }.isNotEmpty()) {
                salesIQChat?.draft = draft
                ChatProvider.syncConversation(salesIQChat)
            }
        }
    }

    private fun resetChatViewAnimation() {
        updateSendButton(false)
        chatViewHolder.chatLayout.x = 0f
        chatViewHolder.chatLayout.alpha = 1f
        chatViewHolder.bannerView.visibility = View.GONE
        chatViewHolder.progressLayout.visibility = View.VISIBLE
        // A zero duration snaps the icon back to full scale with no visible animation.
        chatViewHolder.chatIcon.animate()
            .scaleX(1.0f)
            .setDuration(0)
            .start()
        chatViewHolder.chatIcon.animate()
            .scaleY(1.0f)
            .setDuration(0)
            .start()
    }

    @Suppress("SameParameterValue")
    private fun sendFormMessage(isMasked: Boolean) {
        chatViewHolder.messageEditText.setText("")
        val visitorInfo: VisitorInfo? = ChatPrefs.getVisitorInfo()
        // The +1 keeps this message after anything stamped at the current time, such as the
        // question inserted just before in sendQuestion; the inline form below uses +2, e.g.
        // now=1000 gives 1001 and 1002.
        val time = TimeUtil.getCurrentTime() + 1L
        val meta = visitorInfo?.input?.let { MessageFactory.toMeta(it) }
        val updatedMeta = meta?.copy(hideInput = true)
        val message = Message.create(
            salesIQChat!!.convID,
            salesIQChat?.visitorid,
            salesIQChat!!.chid,
            Message.MessageType.Text,
            Message.MessageStatus.Sent,
            time,
            time.toString(),
            visitorInfo?.text,
            time,
            time,
            null,
            null,
            updatedMeta,
            visitorInfo?.extras
        )
        // With visitor info the form reply comes from it; otherwise it comes from the chat
        // settings and an inline form message is appended.
        if (isValid(visitorInfo)) {
            var attenderName: String? = null
            var attenderid: String? = null
            var isBot = false
            // The chat's attender identity is taken only for a masked send on a valid chat.
            if (isMasked && isValid(salesIQChat)) {
                attenderName = salesIQChat?.attenderName
                isBot = salesIQChat!!.isBotAttender
                attenderid = salesIQChat?.attenderid
            }
            // Fallbacks: the chat attender is used if set, then the visitor info name, then the
            // default attender string, so attenderName is never left blank.
            if (attenderid == null || attenderid.trim { it <= ' ' }.isEmpty()) {
                attenderid = "form_sender"
            }
            if (attenderName == null || attenderName.trim { it <= ' ' }.isEmpty()) {
                attenderName = visitorInfo!!.name
            }
            if (attenderName == null || attenderName.trim { it <= ' ' }.isEmpty()) {
                attenderName = getString(StringIds.defaultAttenderName)
            }
            // The form context is marked started for every chat status except 7.
            if (salesIQChat?.status != 7) {
                LiveChatUtil.setFormContextStarted()
            }
            val updatedMessage = message.copy(
                attenderid = attenderid,
                attenderName = attenderName,
                isBotAttender = isBot
            )
            // An input with a type is added as built; an input with only a label is re-stamped as
            // a Text message whose sid and id are the time string. With neither, nothing is added,
            // but onChatChanged still runs.
            if (isValid(visitorInfo!!.input) && isValid(visitorInfo.input!!.type)) {
                chatViewModel.addMessage(updatedMessage)
            } else if (isValid(visitorInfo.input) && isValid(visitorInfo.input!!.label)) {
                val updatedMessage2 = updatedMessage.copy(
                    messageType = Message.MessageType.Text,
                    sid = time.toString(),
                    id = time.toString(),
                    time = time,
                    lastModified = time,
                    meta = updatedMeta
                )
                chatViewModel.addMessage(updatedMessage2)
            }
            chatViewModel.onChatChanged()
        } else {
            LiveChatUtil.setFormContextStarted()
            val salesIQForm: forms.ChatSettings? = ChatPrefs.getChatSettings()
            var attenderName: String? = null
            var attenderid: String? = null
            var isBot = false
            if (isMasked && isValid(salesIQChat)) {
                attenderName = salesIQChat?.attenderName
                isBot = salesIQChat!!.isBotAttender
                attenderid = salesIQChat?.attenderid
            }
            if (attenderid == null || attenderid.trim { it <= ' ' }.isEmpty()) {
                attenderid = "form_sender"
            }
            if ((attenderName == null || attenderName.trim { it <= ' ' }.isEmpty()) && isValid(salesIQForm)) {
                attenderName = salesIQForm!!.name
            }
            if (attenderName == null || attenderName.trim { it <= ' ' }.isEmpty()) {
                attenderName = getString(StringIds.defaultAttenderName)
            }
            val gson = gson
            val hideInputJson = JsonObject()
            hideInputJson.addProperty("hide_input", true)
            val meta1 = fromJsonOrNull(gson, hideInputJson, Message.Meta::class.java)
            // A blank or missing form title falls back to the default title string
            val ddm: Int? = if (isValid(salesIQForm) && isValid(salesIQForm!!.title)) {
                if (salesIQForm.title.trim().isEmpty()) {
                    StringIds.defaultFormTitle
                } else {
                    null
                }
            } else {
                StringIds.defaultFormTitle
            }
            // ddm is the string resource used for the title and is also stored as inlineFormId; it
            // is null when the form's own title is shown.
            val mTitle = ddm?.let { getString(it) } ?: salesIQForm?.title
            val ddmM = message.copy(
                status = Message.MessageStatus.Sent,
                inlineFormId = ddm,
                inlineFormTitle = mTitle,
                attenderid = attenderid,
                attenderName = attenderName,
                isBotAttender = isBot
            )
            val list: MutableList<Message> = ArrayList()
            list.add(ddmM)
            // The inline form sits one tick after the text message, so it is listed after it and
            // gets a distinct sid.
            val formTime = time + 1L
            val idx2 = formTime.toString()
            val inlineFormMessageId = StringIds.inlineFormMessage
            val idx2N = ddmM.copy(
                messageType = Message.MessageType.InlineForm,
                sid = idx2,
                inlineFormId = inlineFormMessageId,
                inlineFormTitle = getString(inlineFormMessageId),
                time = formTime,
                lastModified = formTime,
                meta = meta1,
                serverTime = formTime
            )
            list.add(idx2N)
            chatViewModel.addMessages(list, 3L)
        }
    }

    private fun applyDialogButtonColors(dialog: AlertDialog) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            .setTextColor(ThemeUtils.resolveColor(context, ColorIds.dialogButtonColor))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextColor(ThemeUtils.resolveColor(context, ColorIds.dialogButtonColor))
    }

    private fun canShowAttachmentOptions(): Boolean {
        if (!ChatPrefs.isChatAvailable()) {
            return false
        }
        // Without an active form context, a null chat or status 7, 6, 3 or 4 hides the options; an
        // active form context skips these checks.
        var canShow = if (!ChatSession.isFormContextActive()) {
            isNotNull(salesIQChat) && salesIQChat?.status != 7 && salesIQChat?.status != 6 && salesIQChat?.status != 3 && salesIQChat?.status != 4
        } else {
            true
        }
        if (canShow) {
            canShow = !shouldDisableInput()
        }
        if (canShow) {
            // A visitor id plus a started form context hides the options; otherwise they are
            // hidden only for the "temp_chid" chat id, matched case-insensitively.
            if (!isNotNullOrEmpty(salesIQChat?.visitorid) || !LiveChatUtil.isFormContextStarted()) {
                if (isNotNull(salesIQChat) && "temp_chid".equals(salesIQChat?.chid, ignoreCase = true)) {
                    canShow = false
                }
            } else {
                canShow = false
            }
            if (isNotNull(salesIQChat)) {
                // A typing entry as the last message hides the options whatever was decided above.
                val lastMessage = getChatViewModel().messages.value?.lastOrNull()
                if (lastMessage != null && lastMessage.isTyping == true) {
                    return false
                }
            }
        }
        return canShow
    }

    private fun isAttachmentOptionVisible(): Boolean {
        return canShowAttachmentOptions()
    }

    private fun isFileSharingEnabled(): Boolean {
        return LiveChatUtil.isFileSharingEnabled()
    }

    private fun sendMessageToViewModel(chat: SalesIQChat?, message: Message) {
        // Skips unless both chat id and visitor id are non-null, so the non-null assertions below
        // cannot throw.
        this.takeIf { isNotNull(chat?.chid) && isNotNull(chat?.visitorid) }?.let {
            val model = getChatViewModel()
            val currentChat = chat!!
            model.sendMessage(
                currentChat.convID,
                currentChat.chid,
                currentChat.visitorid!!,
                message.message,
                message.messageType,
                message.id,
                message.attachment,
                message.extras,
                message.respondedMessage
            )
        }
    }

    private fun updateChatViewHolder() {
        if (isFileSharingEnabled()) {
            // Setting the width to 0 dp hides the button while leaving its visibility flag
            // untouched. 50 dp restores it.
            chatViewHolder.attachButton.layoutParams.width = UiUtils.dpToPx(50f)
            val enabled: Boolean = isAttachmentOptionVisible()
            if (enabled) {
                chatViewHolder.attachButton.setOnClickListener(this)
                LiveChatUtil.applySelectableItemBackground(chatViewHolder.attachButton)
                chatViewHolder.actionIcon.alpha = 1.0f
            } else {
                chatViewHolder.attachButton.setOnClickListener(null)
                chatViewHolder.attachButton.isClickable = false
                chatViewHolder.attachButton.setBackgroundResource(0)
                // A disabled button keeps its space but drops its click handler and ripple, and
                // its icon is dimmed to 38% alpha.
                chatViewHolder.actionIcon.alpha = 0.38f
            }
            // The icon is tinted for the enabled or disabled state only in dark mode.
            if (DeviceThemeUtils.isDarkMode(context)) {
                chatViewHolder.actionIcon.drawable.setColorFilter(
                    ThemeUtils.resolveColor(
                        context,
                        if (enabled) R.attr.chat_action_icon_enabled_color else R.attr.chat_action_icon_disabled_color
                    ), PorterDuff.Mode.SRC_ATOP
                )
            }
        } else {
            chatViewHolder.attachButton.layoutParams.width = UiUtils.dpToPx(0f)
            chatViewHolder.attachButton.setOnClickListener(null)
            chatViewHolder.attachButton.isClickable = false
            chatViewHolder.attachButton.setBackgroundResource(0)
        }
    }

    private fun updateTitle() {
        var title = ZohoSalesIQ.Chat.getTitle()
        // A null or empty title falls back to the default chat title resource.
        if(title.isNullOrEmpty())
            actionBar?.setTitle(R.string.livechat_chat_title)
        else
            actionBar?.setTitle(ZohoSalesIQ.Chat.getTitle())
    }

    private fun canSendVoiceMessage(): Boolean {
        return isFileSharingEnabled() && canShowAttachmentOptions() && LiveChatUtil.isVoiceMessageEnabled()
    }

    private fun saveGdprConsent() {
        val shPref = UiUtils.getPreferences()
        val editor = shPref?.edit()
        editor?.putBoolean("chat_gdpr_consent", true)
        editor?.apply()
        chat?.let { ChatProvider.syncConversation(it) }
    }

    internal fun updateSendButton(isEmojiKeyboard: Boolean) {
        val showTyping = isSendable
        val enableInput = !shouldDisableInput()
        val isVoiceMessageEligibleForChat = canSendVoiceMessage()

        if (isVoiceMessageEligibleForChat) {
            chatViewHolder.sendImageView.setImageResource(ChatDrawables.ic_voice_message)
            if (DarkModeChecker.isNotNull(getContext())) {
                chatViewHolder.sendImageView.drawable.setColorFilter(
                    ThemeUtils.resolveColor(
                        context,
                        if (enableInput) ColorIds.voice_icon_enabled else ColorIds.voice_icon_disabled
                    ), PorterDuff.Mode.SRC_ATOP
                )
            }
        } else if (DarkModeChecker.isNotNull(getContext())) {
            chatViewHolder.sendImageView.setImageDrawable(
                LiveChatUtil.changeDrawableColor(
                    getContext(),
                    ChatDrawables.ic_send,
                    ThemeUtils.resolveColor(context, ColorIds.send_icon)
                )
            )
        }

        // The send button is active when voice is eligible and input is enabled, or when typing is
        // shown. Neither case applies while the emoji keyboard is open.
        if ((isVoiceMessageEligibleForChat && (enableInput && !isEmojiKeyboard)) || (showTyping && !isEmojiKeyboard)) {
            chatViewHolder.sendButton.setOnClickListener(this)
            chatViewHolder.sendButton.setOnTouchListener(this)
            LiveChatUtil.applySelectableItemBackground(chatViewHolder.sendButton)
            chatViewHolder.sendImageView.setAlpha( 1.0f)
        } else {
            chatViewHolder.sendButton.setOnClickListener(null)
            chatViewHolder.sendButton.setOnTouchListener(null)
            // Resource 0 removes the selectable background applied in the active case.
            chatViewHolder.sendButton.setBackgroundResource(0)
            // A dimmed icon marks the button as inactive. The active state uses full alpha.
            chatViewHolder.sendImageView.setAlpha(0.52f)
        }
    }

    private fun prefillInputText(editView: EditText, text: String?) {
        editView.setText(text)
        // This puts the cursor after the prefilled text.
        editView.setSelection(editView.length())
        // The send button state is recomputed for the new text, assuming the emoji keyboard is not
        // shown.
        updateSendButton(false)
    }

    internal fun uploadFile(
        stream: InputStream? = null,
        file: File? = null,
        messageType: String?,
        fileSize: Long,
        fileName: String?,
        messageTime: Long? = null,
        isLargeFile: Boolean = false
    ) {
        // The upload runs on the same context used to load the preview. It is tied to the
        // fragment's lifecycleScope.
        lifecycleScope.launch(Dispatchers.IO) {
            shareFile(
                file,
                messageTime,
                stream,
                fileName.orEmpty(),
                fileSize,
                messageType,
                isLargeFile
            )
        }
    }

    private fun startCountdown(startTime: Long, endTime: Long) {
        val end = LiveChatUtil.getInteger(endTime)
        val seconds = LiveChatUtil.getTimeRemaining(startTime, end.toInt())
        // The previous holder is cancelled before the field is reassigned below. After
        // reassignment it can no longer be reached to cancel it.
        if (DarkModeChecker.isNotNull(attachmentViewHolder)) {
            attachmentViewHolder?.cancel()
        }
        // Only a positive remainder starts a timer. Zero or a negative value falls through to the
        // status check.
        if (seconds > 0) {
            // The timer gets seconds * 1000 ms with 1000 ms ticks. For example, 30 seconds
            // remaining gives a 30000 ms timer that ticks once per second.
            attachmentViewHolder =
                ChatFooterHolder(chat?.chid, (seconds * 1000).toLong(), 1000.toLong())
            attachmentViewHolder?.setListener(this)
            attachmentViewHolder?.start()
            return
        }
        // When no time remains, a status task starts unless the chat's status is 2. Nothing runs
        // when chat is null.
        if (DarkModeChecker.isNotNull(chat) && chat?.status != 2) {
            ConversationStatusTask(chat?.visitorid, true).execute()
        }
    }

    /**
     * Decides from the last message. Returns false when there is no chat, no layout
     * manager or no messages.
     */
    private fun shouldDisableInput(): Boolean {
        var disable = false
        if (DarkModeChecker.isNotNull(salesIQChat) && DarkModeChecker.isNotNull(layoutManager)) {
            val msgs = chatViewModel.messages.value
            if (msgs != null) {
                val message = msgs.lastOrNull()
                if (message != null) {
                    val isBotAttendingChat = salesIQChat?.isBotAttender == true

                    // For a bot attender, an input card or a department form always disables
                    // input. So does "wait_for_user_input" behaviour with allowTyping false, even
                    // if the meta checks above enabled it.
                    if (isBotAttendingChat) {
                        if (!message.isInputCard) {
                            disable = if (DarkModeChecker.isNotNull(message.meta)) {
                                if (message.meta?.action != null && message.meta?.action.equals(
                                        "pending",
                                        ignoreCase = true
                                    )
                                ) {
                                    // A bot message whose meta action is "pending" keeps input
                                    // disabled for 180000 ms (3 minutes) after its server time.
                                    // For example, a message 60000 ms old disables input now and
                                    // schedules a re-check 120000 ms later.
                                    val queueMilliSeconds = 180000
                                    val timeDifference = TimeUtil.getServerTime() - message.serverTime
                                    if (timeDifference < queueMilliSeconds) {
                                        // Re-check the input state once the pending wait has passed
                                        handler?.removeMessages(0)
                                        handler?.sendEmptyMessageDelayed(
                                            0,
                                            (queueMilliSeconds - timeDifference).toLong()
                                        )
                                        true
                                    } else {
                                        false
                                    }
                                } else {
                                    message.meta?.hideInput == true
                                }
                            } else {
                                false
                            }
                        } else {
                            disable = true
                        }
                        if (!message.isDepartmentForm) {
                            if (DarkModeChecker.isNotNull(message.meta?.behaviour)) {
                                if (message.meta != null && message.meta?.behaviour != null && message.meta?.behaviour.equals(
                                        "wait_for_user_input",
                                        ignoreCase = true
                                    ) && message.meta?.allowTyping == false
                                ) {
                                    disable = true
                                }
                            }
                        } else {
                            disable = true
                        }
                    } else {
                        // Without a bot, there is no pending timer. Input is disabled by
                        // hideInput, a department form, or "wait_for_user_input" with allowTyping
                        // false.
                        if (!message.isDepartmentForm) {
                            disable = if (!DarkModeChecker.isNotNull(message.meta) || message.meta?.hideInput != true) {
                                if (!DarkModeChecker.isNotNull(message.meta?.behaviour)) {
                                    false
                                } else {
                                    message.meta != null && message.meta?.behaviour != null && message.meta?.behaviour.equals(
                                        "wait_for_user_input",
                                        ignoreCase = true
                                    ) && message.meta?.allowTyping == false
                                }
                            } else {
                                true
                            }
                        } else {
                            disable = true
                        }
                    }
                }
            }
        }
        // Statuses 4 and 3 always re-enable input, whatever the last message asked for.
        if (disable && DarkModeChecker.isNotNull(salesIQChat) && salesIQChat?.status == 4) {
            disable = false
        }
        if (disable && DarkModeChecker.isNotNull(salesIQChat) && salesIQChat?.status == 3) {
            disable = false
        }
        return disable
    }

    /**
     * With GDPR consent required, the conversation starts only from the dialog's click listener,
     * after consent is saved.
     */
    private fun openChatWithMessage(chat: SalesIQChat?, message: Message?, isOnlyQues: Boolean) {
        if (LiveChatUtil.requireChatGDPRConsent()) {
            showGdprConsentDialog(message?.message, DialogInterface.OnClickListener { _, _ ->
                saveGdprConsent()
                startNewConversation(chat, message, isOnlyQues)
            })
        } else {
            startNewConversation(chat, message, isOnlyQues)
        }
    }

    override fun openBotCardImage(message: Message) {
        try {
            LiveChatUtil.hideKeyboard(chatViewHolder.messageEditText)
            val intent = Intent(context, ViewBotCardImageActivity::class.java)
            // The name is unescaped and then escaped again, so the viewer receives one consistent
            // escaped form.
            intent.putExtra("IMAGEDNAME", HtmlEscaper.getInstance().escape(LiveChatUtil.unescapeHtml(message.displayName)).toString())
            intent.putExtra("IMAGETIME", message.serverTime)
            intent.putExtra("IMAGEID", message.id)
            intent.putExtra("IMAGEURI", message.meta?.displayCard?.image)
            startActivity(intent)
        } catch (e: Throwable) {
            LiveChatUtil.log(e)
        }
    }

    override fun openCardElementImage(message: Message, position: Int) {
        try {
            LiveChatUtil.hideKeyboard(chatViewHolder.messageEditText)
            val intent = Intent(context, ViewBotCardImageActivity::class.java)
            intent.putExtra("IMAGEDNAME", HtmlEscaper.getInstance().escape(LiveChatUtil.unescapeHtml(message.displayName)).toString())
            intent.putExtra("IMAGETIME", message.serverTime)
            intent.putExtra("IMAGEID", message.id)
            val elements =
                if (message.meta != null && message.meta?.displayCard != null) message.meta?.displayCard?.elements else null
            // An out-of-range position throws here. The catch below logs it and no viewer is
            // started.
            val element = if (elements != null) elements[position] else null
            intent.putExtra("IMAGEURI", element?.image)
            intent.putExtra("position", position)
            intent.putExtra("id", element?.id)
            startActivity(intent)
        } catch (e: Throwable) {
            LiveChatUtil.log(e)
        }
    }

    override fun copyMessageText(message: Message) {
        // Only text and question messages are copied, and only while attached to an activity.
        if ((message.messageType == Message.MessageType.Text || message.messageType == Message.MessageType.Question)
            && isValid(activity)
        ) {
            LiveChatUtil.copyText(message.message)
        }
    }

    override fun onMessageClick(message: Message, position: Int) {
        showMessageOptions(message)
    }

    override fun onMessageRetry(message: Message) {
        // Runs in lifecycleScope, so the resend is cancelled if the fragment is destroyed first.
        lifecycleScope.launch {
            chatViewModel.resendMessage(message)
        }
    }

    override fun markMessageFailed(chatId: String, messageId: String) {
        // Marks the message as failed and drops its meta.
        chatViewModel.updateMessageStatus(chatId, messageId, Message.MessageStatus.Failure)
        chatViewModel.setMessageMeta(chatId, messageId, null)

    }

    /**
     * The input is cleared only on a real join attempt. A missing chat, missing department or
     * status 7 takes the other branch.
     */
    private fun retryJoinChat(chid: String?) {
        val chat = LiveChatUtil.getChat(chid)
        if (isValid(chat) && isValid(chat?.deptid) && chat!!.status != 7) {
            chatViewHolder.messageEditText.setText("")
            chatViewModel.joinChat(chat.chid, chat.convID, chat.deptid!!, chat.question, ZohoSalesIQ.SessionData.get(getActivity()))
        } else {
            // The chat can no longer be joined, so report it as an invalid operation.
            val receiveReceiver = Intent("receivelivechat")
            receiveReceiver.putExtra("message", "onInvalidOperation")
            ZohoLiveChat.getApplicationManager()?.application
                ?.let { LocalBroadcastManager.getInstance(it).sendBroadcast(receiveReceiver) }
            // Runs even when no application is available and the broadcast was skipped.
            ChatPrefs.clearInvalidOperation()
        }
    }

    override fun updateQueueTimer(interval: Long) {
        // While the timer is paused the label keeps its previous text.
        if (!TimerUtils.isPaused()) {
            var time: String = ""
            val f = DecimalFormat("00")
            // position holds whole hours. With 3,723,000 ms, position = 1, min = 2 and sec = 3.
            val position = (interval / 3600000)
            val min = (interval / 60000 % 60)
            val sec = (interval / 1000 % 60)
            // With 3,723,000 ms this builds "01:02"; seconds are dropped whenever hours are shown.
            if (position != 0L) {
                time += "${f.format(position)}"
            }
            if (min != 0L) {
                time += if (position != 0L) {
                    ":${f.format(min)}"
                } else {
                    (f.format(min)).toString()
                }

            }
            // With 125,000 ms this gives "02:05"; with 45,000 ms, just "45".
            if (sec != 0L && position == 0L) {
                time += if (min != 0L) {
                    ":${f.format(sec)}"
                } else {
                    (f.format(sec)).toString()
                }
            }
            val applicationManager = ZohoLiveChat.getApplicationManager()
            val context = applicationManager?.application?.applicationContext
            // The unit label follows the largest non-zero part: hours, then minutes, then seconds.
            if (position != 0L) time = "$time " + context?.getString(R.string.livechat_queue_hours)
            else if (min != 0L) time = "$time " + context?.getString(R.string.livechat_queue_minutes)
            else if (sec != 0L) time = "$time " + context?.getString(R.string.livechat_queue_seconds)
            val text = SpannableStringBuilder()
            // Under 1000 ms every part is zero and time stays empty, so the label is left
            // unchanged.
            if (time.isNotEmpty()) {
                text.append(
                    chatViewHolder.rootLayout.context.getResources().getString(
                        R.string.livechat_queue_wait_time,
                        time
                    )
                )
                // The bold span uses the first occurrence of time in the formatted string.
                val start = text.toString().indexOf(time)
                text.setSpan(
                    StyleSpan(Typeface.BOLD),
                    start,
                    start + time.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // The colour span covers the last time.length characters of the text.
                text.setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(chatViewHolder.rootLayout.context, R.color.livechat_queue_timer_text)
                    ),
                    text.length - time.length,
                    text.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                chatViewHolder.queueTextView.text = text
                chatViewHolder.queueTextView.setTextColor(ContextCompat.getColor(chatViewHolder.queueTextView.context, R.color.livechat_queue_timer_text))
            }
        }
    }

    override fun openFile(file: File) {
        val intent = Intent(Intent.ACTION_VIEW)
        val fileUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            activity?.let {
                FileProvider.getUriForFile(
                    it,
                    "${activity?.packageName}.siqfileprovider",
                    file
                )
            }
        } else {
            Uri.fromFile(file)
        }
        val mimetype = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.name)) ?: "*/*"
        intent.setDataAndType(
            fileUri,
            if (mimetype.startsWith("text/"))
                "text/*"
            else
                mimetype
        )

        try {
            activity?.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.livechat_no_app_to_open_file, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onLoadMore(message: Message) {
        // Past chats (status 7) may load without a visitorid. Other chats need one.
        salesIQChat?.takeIf { it.visitorid.isNotNull() || it.status == 7 }?.also {
            // The given message's server time anchors the page that is requested.
            chatViewModel.loadMessages(
                it.convID,
                it.visitorid,
                it.chid,
                it.rchatid,
                serverTime = message.serverTime,
                isPastChat = it.status == 7,
                scrollPosition = ChatViewModel.ScrollPosition.LoadMore
            )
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
        if (DarkModeChecker.isNotNull(context)) {
            val themeName = ThemeUtils.getThemeMode(context)
            // The theme name is compared case-insensitively; only the reply and copy icons are
            // tinted, the delete icon is always red.
            if (themeName != null && themeName.equals("DARK", ignoreCase = true)) {
                if (replyIcon != null) {
                    replyIcon.setColorFilter(ThemeUtils.resolveColor(replyIcon.context, ColorIds.dark_icon_tint))
                }
                if (copyIcon != null) {
                    copyIcon.setColorFilter(ThemeUtils.resolveColor(copyIcon.context, ColorIds.dark_icon_tint))
                }
            }
        }
        deleteIcon?.setColorFilter(Color.RED)
        val replyText = view?.findViewById<TextView>(ViewIds.reply_text)
        replyText?.typeface = UiUtils.getRegularTypeface()
        val copyText = view?.findViewById<TextView>(ViewIds.copy_text)
        copyText?.typeface = UiUtils.getRegularTypeface()
        val deleteText = view?.findViewById<TextView>(ViewIds.delete_text)
        deleteText?.typeface = UiUtils.getRegularTypeface()
        // Replying is not offered for chats with status 3 or 4
        if (DarkModeChecker.isNotNull(chat)) {
            if (chat?.status == 4 || chat?.status == 3) {
                replyLayout?.visibility = View.GONE
            }
        }
        // Only Question and Text messages can be copied; other types hide copy, and reply goes
        // through the media handler instead of the text one.
        if (message.messageType != Message.MessageType.Question && message.messageType != Message.MessageType.Text) {
            copyLayout?.visibility = View.GONE
            if (replyLayout != null) {
                replyLayout.setOnClickListener { clickedView ->
                    handleMessageOptionsClick(message, this, replyLayout, bottomSheetDialog, clickedView)
                }
            }
        } else {
            copyLayout?.visibility = View.VISIBLE
            if (replyLayout != null) {
                replyLayout.setOnClickListener { clickedView ->
                    handleResendClick(this, message, bottomSheetDialog, replyLayout, clickedView)
                }
            }
            copyLayout?.setOnClickListener { clickedView ->
                handleCopyClick(this, message, bottomSheetDialog, clickedView)
            }
        }
        // Delete is wired for every message type and chat status.
        deleteLayout?.setOnClickListener { clickedView ->
            handleDeleteClick(this, message, bottomSheetDialog, clickedView)
        }
        if (view != null && bottomSheetDialog != null) {
            bottomSheetDialog.setContentView(view)
        }
        bottomSheetDialog?.show()
    }

    internal fun showSizeLimitDialog(listener: DialogInterface.OnClickListener? = null) {
        activity?.let { ctx ->
            ThemeUtil.showDialog(
                ctx,
                getString(StringIds.mobile_upload_size_limit_exceeded),
                positiveButtonText = getString(StringIds.ok),
                positiveButtonListener = listener
            )
        }
    }

    private fun getPageCount(): Int {
        // Integer division drops the remainder, for example 25 gives 2 and 9 gives 0.
        return elapsedCount /10
    }

    /**
     * The offline notice shows only when the device is offline, the chat is not embedded, the
     * status is neither 2 nor 7 (nor 4 when conversations are enabled), and the chat cannot show
     * its own queue layout. A null chat passes every status check.
     */
    private fun updateQueueLayout() {
        val showView=if (LiveChatUtil.isConversationEnabled()) {
            if (chat?.status != 2 && chat?.status != 7 && chat?.status != 4 && !LiveChatUtil.getEmbedStatus() && ChatPrefs.isOffline()) true else false
        }else{
            if (chat?.status != 2 && chat?.status != 7 && !LiveChatUtil.getEmbedStatus() && ChatPrefs.isOffline()) true else false
        }
        // The "!= true" comparison makes a null chat count as unable to show the queue layout, so
        // the notice may still appear.
        val showQueueLayout = showView && chat?.canShowQueue() != true
        if (showQueueLayout) {
            chatViewHolder.getOfflineMessageView().visibility = View.VISIBLE
            chatViewHolder.getOfflineMessageView().text = context?.let { LiveChatUtil.getOfflineMessage(it) }
        } else {
            chatViewHolder.getOfflineMessageView().visibility = View.GONE
        }
    }

    private fun refreshChat(fragment: ChatFragment) {
        fragment.adapter?.notifyDataSetChanged()
    }

    private fun reloadMessages(fragment: ChatFragment) {
        fragment.adapter?.notifyDataSetChanged()
    }

    private fun refreshChatLayout() {
    }

    companion object {
        private var cachedPosition: Int? = null

        private var defaultQueuePosition: Int? = null

        // Kept in the companion object, so the value is shared by every instance of this fragment
        // and outlives any single one of them.
        private var lastScrollPosition: Int? = null

        /**
         * This lives in the companion, so one value is shared by every ChatFragment in the process
         * and outlives any single instance.
         */
        private var lastPosition: Int? = null

        /**
         * 2000 ms.
         */
        private const val DELAY_IN_MILLI_SEC = 2 * 1000L

        private const val REFRESH_MSG_WHAT = 0

        fun setChat(fragment: ChatFragment, chat: SalesIQChat?) {
            fragment.chat = chat
        }

        fun getLayoutManager(fragment: ChatFragment): LinearLayoutManager? =
            fragment.layoutManager

        fun getMessagesView(fragment: ChatFragment): Job? = fragment.job

        fun getAlertDialog(fragment: ChatFragment): ActionBar? = fragment.actionBar

        fun resumeChatFlow(fragment: ChatFragment) {
            fragment.launchResumeCoroutine() }

        fun setCurrentChatId(fragment: ChatFragment, id: String) {
            fragment.draftText = id }

        fun collectViewModelData(fragment: ChatFragment) {
            fragment.collectDataFromViewModel()
        }

        fun setMessageCount(fragment: ChatFragment, value: Int) {
            fragment.elapsedCount = value
        }

        fun updateLoadingState(fragment: ChatFragment, isLoading: Boolean) {
            fragment.updateSendButton(isLoading)
        }

        fun prefillInput(fragment: ChatFragment, editText: EditText, enabled: String) {
            fragment.prefillInputText(editText, enabled)
        }

        /**
         * The message is marked Sending before any branch runs. Branch order matters: statuses 2,
         * 3 and 4 resend straight through the view model before any settings are consulted.
         */
        private fun handleResendClick(fragment: ChatFragment, message: Message, dialog: BottomSheetDialog?, rootLayout: LinearLayout, view: View) {
            if (UiUtils.isConnected()) {
                fragment.chat?.chid?.let { fragment.getChatViewModel().updateMessageStatus(it,message.id, Message.MessageStatus.Sending) }
                var selectedMessage: Message? = message
                val chatSettings = ChatPrefs.getChatSettings()
                if (fragment.chat?.status == 2 || fragment.chat?.status == 3 || fragment.chat?.status == 4) {
                    fragment.sendMessageToViewModel(fragment.chat, message)
                } else if (chatSettings != null && !"conversation".equals(
                        chatSettings.getType(),
                        ignoreCase = true
                    )) {
                    // With several departments the message is marked Sent and a form message is
                    // sent instead. The flag is true only when the chat id equals
                    // "trigger_temp_chid", ignoring case.
                    if (ChatPrefs.getChatSettings() != null && !LiveChatUtil.hasOnlySingleDepartment(ChatPrefs.getChatSettings())) {
                        fragment.chat?.chid?.let { fragment.getChatViewModel().updateMessageStatus(it,message.id, Message.MessageStatus.Sent) }
                        fragment.sendFormMessage("trigger_temp_chid".equals(fragment.chat?.chid, ignoreCase = true))
                    } else {
                        // A non-question tap reopens the chat with its question message. The
                        // lookup gives null when the chat id is null.
                        if (message.messageType != Message.MessageType.Question) {
                            selectedMessage = fragment.chat?.chid?.let { fragment.getChatViewModel().findQuestionMessage(it) }
                        }
                        fragment.openChatWithMessage(fragment.chat, selectedMessage, false)
                    }
                } else if (ChatPrefs.getConversationSettings() == null) {
                    if (message.messageType != Message.MessageType.Question) {
                        selectedMessage = fragment.chat?.chid?.let { fragment.getChatViewModel().findQuestionMessage(it) }
                    }
                    fragment.openChatWithMessage(fragment.chat, selectedMessage, false)
                } else if (LiveChatUtil.hasOnlySingleDepartment(ChatPrefs.getConversationSettings())) {
                    // With a single department the chat is handed to a transfer task that reports
                    // to this fragment. The status stays at Sending here.
                    val task = SendMessageThread(fragment.chat, LiveChatUtil.getAVUID(), message.message,message.id )
                    task.setListener(fragment)
                    task.start()
                } else {
                    fragment.chat?.chid?.let { fragment.getChatViewModel().updateMessageStatus(it,message.id, Message.MessageStatus.Sent) }
                    fragment.sendFormMessage("trigger_temp_chid".equals(fragment.chat?.chid, ignoreCase = true))
                }
                // The sheet is dismissed only when connected; offline, it stays open and a toast
                // is shown.
                dialog?.dismiss()
            } else {
                Toast.makeText(rootLayout.context, StringIds.notConnected, Toast.LENGTH_SHORT).show()
            }
        }

        private fun handleCopyClick(fragment: ChatFragment, message: Message, dialog: BottomSheetDialog?, view: View) {
            // The toast and the dismissal run whether or not the copy happened.
            if (DarkModeChecker.isNotNull(fragment.activity)) LiveChatUtil.copyText(message.message)
            Toast.makeText(fragment.context, StringIds.textCopied, Toast.LENGTH_SHORT).show()
            dialog?.dismiss()
        }

        private fun handleDeleteClick(fragment: ChatFragment, message: Message, dialog: BottomSheetDialog?, view: View) {
            fragment.getChatViewModel().deleteMessage(message.chatId, message.id)
            dialog?.dismiss()
        }

        /**
         * Unlike resend, this dismisses the sheet in every case, offline included. Retrying needs
         * Failure status, a non-null chat and a status other than 4.
         */
        private fun handleMessageOptionsClick(message: Message, fragment: ChatFragment, rootLayout: LinearLayout, dialog: BottomSheetDialog?, view: View) {
            if (!UiUtils.isConnected()) {
                Toast.makeText(rootLayout.context, StringIds.notConnected, Toast.LENGTH_SHORT).show()
            } else if (message.status == Message.MessageStatus.Failure) {
                if (DarkModeChecker.isNotNull(fragment.chat) && fragment.chat?.status != 4) {
                    fragment.onMessageRetry(message)
                }
            }
            dialog?.dismiss()
        }

        fun refreshAt(chatFragment: ChatFragment, time: Long, count: Int) {
            chatFragment.startQueueTimer(time, count)
        }

        fun startCountdownFor(chatFragment: ChatFragment, startTime: Long, endTime: Long) {
            chatFragment.startCountdown(startTime, endTime)
        }
    }
}
