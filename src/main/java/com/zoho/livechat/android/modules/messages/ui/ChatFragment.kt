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
import android.content.pm.PackageManager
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
import android.provider.OpenableColumns
import android.util.Patterns
import android.text.Editable
import android.text.SpannableString
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.AdapterView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.DepartmentAdapter
import app.imageviewer.ImageViewerFragment
import attachment.AttachmentKind
import base.BaseFragment
import calls.AudioCallTask
import camera.CapturedImageHolder
import chat.images.OptionsDialogAdapter
import chats.ChatManager
import checks.NullChecks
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
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.Message.MessageStatus
import com.zoho.livechat.android.modules.messages.domain.entities.Message.MessageType
import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.provider.ChatContract
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.ui.customviews.ZoomableImageView
import com.zoho.livechat.android.utils.AttachmentUtils
import com.zoho.livechat.android.utils.CameraUtil
import com.zoho.livechat.android.utils.ChatPreferences
import com.zoho.livechat.android.utils.ChatPrefs
import com.zoho.livechat.android.utils.ChatSession
import com.zoho.livechat.android.utils.CustomTypefaceSpan
import com.zoho.livechat.android.utils.DepartmentUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MediaFileUtils
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.PermissionUtil
import com.zoho.livechat.android.utils.ThemeUtils
import com.zoho.livechat.android.utils.getLogFilePaths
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
import extensions.getVisitorId
import extensions.isNotNull
import extensions.isNotNullOrEmpty
import extensions.isNull
import extensions.isValid
import extensions.parseLong
import extensions.toDisplayText
import formatting.MessageFormatter
import forms.VisitorInfo
import fragments.FeedbackFragment
import hg.OptionItem
import holders.ChatFooterHolder
import holders.ChatInputHolder
import holders.ChatViewHolder
import html.HtmlEscaper
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Hashtable
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.jvm.internal.Ref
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
import preferencekey.PreferenceKey
import requests.BotHandOffRequest
import requests.ChatEndRequest
import requests.SendTranscriptThread
import requests.VisitorRequest
import requests.WaitingChatEndRequest
import sdk.SalesIQCore
import settings.ChatSettings
import sf.AppConfigSyncThread
import sf.ConversationStatusTask
import sf.DraftSender
import state.ChatStateHolder
import state.ChatStateNotifier
import tasks.SendMessageThread
import tasks.ProactiveQuestionTask
import tasks.SendQuestionTask
import theme.DeviceThemeUtils
import timer.TimerUtils
import usecases.GetStatusMessage
import vf.ScreenshotSettings

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, View.OnTouchListener,
    CardClickListener, ChatActionListener, MessageSendListener, ChatInputListener,
    ChatTimerListener, QueueListener {

    /**
     * Taken from the activity's ViewModelProvider in onCreateView, so it is shared with the host
     * activity and outlives this fragment's view. Reading it before onCreateView throws
     * UninitializedPropertyAccessException, and the scroll listener and collectors are only
     * attached after that point.
     */
    lateinit var chatViewModel: ChatViewModel
    /**
     * Recomputed from scratch by updateHandOffVisibility on every message update. It is true only
     * when the last message of a status 2, bot-attended chat offers a hand-off.
     */
    private var handOffVisible = false
    private var emailQuestionVisible = false
    private var phoneQuestionVisible = false
    private var emailId: String? = null
    private var phoneNumber: String? = null
    private var pollJob: Job? = null
    private val gson: Gson by lazy { Gson() }
    internal var layoutManager: LinearLayoutManager? = null
    /**
     * Last text handed to DraftSender. TypingDraftHandler compares the trimmed input against it
     * without regard to case, and onTextChanged only kicks the draft loop while it is still empty.
     * Both private send paths clear it.
     */
    private var draftText: String = ""
    internal var adapter: MessageAdapter? = null
    /**
     * The conversation this screen shows. It stays null until initializeRecyclerView, initChatView
     * or a send path loads or creates one. Many methods change it in place and then write it back
     * with ChatProvider.syncConversation.
     */
    internal var chat: SalesIQChat? = null
    internal var actionBar: ActionBar? = null
    internal var toolbar: Toolbar? = null
    /**
     * Created in initializeChatView. Until then onTextChanged's null check skips the draft loop.
     */
    private var typingDraftHandler: Handler? = null
    /**
     * Also created in initializeChatView. shouldDisableInput posts a delayed what 0 to it, so
     * updateChatState runs again when a pending bot action's three-minute window ends. Before
     * creation that post is skipped.
     */
    private var refreshHandler: Handler? = null
    /**
     * Built by startQueueTimer as ChatInputHolder(remaining ms, 1000) with this fragment as
     * listener. Each new start cancels the previous one, and onPause and resetInputState cancel
     * it.
     */
    internal var queueTimer: ChatInputHolder? = null
    private var bottomViewHolder: ChatInputHolder? = null
    /**
     * Built by startWaitingTimer with the chat id, the remaining milliseconds and a one-second
     * step. onPause cancels it, and launchResumeCoroutine restarts it from the start time stored
     * on the chat.
     */
    internal var waitingTimer: ChatFooterHolder? = null
    /**
     * The voice-note object for the current recording. startVoiceRecording creates it, and
     * stopVoiceRecording stops it, releases it and sets it back to null. ACTION_MOVE only reports
     * the slide direction to it while it is non-null.
     */
    private var voiceRecorder: ChatPreferences? = null
    /**
     * File Uri of the recording output. On release, onTouch renames that file using the server
     * time and uploads the renamed copy.
     */
    private var recordingUri: Uri? = null
    /**
     * True from startVoiceRecording until stopVoiceRecording. While it is set, updateChatState
     * leaves the input bars as they are, and a release only uploads when it was set at the moment
     * the finger lifted.
     */
    private var isRecording: Boolean = false
    /**
     * Raw screen X of the ACTION_DOWN that started recording. Every ACTION_MOVE measures its slide
     * from this point.
     */
    private var recordStartX: Int = 0
    /**
     * Request code used by openFilePicker, so the picker's result reaches onActivityResult with
     * requestCode 0.
     */
    private val requestCode = 0
    /**
     * Wall-clock millisecond at which recording started. RecordingTimerHandler displays
     * System.currentTimeMillis() minus this value.
     */
    private var recordingStartTime: Long = 0
    /**
     * Number of 100 ms ticks since recording started. getRecordedSeconds divides it by 10.
     * cancelRecordingTimer keeps it, so the release path can still read the length, and
     * resetQueueState sets it back to zero.
     */
    private var elapsedCount: Int = 0
    /**
     * Gate for RecordingTimerHandler. cancelRecordingTimer clears it, so a tick already in flight
     * does not repost itself.
     */
    private var isRecordingTimerRunning: Boolean = false
    private var uiHandler: RefreshHandler? = null
    /**
     * Holds the attachment options dialog built in onClick. onOptionSelected dismisses it, and
     * showDialog shows it again.
     */
    private var dialog: AlertDialog? = null
    /**
     * Set on the first send from this screen. For chats with status 3 or 4, updateChatState hides
     * the input and offers the reopen button only while it is set, and pressing reopen clears it
     * again.
     */
    private var isChatStarted: Boolean = false
    /**
     * Read from the "chid" argument. initChatView throws when it is null, and onViewCreated turns
     * that into leaving the screen.
     */
    internal var chatId: String? = null
    /**
     * Read from the "convID" argument. When it is present, initializeRecyclerView looks the chat
     * up by it instead of by chatId. clearConvId sets it to null on back press.
     */
    internal var convId: String? = null
    /**
     * Added to the RecyclerView in initializeRecyclerView. It requests older history when the top
     * of the list comes into view.
     */
    private var scrollListener = ScrollListener()
    /**
     * Start time of the current recording. It is also built into the output file name.
     */
    private var lastTimestamp: Long? = null
    private var canLoadMore = false
    /**
     * Tick limit of the recording clock: 60 × 60 = 3,600 ticks of 100 ms, which is 360 seconds or
     * 6 minutes.
     */
    private val maxRecordingTicks = 60 * 60
    /**
     * Loaded on first use through requireContext(), so the first access needs the fragment to be
     * attached. updateBannerVisibility reuses the same instances each time.
     */
    private val fadeInAnimation: Animation by lazy {
        AnimationUtils.loadAnimation(requireContext(), android.R.anim.fade_in)
    }
    private val fadeOutAnimation: Animation by lazy {
        AnimationUtils.loadAnimation(requireContext(), android.R.anim.fade_out)
    }
    private val fadeAnimation: Lazy<Animation> = lazy { AnimationUtils.loadAnimation(requireContext(), android.R.anim.fade_in) }
    /** Launches runtime permission requests. */
    private val permissionLauncher2: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted == false) {
            // Only a denial is handled; a grant does nothing more, so recording starts on the next
            // press of the send button. When the system would still show a rationale, a short
            // toast appears. Otherwise the app's own permission dialog is shown with request code
            // 305.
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
    /**
     * Camera permission request launched by checkCameraPermission. The result goes to
     * onCameraPermissionResult, which takes the picture when permission is granted.
     */
    private val permissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        onCameraPermissionResult(isGranted)
    }
    private val filePickerLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { }
    /**
     * Listens for local broadcasts with the "receivelivechat" action. It is registered in
     * onCreateView and unregistered in onDestroyView, so it only hears broadcasts while the view
     * exists. Each intent is passed to handleChatReceiverIntent inside a lifecycleScope coroutine,
     * which runs on the main thread.
     */
    private val chatReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            lifecycleScope.launch {
                handleChatReceiverIntent(intent)
            }
        }
    }
    /**
     * Holds every view of the inflated layout. It is assigned in onCreateView, so methods that use
     * it must not run before the view is created.
     */
    internal lateinit var chatViewHolder: ChatViewHolder
    /**
     * The five-second bot trigger wait started by waitForTriggerIfNeeded. onDestroyView cancels
     * it.
     */
    internal var triggeredChatWaitJob: Job? = null
    /**
     * Set when the reopen button is pressed. setActionBarTitle then stops showing the closed-chat
     * title for status 3 or 4.
     */
    private var isReopened: Boolean = false
    private var isBannerDisabled: Boolean = false
    /**
     * Hand-off texts taken from the last message's handOffConfiguration. They are only overwritten
     * when a configuration is present, so a later message without one keeps the earlier values.
     */
    private var handOffAcknowledgement: String? = null
    private var handOffText: String? = null
    /**
     * Created in initializeChatView. Until then resetRecordingTimer has no handler to post to, and
     * the clock does not run.
     */
    private var recordingTimerHandler: RecordingTimerHandler? = null
    private var lastInputText: String = ""
    /**
     * Built by startEndChatTimer with this fragment as listener. A new start cancels the old one.
     */
    internal var endChatTimer: ChatFooterHolder? = null
    // check if input is sendable
    private val isSendable: Boolean
        get() {
            // Decides whether the send button acts on typed text. It is false while the app is
            // inactive. Otherwise it weighs the current chat, the trimmed input text,
            // shouldDisableInput and the last message in the view model.
            if (!ChatPrefs.isAppActive()) {
                return false
            }
            // With a chat, the starting point is non-blank trimmed text, which shouldDisableInput
            // can then veto.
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
                    // An empty message list returns canSend unchanged, so non-blank text with an
                    // enabled input is enough.
                    val message = getChatViewModel().messages.value?.lastOrNull() ?: return canSend
                    val annonID = LiveChatUtil.getAnnonID()
                    // a visitor reply during a form skips the typing check
                    val isVisitorFormReply = LiveChatUtil.isFormContextStarted() && salesIQChat?.status != 2 &&
                            isNotNull(annonID) && annonID.equals(message.sender, ignoreCase = true)
                    // The usual case returns true here: the last message is neither a typing
                    // indicator nor the visitor's own reply inside a form.
                    if (!isVisitorFormReply && message.isTyping != true) {
                        return canSend
                    }
                    // A typing indicator or form reply only lets the text through when this
                    // visitor sent it and a form context is active.
                    if (!isNotNull(annonID) || !annonID.equals(message.sender, ignoreCase = true) || !isNotNull(ChatSession.getFormContext())) {
                        return false
                    }
                    // Worked example: with server time 100,000 and clientTime 90,000, 90,000 +
                    // 30,000 ≥ 100,000, so sending is refused. With clientTime 69,000 the sum is
                    // 99,000, the check passes and the getter ends at true.
                    if (message.clientTime + 30000 >= TimeUtil.getServerTime()) {
                        return false
                    }
                } else {
                    // Without sendable text, any status other than 1 returns false straight away.
                    // Status 1 still needs a visitor id and non-blank text.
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
                // With no chat yet, text can start one as long as an anonymous visitor id exists
                // and the trimmed input is not blank.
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
    private var mHandler: Handler = RefreshHandler()
    private var secondaryPendingCount = 0
    private var lastVisiblePosition = 0
    private var chatInputHolder: ChatInputHolder? = null
    private lateinit var chatFooterHolder: ChatFooterHolder
    private lateinit var chatPreferences: ChatPreferences
    private var slideCancelDistance: Int = 0
    private var rightTimer: ChatInputHolder? = null
    private var bottomTimer: ChatInputHolder? = null
    private var leftTimer: ChatFooterHolder? = null
    /**
     * False until history has been requested once. initializeRecyclerView sets it after the first
     * loadMessages, and the scroll listener sets it after its own first sync, passing isFirst =
     * true only on that call.
     */
    private var isInitialized = false


    /**
     * Alias of chat: the getter and setter go straight to that field, so both names always refer
     * to the same object.
     */
    internal var salesIQChat: SalesIQChat?
        get() = chat
        set(value) { chat = value }

    internal fun getChatViewModel(): ChatViewModel = chatViewModel

    /**
     * Writes canLoadMore. updateBannerVisibility sets it for as long as the connected-to banner
     * animation runs.
     */
    private fun setMoreLoading(isLoading: Boolean) { canLoadMore = isLoading }
    /**
     * Forwards to the companion's onConversationError with this fragment. That handler only acts
     * when chatId matches the chat on screen.
     */
    private fun onConversationError(chatId: String, code: Int) = onConversationError(this, chatId, code)
    /**
     * Forwards to the companion handler, which puts the question back into the input when the
     * department picker is cancelled.
     */
    private fun onQuestionDialogDismissed(dialogInterface: DialogInterface) = onQuestionDialogDismissed(this, dialogInterface)
    /**
     * Passes the log file paths, together with this fragment, to the two-argument
     * requestLogDialogCoroutine. onRequestLog calls it on the main dispatcher.
     */
    private fun requestLogDialogCoroutine(files: ArrayList<String>) = requestLogDialogCoroutine(this, files)

    /**
     * Requests older history while the user scrolls. The layout manager is built with
     * reverseLayout true, so position 0 is the newest row at the bottom and the last position is
     * the oldest row at the top of the screen.
     */
    internal inner class ScrollListener : RecyclerView.OnScrollListener() {
        private var visibleItemCount = 0
        private var firstVisiblePosition = 0
        private var itemCount = 0
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // The three counts are copied into the listener's fields. With no layout manager they
            // all stay 0.
            var itemCount: Int? = 0
            layoutManager?.let { manager ->
                itemCount = itemCount?.plus(manager.itemCount)
            }
            this.itemCount = itemCount ?: 0
            var visibleItemCount: Int? = 0
            layoutManager?.let { manager ->
                visibleItemCount = visibleItemCount?.plus(manager.childCount)
            }

            this.visibleItemCount = visibleItemCount ?: 0

            var firstVisiblePosition: Int? = 0
            layoutManager?.let { manager ->
                firstVisiblePosition = firstVisiblePosition?.plus(manager.findFirstVisibleItemPosition())
            }

            this.firstVisiblePosition = firstVisiblePosition ?: 0

            // After sorting newest first, the last message supplies serverTime, the anchor time for
            // fetching older messages.
            val allMsg = chatViewModel.messages.value?.let{it.sortedWith(MessageTimeComparator())}

            // With an empty or unloaded list this is null. The missing serverTime then blocks the
            // sync below, unless isInitialized is still false.
            val minMessage = allMsg?.let {
                it.lastOrNull()
            }


            // Fetch older messages once the list has been scrolled to its last item
            var loadMore = false
            // Paging runs only while the sync data reports more data, and only for a chat with a
            // visitor id or with status 7.
            if (((chatViewModel.getMessageSyncData().value as MessageSyncData).moreDataAvailable)) {
                if (((NullChecks.isNotNull(chat?.visitorid) || chat?.status == 7))) {
                    // Example: with 40 items, only a scroll that leaves position 39, the oldest
                    // row, as the first visible item reaches the checks.
                    if (this.firstVisiblePosition == this.itemCount - 1) {
                        // Needs an incomplete top sync, a known serverTime on the oldest message,
                        // and a sequenceId that is either -1 (the fallback for a missing one) or
                        // above 1. An oldest message with sequenceId 1 or 0 stops it.
                        loadMore =
                            ((chatViewModel.syncedMessageData.value.isTopSyncCompleted == false) && (NullChecks.isNotNull(
                                minMessage?.serverTime
                            ) && (minMessage?.sequenceId
                                ?: -1L).let { it == -1L || it > 1L }))
                        // This is also true whenever isInitialized is false, even if the sync
                        // checks above failed.
                        loadMore = loadMore || !isInitialized}}
            }
            if (loadMore) {
                // chat is non-null here, because either condition above needs it, so the !! on
                // chid holds. isTrigger is true for status 7 chats.
                chatViewModel.syncMessages(
                    chat?.convID,
                    chat?.visitorid,
                    chat!!.chid,
                    chat?.rchatid,
                    time = minMessage?.serverTime,
                    isTrigger = chat?.status == 7,
                    isFirst = !isInitialized
                )
                // Set after the first request, so later syncs go out with isFirst = false.
                isInitialized = true
            }
        }
    }

    /**
     * Any message posted here, whatever its what value, re-runs updateChatState on the main
     * looper.
     */
    private inner class RefreshHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            updateChatState()
        }
    }

    // Updates the recording timer every 100 ms and releases the record button once the limit is reached
    @SuppressLint("SimpleDateFormat")
    private inner class RecordingTimerHandler : Handler(Looper.getMainLooper()) {
        /**
         * Ticks only while elapsedCount is at most the limit and the running flag is set. Each
         * tick increments elapsedCount and reposts after 100 ms, so the count measures tenths of a
         * second.
         */
        @SuppressLint("ClickableViewAccessibility")
        override fun handleMessage(msg: android.os.Message) {
            if (elapsedCount <= maxRecordingTicks && isRecordingTimerRunning) {
                val tz = TimeZone.getTimeZone("UTC")
                // The elapsed milliseconds are formatted as if they were a UTC instant, so no
                // local offset is added: 65,000 ms shows as 1:05.00.
                val df = SimpleDateFormat("m:ss.SS", Locale.getDefault())
                df.timeZone = tz
                val time = df.format(Date(System.currentTimeMillis() - recordingStartTime))
                chatViewHolder.getTimerView().text = time
                elapsedCount++
                recordingTimerHandler?.sendEmptyMessageDelayed(0, 100)
            }
            // The release is a synthetic ACTION_UP at (0, 0), with an event time 100 ms after its
            // down time, dispatched to the record button. Any failure is only logged.
            if (elapsedCount >= maxRecordingTicks) {
                try {
                    val downTime = SystemClock.uptimeMillis()
                    val eventTime = SystemClock.uptimeMillis() + 100
                    val motionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, 0.0f, 0.0f, 0)
                    chatViewHolder.getRecordButton().dispatchTouchEvent(motionEvent)
                } catch (e: Exception) {
                    LiveChatUtil.log(e)
                }
            }
        }
    }

    // Every 3 seconds, sends the typed text when it differs from the last one sent
    private inner class TypingDraftHandler : Handler(Looper.getMainLooper()) {
        /**
         * Once started it never stops: every message, including one that finds no chat, reposts
         * itself 3,000 ms later. onTextChanged first starts it for status 2 chats.
         */
        override fun handleMessage(msg: android.os.Message) {
            if (chat == null) {
                sendEmptyMessageDelayed(0, 3000)
                return
            }

            // The trimmed text is compared without regard to case, so changing only letter case or
            // trailing spaces sends no new draft.
            val key = chatViewHolder.getMessageEditText().text.toString().trim { it <= ' ' }
            if(!draftText.equals(key, true)) {
                DraftSender(chat?.visitorid, key, LiveChatUtil.getSID(), chat?.chid).send()
                draftText = key
            }
            sendEmptyMessageDelayed(0, 3000)
        }
    }

    private fun loadChat(): SalesIQChat? {
        return LiveChatUtil.getChat(chatId)
    }

    internal fun syncConversation() {
        ChatProvider.syncConversation(chat)
    }

    /**
     * Copies the stream into a cache file named from fileName and tempID, then decodes a drawable
     * from that file for the preview. The file is null when writing fails, and the drawable is
     * then null too. showShareConfirmation calls this on the IO dispatcher and later uploads the
     * same file.
     */
    private fun shareConfirmationImage(it: InputStream, fileName:String, tempID: Long):Pair<File?,Drawable?> {
        val file = AttachmentUtils.writeImageToFile(it, AttachmentUtils.getFileName(fileName, tempID))
        val drawable = if(file != null && file.absolutePath != null) Drawable.createFromPath(file.absolutePath) else null
        return Pair(file,drawable)
    }

    /**
     * Builds and sends one attachment message from either a ready file or a stream copied to disk,
     * reading image bounds and media duration along the way. The extension argument carries the
     * MIME type string passed to uploadFile, such as "image/png".
     */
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
        // The message time doubles as the temporary id in the written file name and as sentTime,
        // so a caller's time ties the cached file to the message.
        val tempID =  messageTime ?: TimeUtil.getCurrentTime()
        // A stream is only copied when no file was given. With neither, nothing below runs and
        // nothing is sent.
        if (currentFile == null && inputStream.isNotNull()) {
            currentFile = AttachmentUtils.writeImageToFile(inputStream, AttachmentUtils.getFileName(fileName, tempID))
        }

        if(currentFile.isNotNull()) {
            var dimension: Message.Attachment.Dimension? = null

            // Dimensions are read for files up to 50,000,000 bytes, the same bound that separates
            // on-demand sending below. A file of exactly 50,000,000 bytes gets both its dimensions
            // read and on-demand sending.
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
                    // BitmapFactory sets outWidth and outHeight to -1 when the file cannot be
                    // decoded, and getDimensions receives those values as they are.
                    dimension = AttachmentUtils.getDimensions(options.outWidth, options.outHeight)
                }
            }

            var duration: Long = -1
            var durationString: String? = null
            // Duration comes from the metadata in milliseconds. 125,000 ms gives 125 s, which is 2
            // minutes and 5 seconds, shown as "02:05". Minutes are not capped at 59, so 6,000,000
            // ms shows as "100:00". A missing value keeps duration at -1 and produces no text.
            if (extension?.contains("video") == true || extension?.contains("audio") == true) {
                if (context.isNotNull()) {
                    val retriever = MediaMetadataRetriever()
                    retriever.setDataSource(context, Uri.fromFile(currentFile))
                    val time: String? = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    retriever.release()
                    duration = time?.toLongOrNull() ?: -1
                    if (duration != (-1).toLong()) {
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
            // The message goes out only when the chat has a chid, a visitor id and an rchatid.
            // Otherwise the file stays on disk and no message is created.
            if ((chat?.getChid()).isNotNull() && (chat?.getVisitorid()).isNotNull() && (chat?.getRchatid()).isNotNull()) {
                // Files of 50 MB or more are sent on demand
                val isOnDemand = fileSize >= 50*1000*1000
                // The size-limit dialog is shown on the main thread but not waited on, so the send
                // below goes ahead at once with isOnDemand true.
                if (isOnDemand) {
                    withContext(Dispatchers.Main) {
                        showSizeLimitDialog()
                    }
                }
                // The type is the first match among image, video and audio in the MIME string,
                // with File for anything else; "video/mp4" becomes Video.
                this@ChatFragment.chatViewModel.sendMessage(
                    this@ChatFragment.chat?.getConvID(),
                    this@ChatFragment.chat?.getChid()!!,
                    this@ChatFragment.chat?.getVisitorid()!!,
                    null,
                    type = when {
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

    /**
     * Sets up the view model and the broadcast receiver, inflates the layout and, when arguments
     * exist, starts the loading sequence.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Activity scope: every fragment of the same activity gets this one instance.
        chatViewModel = ViewModelProvider(requireActivity()).get(ChatViewModel::class.java)
        if (activity != null) {
            // Registered here and unregistered in onDestroyView, so the receiver lives exactly as
            // long as the view.
            LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
                chatReceiver, IntentFilter(
                    "receivelivechat"
                )
            )
        }

        val view = inflater.inflate(LayoutIds.w, container, false)
        chatViewHolder = ChatViewHolder(view)
        // Without arguments no ids are read and the loading coroutine never starts.
        arguments?.apply {
            chatId = getString("chid", null)
            convId = getString("convID", null)
            // unreadCount lives in the companion object, so all instances of this fragment share
            // its value.
            unreadCount =  getInt("unreadCount", 0)
            // The three steps run in order in one coroutine: the trigger wait first, then creation
            // of the adapter and scroll listener, and only then the collectors that feed
            // updateMessages. updateMessages skips its adapter work while adapter is null.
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
        // Menu items come from onCreateOptionsMenu, which depends on the chat's status.
        setHasOptionsMenu(true)
        // The language is applied before the action bar is configured, so resource lookups after
        // this point use the chosen language.
        applyLanguageLocale()

        activity?.let {
            actionBar = (it as? AppCompatActivity)?.supportActionBar
        }

        // Null when the host is not a ChatActivity.
        toolbar = (activity as? ChatActivity)?.getToolbar()

        // Colour B2 needs the fragment's context, so it is skipped when that context is null.
        actionBar?.apply {
            if(NullChecks.isNotNull(context)) {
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
        // Cancelling ends the wait with a CancellationException. Its invokeOnCompletion therefore
        // skips the fallback toast but still clears the waiting details.
        triggeredChatWaitJob?.cancel()
        if (activity != null) {
            LocalBroadcastManager.getInstance(requireActivity())
                .unregisterReceiver(chatReceiver)
        }
    }

    /**
     * The cleanup runs on CoroutineProvider's scope rather than lifecycleScope, which is cancelled
     * once the fragment's lifecycle is destroyed. When conversation mode is off, the chat is read
     * again by chatId and deleted locally if its status is 3 or 4.
     */
    override fun onDestroy() {
        super.onDestroy()
        UiUtils.setChatOpen(false, "temp_chid")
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

    /**
     * Reapplies the chosen language and redraws every row so they pick up the new configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyLanguageLocale()
        adapter?.notifyDataSetChanged()
    }

    /**
     * Opens the image viewer fragment with add rather than replace into ViewIds.W, so the chat
     * stays beneath it. The back stack entry makes Back return to the chat, and any failure is
     * only logged.
     */
    override fun openAttachment(imageView: ImageView, message: Message) {
        try {
            LiveChatUtil.hideKeyboard(chatViewHolder.getMessageEditText())
            val fragment = ImageViewerFragment()
            val bundle = Bundle()
            bundle.putString("chat_id", chat?.chid)
            bundle.putString("message_id", message.id)
            bundle.putLong("time", message.serverTime)
            // A sender id starting with "$" gets its display name from StringIds.w1 instead of
            // from the message.
            if(message.sender?.startsWith("$") == true && NullChecks.isNotNull(context)){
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
            if(NullChecks.isNotNull(activity)) {
                activity?.supportFragmentManager?.beginTransaction()?.setReorderingAllowed(true)
                    ?.add(ViewIds.W, fragment, ImageViewerFragment::class.java.name)
                    ?.addToBackStack(ImageViewerFragment::class.java.name)?.commit()
            }

        } catch (e: Exception) {
            LiveChatUtil.log(e)
        }
    }

    /**
     * Every edit refreshes the send button. When disconnected, a reconnect is requested and no
     * draft work is done. For status 2 the draft loop is kicked only while draftText is empty,
     * that is before the first draft goes out; after that the loop keeps itself running.
     */
    override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
        updateSendButton(false)
        if (ConnectionManager.getConnectionState() != ConnectionManager.ConnectionState.CONNECTED) TimeUtil.reconnect() else if (NullChecks.isNotNull(chat)) {
            if (chat?.getStatus() == 2 && draftText.isEmpty() && NullChecks.isNotNull(typingDraftHandler)) {
                typingDraftHandler?.removeMessages(REFRESH_MSG_WHAT)
                typingDraftHandler?.sendEmptyMessage(REFRESH_MSG_WHAT)
            }
        }
    }

    override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}

    override fun afterTextChanged(etInput2: Editable) {}

    /**
     * Stops the on-screen countdowns and keeps the typed text as a draft. launchResumeCoroutine
     * later restarts the timers from the start times stored on the chat.
     */
    override fun onPause() {
        super.onPause()
        LiveChatUtil.hideKeyboard(chatViewHolder.getMessageEditText())
        UiUtils.setChatOpen(false, "temp_chid")
        waitingTimer?.cancel()
        queueTimer?.cancel()
        bottomViewHolder?.cancel()
        saveDraft()
        MediaFileUtils.release()
    }

    override fun onResume() {
        super.onResume()
        launchResumeCoroutine()
    }

    /**
     * Runs the cleanup for leaving the chat and always returns false, so the back press is never
     * consumed here.
     */
    override fun onBackPressed(): Boolean {
        try {
            LiveChatUtil.removeCurrentChatPKID()
            LiveChatUtil.triggerChatListener("CHATVIEW_CLOSE", chat)
            if (NullChecks.isNotNull(chat) && chat?.getStatus() != 4) {
                // The unread count is reset on the IO dispatcher, except while chat consent is
                // still required.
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
        // ChatStateNotifier is notified even when an exception was logged above.
        ChatStateNotifier.notifyChange()
        return false
    }

    fun clearConvId() {
        convId = null
    }

    /**
     * Handles press-and-hold recording on the send button, where updateSendButton installs this
     * listener. With any text in the input it returns false, so the normal click can send the text
     * instead.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val isBlank = isInputBlank()
        if (!isBlank) return false
        val rawX = event.rawX.toInt()
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // On API 23 and above without RECORD_AUDIO, the press only asks for permission and
                // is consumed. No recording starts until a later press after the grant.
                if (NullChecks.isNotNull(activity) && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                    && ContextCompat.checkSelfPermission(requireActivity(), "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED
                ) {
                    if (PermissionUtil.shouldShowRationale("android.permission.RECORD_AUDIO")) {
                        PermissionUtil.showPermissionDialog(activity, 305, resources.getString(StringIds.record_audio_permission))
                            .setOnDismissListener { onDialogDismissed(it) }
                    } else {
                        permissionLauncher2.launch("android.permission.RECORD_AUDIO")
                    }
                    return true
                }
                // The recording strip replaces the text input, which turns invisible but keeps its
                // space.
                chatViewHolder.getRecordingLayout().visibility = View.VISIBLE
                chatViewHolder.getRecordImageView().setColorFilter(
                    ThemeUtils.resolveColor(chatViewHolder.getRecordImageView().context, ColorIds.record_icon_tint),
                    PorterDuff.Mode.SRC_ATOP
                )
                chatViewHolder.getMessageInputLayout().visibility = View.INVISIBLE
                recordStartX = event.rawX.toInt()
                // A quarter of the screen width. ACTION_MOVE fades the slide layout against this
                // distance.
                slideCancelDistance = UiUtils.getScreenWidth() / 4
                startVoiceRecording()
                return true
            }

            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                // Captured before stopVoiceRecording, which clears isRecording.
                val wasRecording = isRecording
                stopVoiceRecording()
                // The recording is uploaded only when wasRecording is true and getRecordedSeconds() is
                // at least 1. In every other case the UI is just reset below.
                if (wasRecording && getRecordedSeconds() >= 1) {
                    // If the chat reached status 4 during the hold, the recording is dropped
                    // without being uploaded.
                    if (NullChecks.isNotNull(chat) && chat?.getStatus() == 4) {
                        resetChatViewAnimation()
                        resetQueueState()
                        return true
                    }
                    val pathSegment = recordingUri?.path
                    val recordingFile =
                        if (NullChecks.isNotNull(pathSegment)) recordingUri?.path?.let { File(it) } else null

                    if (NullChecks.isNotNull(pathSegment))
                        MediaScannerConnection.scanFile(
                            activity,
                            arrayOf(recordingFile?.absolutePath),
                            null
                        ) { path, uri -> onScanCompleted(path, uri) }

                    val mime = MobilistenUtil.Files.getMimeType(recordingUri)
                    var fname = AttachmentUtils.getFileNameFromUri(recordingUri)
                    // Name shown for the message: the file name up to its last underscore plus
                    // ".mp3", so "clip_12345.mp3" becomes "clip.mp3". A name with no underscore is
                    // kept whole before ".mp3" is added.
                    val ext = fname.lastIndexOf("_").let { if (it < 0) fname.length else it }
                    fname = fname.substring(0, ext) + ".mp3"

                    try {
                        val t = TimeUtil.getServerTime()
                        val newRecordFile =
                            recordingFile?.let {
                                // The stored file is renamed in the same folder to its name up to
                                // the last underscore, then "_", the server time and ".mp3".
                                // "Voice_message-x_12345" with server time 67890 becomes
                                // "Voice_message-x_67890.mp3".
                                val end = it.nameWithoutExtension.lastIndexOf("_").let { index -> if (index < 0) it.nameWithoutExtension.length else index }
                                File(it.parentFile?.absolutePath.toString() + "/" + it.nameWithoutExtension.substring(0, end) + "_" + t + ".mp3")
                            }
                        newRecordFile?.createNewFile()
                        if (NullChecks.isNotNull(newRecordFile) && recordingFile != null && recordingFile.exists())
                            recordingFile.renameTo(newRecordFile)
                        // The size falls back to 0 when no recording file could be derived from
                        // recordingUri.
                        uploadFile(null, newRecordFile, mime, newRecordFile?.length() ?: 0L, fname, t, true)
                    } catch (e:Exception) {
                        LiveChatUtil.log(e)
                    }

                }
                // Every release that did not return early ends here: the recording clock and queue
                // text are cleared and the input animation is reset.
                resetQueueState()
                resetChatViewAnimation()
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                // A move to the right by more than half a pixel tells voiceRecorder the finger is
                // not sliding left.
                if (NullChecks.isNotNull(voiceRecorder)) {
                    val dx = event.rawX - recordStartX
                    if (dx > 0.5) voiceRecorder?.setSlidingLeft(false) else voiceRecorder?.setSlidingLeft(true)
                }
                // moveX is positive when the finger is left of where it went down. In LTR only
                // leftward moves count toward cancelling and in RTL only rightward ones, and the
                // slide layout follows the finger by -moveX.
                val moveX = (recordStartX - event.rawX).toInt()
                val isRTL = MobilistenUtil.isRtl()
                if ((isRTL && moveX < 0) || (!isRTL && moveX > 0)) {
                        chatViewHolder.getRecordSlideLayout().x = -moveX.toFloat()
                        // Opacity fades linearly as the finger slides toward the cancel threshold.
                        // With a 1080 px wide screen, slideCancelDistance is 270, so a 135 px slide gives
                        // alpha (270 - 135) / 270 = 0.5, and 270 px or more gives 0, which
                        // cancels.
                        val alpha = (slideCancelDistance - abs(moveX)).toFloat() / slideCancelDistance
                        // Reaching the threshold, or the chat reaching status 4 mid-slide, cancels
                        // the recording without an upload.
                        if (alpha <= 0 || (NullChecks.isNotNull(chat) && chat?.getStatus() == 4)) {
                            // When isRecording is false, nothing is stopped or reset here; the move
                            // is only consumed.
                            if (!isRecording) return true
                                try {
                                    if (NullChecks.isNotNull(activity)) {
                                        val v =
                                            activity?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                                        // A 150 ms buzz: from API 26 a VibrationEffect with
                                        // amplitude 10 on the 1 to 255 scale, and the plain
                                        // duration call on older versions.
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
                                // stopVoiceRecording runs before the synthetic release. If that
                                // release reaches onTouch, its wasRecording is false and nothing
                                // is uploaded.
                                stopVoiceRecording()
                                resetQueueState()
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
                    // Moving back toward or past the start point puts the slide layout back at
                    // rest with full opacity.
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

    /**
     * Renders the end-chat countdown with the number coloured red. The span starts at the index of
     * "%1$s" in the raw template and covers as many characters as i has digits, so i = 45 colours
     * two characters. Nothing happens while the chat has no timer end time.
     */
    override fun onTick(i: Int) {
            if (NullChecks.isNotNull(chat) && chat?.getTimerEndTime() != 0L) {
                chatViewHolder.getEndChatTimerLayout().visibility = View.VISIBLE
                val currentval = resources.getString(StringIds.end_chat_timer)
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

    /**
     * Stamps the queue start with the server time and syncs the chat. After DELAY_IN_MILLI_SEC
     * (2,000 ms) it starts the countdown on the UI thread from position × queueEndTime. The
     * java.util.Timer is not tied to the lifecycle, which is why the callback checks activity and
     * chat again.
     */
    override fun onQueueStarted() {
        chatViewHolder.getQueueTextView().text = resources.getString(StringIds.queue_waiting)
        chat?.apply {
            setQueueStartTime(TimeUtil.getServerTime().toLong())
        }
        ChatProvider.syncConversation(chat)
        Timer().schedule(
            object : TimerTask() {
                override fun run() {
                    if (NullChecks.isNotNull(activity) && NullChecks.isNotNull(chat)) {
                        activity?.runOnUiThread {
                            // Example: position 3 with queueEndTime 60 passes 180 to
                            // startQueueTimer, which multiplies the remaining value by 1,000 to
                            // get milliseconds.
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

    /**
     * Creates the adapter and the reversed layout, then finds the chat and loads its first page of
     * messages on the IO dispatcher.
     */
    private suspend fun initializeRecyclerView(convId: String?, chatId: String?) {
        // reverseLayout true: position 0 is drawn at the bottom and holds the newest message,
        // which is why scrollToBottom scrolls to 0.
        layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, true)
        val messagesList = emptyList<Message>()
        val chatObj = salesIQChat
        // A freshly built manager reports the default stackFromEnd, which is false.
        val stackFromEnd = layoutManager!!.stackFromEnd
        adapter = MessageAdapter(messagesList, chatObj, stackFromEnd, this).also { it.setListener(this) }

        chatViewHolder.recyclerView.layoutManager = layoutManager
        chatViewHolder.recyclerView.adapter = adapter
        chatViewHolder.recyclerView.addOnScrollListener(scrollListener)

        withContext(Dispatchers.IO) {
            // A conversation id, when given, takes precedence over the chat id.
            salesIQChat = if (NullChecks.isNotNull(convId)) LiveChatUtil.getChatFromConvID(convId) else LiveChatUtil.getChat(chatId)

            // Status 7 chats are loaded even without a visitor id
            if (NullChecks.isNotNull(salesIQChat?.visitorid) || salesIQChat?.status == 7) {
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

        // A sync is requested for any chat found, even when loadMessages above was skipped for
        // lack of a visitor id.
        salesIQChat?.let { chatViewModel.syncMessages(it.convID, chatId = it.chid) }
    }

    /**
     * Starts three collectors on lifecycleScope. collectLatest cancels the handling of an older
     * value when a newer one arrives, so only the latest list or sync state is fully processed.
     */
    private fun collectDataFromViewModel() {
        lifecycleScope.launch {
            chatViewModel.getMessageListUpdates().collectLatest { messageListUpdateCoroutine(it, this@ChatFragment) }
        }

        lifecycleScope.launch {
            chatViewModel.syncedMessageData.collectLatest { syncedMessagesCoroutine(it, this@ChatFragment) }
        }

        lifecycleScope.launch {
            chatViewModel.getMessageProgress().collect(MessageProgressCollector(this@ChatFragment))
        }

        // A plain list callback that updates without clearing, taking the setMessages plus
        // notifyDataSetChanged path, and only while a chat is loaded.
        chatViewModel.setMessagesListener { messages: List<Message> ->
            if (NullChecks.isNotNull(salesIQChat)) updateMessages(messages, false)
        }
    }

    // ALL FUNCTION FOR UTILITY AND HELPER
    private fun isInputBlank(): Boolean {
        // trim { it <= ' ' } drops leading and trailing control characters and spaces, as Java's
        // String.trim does.
        return chatViewHolder.messageEditText.text.toString().trim { it <= ' ' }.isEmpty()
    }

    /**
     * Pushes a message list into the adapter, adding null rows where unsynced history can still
     * load, and then refreshes the input state and the hand-off prompt.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun updateMessages(latestMessages: List<Message>, shouldClear: Boolean = true) {
        // The adapter is rebound to chat when it has none or shows a different chid.
        adapter?.let { adapter ->
            if (adapter.chat == null || chat?.chid != adapter.chat?.chid) {
                if (chat.isValid()) {
                    adapter.setChat(chat)
                }
            }
            // Recorded before the data changes: true only when position 0, the newest message, is
            // the first visible row.
            var isRecyclerAtTop = false
            if (layoutManager.isValid()) {
                layoutManager?.let {
                    isRecyclerAtTop = it.findFirstVisibleItemPosition() == 0
                }
            }
            val messages = latestMessages.toMutableList<Message?>()
            // Null rows are added only for statuses other than 1, 5 and 6. A null at the end marks
            // the top, which is the oldest side, and a null at index 0 marks the bottom, the
            // newest side.
            if (chat?.status.isValid() && chat?.status != 1 && chat?.status != 6 && chat?.status != 5) {
                val isTopSyncComplete = getChatViewModel().syncedMessageData.value.isTopSyncCompleted
                // No top null row once the lowest sequenceId in the list is 1. Ids 5 to 20 with an
                // incomplete top sync add one, and so does an empty list, because its first
                // element is null.
                val requiresTopSync =
                    isTopSyncComplete == false &&
                        latestMessages.sortedBy { it.sequenceId }.firstOrNull()?.sequenceId != 1L
                if (requiresTopSync) {
                    messages.add(null)
                }
                // An incomplete bottom sync adds a null at index 0, the newest end.
                if (getChatViewModel().syncedMessageData.value.isBottomSyncCompleted.not()) {
                    messages.add(0, null)
                }
            } else if (ChatStateHolder.getWaitingChatDetails()?.botId.isValid() || ChatStateHolder.getPendingWaitingChatDetails()?.botId.isValid()) {
                // While a bot trigger is pending, a skeleton bot row is placed at index 0, the
                // newest slot. It has isSkeleton set, sender "bot", and the current time as its
                // stamp.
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

            val recyclerViewLayoutState = chatViewHolder.recyclerView.layoutManager?.onSaveInstanceState()
            // With shouldClear true the list is replaced through replaceMessages. With false it is
            // set directly and every row is redrawn.
            if (shouldClear) adapter.replaceMessages(messages) else {
                adapter.setMessages(messages)
                this.adapter?.notifyDataSetChanged()
            }
            // The saved state is restored only when findFirstVisibleItemPosition() reported 0 before the update; otherwise
            // the list keeps wherever the update left it.
            if (isRecyclerAtTop) {
                chatViewHolder.recyclerView.layoutManager?.onRestoreInstanceState(recyclerViewLayoutState)
            }

            // With chatId "temp_chid" the content and composer show even when there are no rows.
            // Otherwise an empty adapter shows the waiting view and hides the composer.
            if (("temp_chid" == chatId) || ((adapter.itemCount) != 0)) {
                chatViewHolder.contentView.visibility = View.VISIBLE
                chatViewHolder.emptyView.visibility = View.GONE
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

    /**
     * Switches to the locally stored "trigger_temp_chid" chat. Messages are loaded by that chat id
     * alone, and then the same resume steps as onResume run.
     */
    internal suspend fun loadTriggeredChat() {
        withContext(Dispatchers.IO) {
            chat = LiveChatUtil.getChat("trigger_temp_chid")
        }
        if (chat.isValid()) {
            adapter?.setChat(chat)
            convId = chat?.convID
            chatId = chat?.chid
            getChatViewModel().loadMessages(null, chatId = "trigger_temp_chid")
            launchResumeCoroutine()
        }
    }

    /**
     * Runs the resume steps in one main-thread coroutine. It resets the queue display and
     * refreshes the input state and foreground flags. Then, only when a chat exists, it handles
     * read receipts, local read marking, the timers, the draft and setupViews.
     */
    private fun launchResumeCoroutine() {
        lifecycleScope.launch {
            resetInputState()
            updateChatState()
            UiUtils.setChatForeground(true)
            UiUtils.setNotificationsPaused(false)
            UiUtils.getHelper()?.setUnreadVisible(true)
            // Status 4 chats are not marked as open. With no chat, the flag is set for
            // "temp_chid".
            if (!(chat != null && chat?.status == 4)) {
                val channel =
                    if (NullChecks.isNotNull(chat)) chat?.chid else "temp_chid"
                UiUtils.setChatOpen(true, channel)
            }

            // Everything below needs a chat; the foreground and open flags above are already set.
            if (chat == null) {
                return@launch
            }

            readMessageInServerIfPossible()

            // ChatProvider.markRead runs on the IO dispatcher and is skipped for status 4.
            if (chat?.status != 4) {
                withContext(Dispatchers.IO) {
                    ChatProvider.markRead(
                        chat
                    )
                }
            }

            // For status 2, the end-chat countdown restarts from the stored timer start and end.
            if (chat?.status == 2) {
                startEndChatTimer(
                    chat!!.timerStartTime,
                    LiveChatUtil.getInteger(chat!!.timerEndTime)
                )
            }

            // Statuses 1, 5 and 2 show the queue countdown when canShowQueue allows it. Otherwise
            // statuses 1 and 5 use the waiting countdown, which needs both a positive start time
            // and a positive configured waiting time.
            if (chat?.status == 1 || chat?.status == 5 || chat?.status == 2) {
                if (chat!!.canShowQueue()) {
                    startQueueTimer(
                        this@ChatFragment,
                        chat!!.queueStartTime,
                        LiveChatUtil.getInteger(
                            chat!!.queuePosition * chat!!.queueEndTime
                        )
                    )
                } else if (chat?.status != 2) {
                    if (chat!!.waitingTimerStartTime > 0 && LiveChatUtil.getEmbedWaitingTime() > 0) {
                        startWaitingTimer(
                            this@ChatFragment,
                            chat!!.waitingTimerStartTime,
                            LiveChatUtil.getEmbedWaitingTime()
                        )
                    }
                }
            }

            // A non-empty stored draft is put back into the input, with the caret at the end.
            if (NullChecks.isNotNull(chat?.draft) && chat!!.draft.isNotEmpty()) {
                prefillInputText(
                    chatViewHolder.messageEditText,
                    chat?.draft
                )
            }
            setupViews()
        }
    }

    /**
     * Sets up the input area for the chat's status. Statuses 3 and 4 hide or keep the input and
     * may offer reopening. Other statuses enable or disable the input through shouldDisableInput.
     * The advertise badge is shown or hidden last.
     */
    internal fun updateChatState() {
        if (chat?.getStatus() in listOf(4, 3)) {
            // After a send from this screen, both input bars are hidden, the text watcher is
            // removed and the keyboard is closed.
            if (isChatStarted) {
                chatViewHolder.bottomLayout.visibility = View.GONE
                chatViewHolder.alternateBottomLayout.visibility = View.GONE
                chatViewHolder.messageEditText.removeTextChangedListener(this)
                LiveChatUtil.hideKeyboard(chatViewHolder.bottomLayout)
            }
            // Not started on this screen, the input stays for a new question: watched as an open chat's is.
            if (!isChatStarted) {
                // Removing first keeps exactly one registration, because TextView lets the same
                // watcher be added twice.
                chatViewHolder.messageEditText.removeTextChangedListener(this)
                chatViewHolder.messageEditText.addTextChangedListener(this)
                updateSendButton(false)
            }
            // Reopening is offered only when it is enabled, the multiple-chat restriction does not
            // apply, and a message was sent on this screen.
            if (LiveChatUtil.isReopenEnabled() && !LiveChatUtil.checkMultipleChatRestriction() && isChatStarted) {
                chatViewHolder.reopenLayout.setVisibility(View.VISIBLE)
                chatViewHolder.reopenButton.setOnClickListener {
                    // The click clears isChatStarted, so later calls to updateChatState keep the
                    // input usable. It also reconnects if needed and brings the input bar back
                    // with focus and keyboard.
                    isReopened = true

                    isChatStarted = false
                    val isConnected = ConnectionManager.getConnectionState() == ConnectionManager.ConnectionState.CONNECTED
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
            // Unless isRecording is set, the regular input bar is shown and the alternate one
            // hidden.
            if (!isRecording) {
                chatViewHolder.bottomLayout.visibility = View.VISIBLE
                chatViewHolder.alternateBottomLayout.visibility = View.GONE
                chatViewHolder.messageInputLayout.setVisibility(View.VISIBLE);
            }
            // A disabled input is dimmed to 0.38 alpha and stops watching text. The last message
            // then picks the hint: a pending action or an input card clears the text and sets its
            // own hint.
            if (shouldDisableInput()) {
                LiveChatUtil.hideKeyboard(chatViewHolder.bottomLayout)
                chatViewHolder.messageInputLayout.setAlpha(0.38F)
                chatViewHolder.messageEditText.removeTextChangedListener(this)
                chatViewHolder.messageEditText.setEnabled(false)
                updateSendButton(true)
                // getLastMessage answers through a callback. The rows are redrawn in every case,
                // and once more when a hint was set.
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
                // A pending bot trigger keeps the input disabled even when shouldDisableInput
                // would allow it.
                if (ChatStateHolder.getWaitingChatDetails()?.botId == null) {
                    chatViewHolder.messageInputLayout.setAlpha(1F)
                    chatViewHolder.messageEditText.setEnabled(true)
                } else {
                    chatViewHolder.messageEditText?.setEnabled(false)
                    chatViewHolder.messageInputLayout?.setAlpha(0.38F)
                }
                chatViewHolder.messageEditText.addTextChangedListener(this);
                // The stored draft is written into the input each time this branch runs for a chat
                // whose status is not 4.
                if (chat != null && chat?.getStatus() != 4 && !chat?.getDraft().isNullOrEmpty()) {
                    prefillInputText(chatViewHolder.messageEditText, chat?.getDraft())
                }
                chatViewHolder.messageEditText.setHint(StringIds.messageInputHint)
                updateSendButton(false)
            }
            updateChatViewHolder()
        }
        // The advertise badge shows, when allowed, for any chat not in status 3 or 4, or when
        // there is no chat at all. The list is then scrolled to position 0 so the newest row is in
        // view.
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

    /**
     * Starts loading the server conversation. A chat without a department id only logs and shows a
     * general failure toast.
     */
    private fun loadChatConversation(chat: SalesIQChat) {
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

    /**
     * Refreshes the whole screen in a fixed order: chat-open flag, input state, queue reset,
     * attach button, queue layout and banner.
     */
    internal fun setupViews() {
        // Keeps the current open flag but registers it again under the chat's id, or under
        // "temp_chid" when there is no chat.
        val chatOpen = UiUtils.isChatOpen()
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

    /**
     * Starts a countdown only when time remains. Any old one is cancelled first, so two queue
     * countdowns never run at once. A remaining value of 90 gives a 90,000 ms countdown with
     * one-second ticks.
     */
    internal fun startQueueTimer(time: Long, position: Int) {
        if (LiveChatUtil.getTimeRemaining(time, position) > 0) {
            if (isValid(queueTimer)) {
                queueTimer?.cancel()
            }
            queueTimer = ChatInputHolder((LiveChatUtil.getTimeRemaining(time, position) * 1000).toLong(), 1000L)
                .apply { setListener(this@ChatFragment) }
            queueTimer?.start()
        }
    }

    /**
     * With setBanner false the banner is hidden. When banners are disabled, only the attender name
     * is updated and visibility is left alone.
     */
    internal fun updateBannerVisibility(setBanner: Boolean = false, attenderName: String? = null) {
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
                    // The banner stays for 4,000 ms, fades out, and is gone after another 300 ms.
                    // The coroutine ends early if the fragment's lifecycle ends.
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

    /**
     * Decides how a chat with a first message begins. An unavailable department with a waiting
     * time retries joining, a chat with no department runs the form, and a chat with a department
     * sends its pending message and loads the conversation.
     */
    private fun startNewConversation(chat: SalesIQChat?, selectedMessage: Message?, waitForTrigger: Boolean) {
        lifecycleScope.launch {
            chatViewHolder.messageEditText.setText("")
            if (isValid(chat)) {
                var message = selectedMessage
                // With waitForTrigger set, the given message is added to the list first.
                // openChatWithMessage passes its isOnlyQues flag into this parameter.
                if (waitForTrigger && message != null) {
                    getChatViewModel().addMessage(message)
                }
                val dept = DepartmentUtil.getDepartment(chat.deptid)
                // Without a message, the chat's latest one is used. When none exists, the method
                // stops after the availability check.
                if (message == null) {
                    message = getChatViewModel().getLatestMessage(chat.chid)
                }
                if (isValid(dept) && !dept.isAvailable && LiveChatUtil.getEmbedWaitingTime() > 0L) {
                    LiveChatUtil.setFormContextCompleted()
                    retryJoinChat(chat.chid)
                    return@launch
                }
                if (!isValid(message)) {
                    return@launch
                }
                // Without a department, known departments go straight to the form, masked only for
                // the trigger chat. Otherwise a form configuration sync chooses between loading
                // the only department's conversation and running the form.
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
                // When the pending send fails, the form context and conversation are left alone
                // and nothing more happens.
                val sentMessage = getChatViewModel().sendPendingMessage(null, chat.chid)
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

    /**
     * Turns the dismissed record-audio dialog into a cancelled result for request 305 through
     * onActivityResult.
     */
    private fun onDialogDismissed(di: DialogInterface) {
        onActivityResult(305, Activity.RESULT_CANCELED, null)
    }

    /**
     * Starts the recording clock from now with an empty label. The first tick is posted at once,
     * and each later one 100 ms after the one before.
     */
    private fun resetRecordingTimer() {
        recordingStartTime = System.currentTimeMillis()
        elapsedCount = 0
        isRecordingTimerRunning = true
        chatViewHolder.timerView.text = ""
        recordingTimerHandler?.sendEmptyMessage(0)
    }

    /**
     * Stops the ticks but keeps elapsedCount, so the release path can still read the recorded
     * length.
     */
    private fun cancelRecordingTimer() {
        recordingStartTime = 0L
        isRecordingTimerRunning = false
        recordingTimerHandler?.removeMessages(0)
    }

    private fun startVoiceRecording() {
        isRecording = true
        resetRecordingTimer()
        lastTimestamp = TimeUtil.getCurrentTime()
        // The default name is the timestamp plus ".mp3". With an attender name, the date pattern
        // is used instead; its quoted tail is literal text ending in "_<timestamp>.mp3", and that
        // last underscore is where onTouch later cuts the name.
        var path = "$lastTimestamp.mp3"
        chat?.let { chat ->
            if (isValid(chat.attenderName)) {
                val simpleDateFormat = SimpleDateFormat("yyyyMMdd-hh_mm_ssaaa'_" + lastTimestamp + ".mp3'", Locale.ENGLISH)
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = lastTimestamp!!
                path =  "Voice_message-" + simpleDateFormat.format(calendar.time)
            }
        }
        // The file is created in the attachment cache folder. A failure to create it is only
        // logged.
        val outputFile = File(AttachmentUtils.fileCache.directory, path)
        if (!outputFile.exists()) {
            try {
                outputFile.createNewFile()
            } catch (e2: IOException) {
                LiveChatUtil.log(e2)
            }
        }
        recordingUri = Uri.fromFile(outputFile)
        // voiceRecorder is created with the visualizer view, then given the output path, prepared,
        // marked as recording and started, in that order.
        voiceRecorder = ChatPreferences.create(
            chatViewHolder.audioVisualizerView,
            activity
        )
        voiceRecorder?.setOutputFile(outputFile.absolutePath)
        voiceRecorder?.prepare()
        voiceRecorder?.setRecording(true)
        voiceRecorder?.start()
    }

    /**
     * Stops the clock and clears isRecording on every call. voiceRecorder is stopped, released and
     * set to null only when it exists, so a second call leaves it alone.
     */
    private fun stopVoiceRecording() {
        cancelRecordingTimer()
        isRecording = false
        if (isValid(voiceRecorder)) {
            voiceRecorder?.stop()
            voiceRecorder?.release()
            voiceRecorder = null
        }
    }

    /**
     * A hand-off prompt applies only to a status 2, bot-attended chat whose last message is a bot
     * message with canHandOff that is not a typing indicator (isTyping null). The flag is reset
     * first, so every other case hides the prompt.
     */
    private fun updateHandOffVisibility(messages: List<Message>) {
        handOffVisible = false
        var message:Message? = null
        if (chat?.status == 2 && chat?.isBotAttender == true) {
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
        // The prompt layout shows only while both handOffVisible and ChatSettings.isDarkMode() are
        // true. Stored texts are applied only when they are non-empty.
        if (handOffVisible && ChatSettings.isDarkMode())  {
            chatViewHolder.handOffLayout.visibility = View.VISIBLE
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

    /**
     * Does nothing offline. The prompt is hidden as soon as the request is sent, and the callback
     * shows it again on the main thread when the response code is not 200.
     */
    private fun onHandOffClick(view:View) {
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
            chatViewHolder.handOffLayout.visibility = View.GONE
        }
    }

    /**
     * Applies the language chosen in [LiveChatUtil] to the default [Locale] and the fragment's resources.
     */
    private fun applyLanguageLocale() {
        try {
            val selectedLanguage = LiveChatUtil.getLanguage()
            // A null or blank language leaves the locale untouched.
            if (selectedLanguage?.trim().isNullOrEmpty()) return
            // "zh_TW" in any case maps to Locale("zh", "TW"), and "id" maps to the legacy Java
            // code "in". Anything else is used whole as the language, so "fr" gives French, while
            // "pt_BR" becomes the language tag "pt_br" with no country.
            val localeToUse = when {
                selectedLanguage.equals(
                    "zh_TW",
                    ignoreCase = true
                ) || selectedLanguage.equals("zh_tw", ignoreCase = true) -> {
                    Locale("zh", "TW")
                }

                selectedLanguage.equals("id", ignoreCase = true) -> {
                    Locale("in")
                }

                else -> {
                    Locale(selectedLanguage)
                }
            }

            // Locale.setDefault changes the default for the whole process, not just for this
            // screen.
            Locale.setDefault(localeToUse)
            val configuration = Configuration().apply {
                locale = localeToUse
            }
            resources.updateConfiguration(configuration, null)
        } catch (ex: Throwable) {
            LiveChatUtil.log(ex)
        }
    }

    /**
     * Marks the first unread operator message as read on the server while the chat is in progress.
     */
    internal fun readMessageInServerIfPossible() {
        // Runs on CoroutineProvider's scope. It picks the first message, in list order, from
        // someone other than the visitor that is unread, not from a bot, and has a uniqueID
        // containing an underscore. Only that one message is marked read, and only for a status 2
        // chat with a visitor id when read receipts are allowed.
        CoroutineProvider.scope().launch {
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
        // Either copy of the waiting details is enough. The missing one is filled from the other,
        // so both name the same bot.
        if ((activeInjectedRequest ?: ChatStateHolder.getPendingWaitingChatDetails()) != null) {
            if (ChatStateHolder.getWaitingChatDetails() == null) {
                ChatStateHolder.setWaitingChatDetails(ChatStateHolder.getPendingWaitingChatDetails())
            } else if (ChatStateHolder.getPendingWaitingChatDetails() == null) {
                ChatStateHolder.setPendingWaitingChatDetails(ChatStateHolder.getWaitingChatDetails())
            }
            // The input is greyed to 0.5 alpha and disabled while waiting. The job is also
            // registered in CoroutineProvider.ActiveJobs.
            CoroutineProvider.ActiveJobs.add(
                lifecycleScope.launch {
                    chatViewHolder.messageEditText?.isEnabled = false
                    chatViewHolder.messageInputLayout.alpha = 0.5f
                }
            )
            // If not cancelled within 5,000 ms, the wait logs a timeout event, records the bot's
            // actions as delayed and enables the input again.
            triggeredChatWaitJob = lifecycleScope.launch {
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
                ChatStateHolder.getWaitingChatDetails()?.botId?.let { botId ->
                    UTSUtil.updateBotTriggeredActionsList(
                        botId,
                        UTSUtil.ActionState.Delayed,
                        UTSUtil.getCustomActions(botId)
                    )
                }
                chatViewHolder.messageEditText?.isEnabled = true
                chatViewHolder.messageInputLayout.alpha =1f
            }
            triggeredChatWaitJob?.invokeOnCompletion {
                // A null cause means the wait ran to its end with a bot still pending, so the
                // fallback toast is shown. The waiting details are cleared whether the wait
                // finished or was cancelled.
                if (it == null && ChatStateHolder.getWaitingChatDetails()?.botId.isNotNull()) {
                    MobilistenUtil.showToast(R.string.livechat_visitor_fallback_message, Toast.LENGTH_SHORT)
                }
                ChatStateHolder.setWaitingChatDetails(null)
                if (chat.isNull()) {
                    updateMessages(emptyList(), false)
                }
            }
            // With no chat yet, an empty update runs straight away, so the input state and
            // hand-off state apply during the wait.
            if (chat.isNull()) {
                updateMessages(emptyList(), false)
            }
        } else {
            // With no pending trigger, a "bot_id" argument switches the screen to the stored
            // trigger chat.
            if (arguments?.getString("bot_id") != null) {
                loadTriggeredChat()
            }
        }
    }

    /**
     * Shows the queue position as two digits, so 3 becomes "03" and 12 stays "12". The queue
     * countdown restarts only when start time, end time and position are all positive; otherwise
     * the queue view is hidden and its countdown cancelled. The options menu is then rebuilt for
     * the current status.
     */
    internal fun resetInputState() {
        run {
            if (isNotNull(chat) && chat?.canShowQueue() == true) {
                chatViewHolder.queueLayout.visibility = View.VISIBLE
                val queuePositionText =
                    DecimalFormat("00").format(LiveChatUtil.getLong(chat?.queuePosition))
                chatViewHolder.queuePositionText.text = queuePositionText
                if (chat!!.queueStartTime > 0 && chat!!.queueEndTime > 0 && chat!!.queuePosition > 0) {
                    val queueStart = chat!!.queueStartTime
                    val queueDuration = chat!!.queuePosition * chat!!.queueEndTime
                    startQueueTimer(
                        queueStart,
                        LiveChatUtil.getInteger(queueDuration))
                } else {
                    chatViewHolder.queueLayout.visibility = View.GONE
                    if (isNotNull(queueTimer)) {
                        queueTimer?.cancel()
                    }
                }
            } else {
                chatViewHolder.queueLayout.visibility = View.GONE
                if (isNotNull(queueTimer)) {
                    queueTimer?.cancel()
                }
            }
        }
        if (isNotNull(activity)) {
            activity?.invalidateOptionsMenu()
        }
    }

    /**
     * Clears the recording start, the tick count and the queue time text. Because it zeroes
     * elapsedCount, onTouch calls it only after getRecordedSeconds has been read.
     */
    private fun resetQueueState() {
        recordingStartTime = 0L
        elapsedCount = 0
        chatViewHolder.queueTimeText.text = ""
    }

    /**
     * Builds the consent dialog. With a policy URL, the learn-more text follows the description
     * after one space and the link covers it, so a 30-character description puts the link from
     * index 31 to the end. Cancel and Decline both put the question back into the input.
     */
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

        if (TextUtils.isEmpty(chatPolicy)) {
            consentDescriptionTextView?.text = consentDescription
        } else {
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
        dialogBuilder?.setOnCancelListener {
            val messageEditText: EditText = chatViewHolder.messageEditText
            prefillInputText(messageEditText, question)
        }
        dialogBuilder?.setPositiveButton(StringIds.gdpr_consent_accept, onDialogClickListener)
        // Decline also shows the text section, hides the attachment strip, recolours the attach
        // button and, when form properties exist, starts the form with masking.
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
        dialog?.setOnShowListener { applyDialogButtonColors(dialog) }
        dialog?.show()
    }

    /**
     * Starts the end-chat countdown from the remaining time. A negative remainder hides the timer
     * instead, while a remainder of zero still starts a 0 ms countdown.
     */
    internal fun startEndChatTimer(startDate: Long, timeout: Int) {
        val endtime = LiveChatUtil.getTimeRemaining(startDate, timeout)
        if (isValid(endChatTimer)) {
            endChatTimer?.cancel()
        }
        if (endtime < 0) {
            hideEndChatTimer()
            return
        }
        var millis = endtime * 1000
        // endtime is at least 0 here, so millis only turns negative if the multiplication
        // overflows; in that case the countdown becomes effectively endless.
        millis = if (millis < 0) Long.MAX_VALUE else millis
        val countDownTimer = ChatFooterHolder(millis, 1000L)
        endChatTimer = countDownTimer
        countDownTimer.setListener(this)
        endChatTimer?.start()
    }

    /**
     * Stores non-blank input as the chat's draft; blank input leaves any earlier draft in place.
     * Skipped for status 4 and while chat consent is still required.
     */
    private fun saveDraft() {
        if (isValid(salesIQChat) && salesIQChat?.status != 4 && !LiveChatUtil.requireChatGDPRConsent()) {
            val draft = chatViewHolder.messageEditText.text.toString()
            if (draft.trim { it <= ' ' }.isNotEmpty()) {
                salesIQChat?.draft = draft
                ChatProvider.syncConversation(salesIQChat)
            }
        }
    }

    /**
     * Puts the chat layout back at x 0 with full opacity, hides the banner, shows the progress
     * layout and resets the chat icon's scale at once with a 0 ms animation.
     */
    private fun resetChatViewAnimation() {
        updateSendButton(false)
        chatViewHolder.chatLayout.x = 0f
        chatViewHolder.chatLayout.alpha = 1f
        chatViewHolder.bannerView.visibility = View.GONE
        chatViewHolder.progressLayout.visibility = View.VISIBLE
        chatViewHolder.chatIcon.animate()
            .scaleX(1.0f)
            .setDuration(0)
            .start()
        chatViewHolder.chatIcon.animate()
            .scaleY(1.0f)
            .setDuration(0)
            .start()
    }

    /**
     * Adds the form prompt to the list. With visitor info, one prompt message asks for the field
     * its input names. Without it, a titled message and an inline form row are added. isMasked
     * decides whether the chat's own attender is shown as the sender.
     */
    @Suppress("SameParameterValue")
    private fun sendFormMessage(isMasked: Boolean) {
        chatViewHolder.messageEditText.setText("")
        val visitorInfo: VisitorInfo? = ChatPrefs.getVisitorInfo()
        // The prompt is stamped one millisecond after now, so it follows a question created at the
        // current time.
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
        if (isValid(visitorInfo)) {
            var attenderName: String? = null
            var attenderid: String? = null
            var isBot = false
            // Sender fallback: with masking, the chat's attender is used. A blank id becomes
            // "form_sender", and a blank name falls back to the visitor info's name and then to
            // the default attender string.
            if (isMasked && isValid(salesIQChat)) {
                attenderName = salesIQChat?.attenderName
                isBot = salesIQChat!!.isBotAttender
                attenderid = salesIQChat?.attenderid
            }
            if (attenderid == null || attenderid.trim { it <= ' ' }.isEmpty()) {
                attenderid = "form_sender"
            }
            if (attenderName == null || attenderName.trim { it <= ' ' }.isEmpty()) {
                attenderName = visitorInfo!!.name
            }
            if (attenderName == null || attenderName.trim { it <= ' ' }.isEmpty()) {
                attenderName = getString(StringIds.defaultAttenderName)
            }
            // Status 7 chats do not mark the form context as started.
            if (salesIQChat?.status != 7) {
                LiveChatUtil.setFormContextStarted()
            }
            val updatedMessage = message.copy(
                attenderid = attenderid,
                attenderName = attenderName,
                isBotAttender = isBot
            )
            // An input with a type keeps the meta-driven message. An input with only a label is
            // sent as plain text whose ids are the time. An input with neither adds no row but
            // still sets the form context.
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
            // The form's question is on screen: the visitor's next text answers the detail its input asks for
            ChatSession.setFormContext(ChatSession.FormContext(ChatSession.Question(ChatSession.Validation(visitorInfo.input?.name))))
            // onChatChanged runs after the form context is set. The field name stored there is
            // what sendVisitorMessage reads to save visitor_name, visitor_email or visitor_phone.
            chatViewModel.onChatChanged()
        } else {
            // Without visitor info, the form context starts unconditionally, and the sender name
            // falls back to the chat settings' name and then to the default string.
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
            // The inline form row carries meta parsed from {"hide_input": true}.
            // shouldDisableInput reads hideInput from the last message, so the input stays
            // disabled while that row is last.
            val hideInputJson = JsonObject()
            hideInputJson.addProperty("hide_input", true)
            val hideInputMeta = fromJsonOrNull(gson, hideInputJson, Message.Meta::class.java)
            // A blank or missing form title falls back to the default title string
            val defaultTitleId: Int? = if (isValid(salesIQForm) && isValid(salesIQForm!!.title)) {
                if (salesIQForm.title.trim().isEmpty()) {
                    StringIds.defaultFormTitle
                } else {
                    null
                }
            } else {
                StringIds.defaultFormTitle
            }
            // defaultTitleId is the string resource used for the title and is also stored as inlineFormId; it
            // is null when the form's own title is shown.
            val formTitle = defaultTitleId?.let { getString(it) } ?: salesIQForm?.title
            val titledMessage = message.copy(
                status = Message.MessageStatus.Sent,
                inlineFormId = defaultTitleId,
                inlineFormTitle = formTitle,
                attenderid = attenderid,
                attenderName = attenderName,
                isBotAttender = isBot
            )
            val list: MutableList<Message> = ArrayList()
            list.add(titledMessage)
            // Stamped one more millisecond later: with now = 1,000, the title message gets 1,001
            // and the inline form row 1,002, so the form row sorts after the title.
            val formTime = time + 1L
            val formSid = formTime.toString()
            val inlineFormMessageId = StringIds.inlineFormMessage
            val inlineFormMessage = titledMessage.copy(
                messageType = Message.MessageType.InlineForm,
                sid = formSid,
                inlineFormId = inlineFormMessageId,
                inlineFormTitle = getString(inlineFormMessageId),
                time = formTime,
                lastModified = formTime,
                meta = hideInputMeta,
                serverTime = formTime
            )
            list.add(inlineFormMessage)
            chatViewModel.addMessages(list, 3L)
        }
    }

    private fun applyDialogButtonColors(dialog: AlertDialog) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            .setTextColor(ThemeUtils.resolveColor(context, ColorIds.dialogButtonColor))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextColor(ThemeUtils.resolveColor(context, ColorIds.dialogButtonColor))
    }

    /**
     * Attachments need an active app. Outside a form context the chat must exist and have a status
     * other than 3, 4, 6 or 7; inside one this first check always passes.
     */
    private fun canShowAttachmentOptions(): Boolean {
        if (!ChatPrefs.isAppActive()) {
            return false
        }
        var canShow = if (!ChatSession.isFormContextActive()) {
            isNotNull(salesIQChat) && salesIQChat?.status != 7 && salesIQChat?.status != 6 && salesIQChat?.status != 3 && salesIQChat?.status != 4
        } else {
            true
        }
        if (canShow) {
            canShow = !shouldDisableInput()
        }
        if (canShow) {
            // A chat with a visitor id in a started form gets no attachments, and neither does a
            // "temp_chid" chat. A typing indicator as the last message also blocks them.
            if (!isNotNullOrEmpty(salesIQChat?.visitorid) || !LiveChatUtil.isFormContextStarted()) {
                if (isNotNull(salesIQChat) && "temp_chid".equals(salesIQChat?.chid, ignoreCase = true)) {
                    canShow = false
                }
            } else {
                canShow = false
            }
            if (isNotNull(salesIQChat)) {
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

    /**
     * Sends only when the chat has both a chid and a visitor id; otherwise nothing is sent.
     */
    private fun sendMessageToViewModel(chat: SalesIQChat?, message: Message) {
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

    /**
     * When file sharing is off, the attach button gets width 0 and takes no space. When it is on,
     * the button is 50 dp wide and dimmed to 0.38 while attachments are not allowed.
     */
    private fun updateChatViewHolder() {
        if (isFileSharingEnabled()) {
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
                chatViewHolder.actionIcon.alpha = 0.38f
            }
            // In dark mode the icon is tinted with the enabled or disabled colour attribute.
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

    /**
     * The configured chat title is used when it is non-empty; otherwise the default title string.
     */
    private fun updateTitle() {
        var title = ZohoSalesIQ.Chat.getTitle()
        if(title.isNullOrEmpty())
            actionBar?.setTitle(R.string.livechat_chat_title)
        else
            actionBar?.setTitle(ZohoSalesIQ.Chat.getTitle())
    }

    /**
     * Voice notes need file sharing, attachments allowed in the current state, and voice messages
     * switched on.
     */
    private fun canSendVoiceMessage(): Boolean {
        return isFileSharingEnabled() && canShowAttachmentOptions() && LiveChatUtil.isVoiceMessageEnabled()
    }

    /**
     * Stores the consent flag with apply(), which writes in the background, and syncs the chat
     * when there is one.
     */
    private fun saveGdprConsent() {
        val shPref = UiUtils.getPreferences()
        val editor = shPref?.edit()
        editor?.putBoolean("chat_gdpr_consent", true)
        editor?.apply()
        chat?.let { ChatProvider.syncConversation(it) }
    }

    /**
     * Chooses the button's icon and whether it reacts. Voice and send share one button: when voice
     * notes are allowed it shows the microphone, tinted by whether input is enabled, and onTouch
     * decides between recording and a normal click by checking whether the input is blank.
     */
    internal fun updateSendButton(isEmojiKeyboard: Boolean) {
        val showTyping = isSendable
        val enableInput = !shouldDisableInput()
        val isVoiceMessageEligibleForChat = canSendVoiceMessage()

        if (isVoiceMessageEligibleForChat) {
            chatViewHolder.sendImageView.setImageResource(ChatDrawables.ic_voice_message)
            if (NullChecks.isNotNull(getContext())) {
                chatViewHolder.sendImageView.drawable.setColorFilter(
                    ThemeUtils.resolveColor(
                        context,
                        if (enableInput) ColorIds.voice_icon_enabled else ColorIds.voice_icon_disabled
                    ), PorterDuff.Mode.SRC_ATOP
                )
            }
        } else if (NullChecks.isNotNull(getContext())) {
            chatViewHolder.sendImageView.setImageDrawable(
                LiveChatUtil.changeDrawableColor(
                    getContext(),
                    ChatDrawables.ic_send,
                    ThemeUtils.resolveColor(context, ColorIds.send_icon)
                )
            )
        }

        // The button is active when voice notes are allowed and input is enabled, or when the text
        // is sendable, but never while isEmojiKeyboard is true. For example, a blank input with
        // voice allowed stays active so it can be held to record.
        if ((isVoiceMessageEligibleForChat && (enableInput && !isEmojiKeyboard)) || (showTyping && !isEmojiKeyboard)) {
            chatViewHolder.sendButton.setOnClickListener(this)
            chatViewHolder.sendButton.setOnTouchListener(this)
            LiveChatUtil.applySelectableItemBackground(chatViewHolder.sendButton)
            chatViewHolder.sendImageView.setAlpha( 1.0f)
        } else {
            chatViewHolder.sendButton.setOnClickListener(null)
            chatViewHolder.sendButton.setOnTouchListener(null)
            chatViewHolder.sendButton.setBackgroundResource(0)
            chatViewHolder.sendImageView.setAlpha(0.52f)
        }
    }

    /**
     * Sets the text with the caret after the last character and refreshes the send button.
     */
    private fun prefillInputText(editView: EditText, text: String?) {
        editView.setText(text)
        editView.setSelection(editView.length())
        updateSendButton(false)
    }

    /**
     * Runs shareFile on the IO dispatcher, off the main thread. The last argument lands in
     * shareFile's isVoiceNote, which onTouch sets to true for recordings.
     */
    internal fun uploadFile(
        stream: InputStream? = null,
        file: File? = null,
        messageType: String?,
        fileSize: Long,
        fileName: String?,
        messageTime: Long? = null,
        isLargeFile: Boolean = false
    ) {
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

    /**
     * Shows the waiting countdown while time remains; a remainder of 90 gives 90,000 ms with
     * one-second ticks. When nothing is left and the status is not 2, a ConversationStatusTask
     * checks the conversation instead.
     */
    internal fun startWaitingTimer(startTime: Long, endTime: Long) {
        val end = LiveChatUtil.getInteger(endTime)
        val seconds = LiveChatUtil.getTimeRemaining(startTime, end.toInt())
        if (NullChecks.isNotNull(waitingTimer)) {
            waitingTimer?.cancel()
        }
        if (seconds > 0) {
            waitingTimer =
                ChatFooterHolder(chat?.chid, (seconds * 1000).toLong(), 1000.toLong())
            waitingTimer?.setListener(this)
            waitingTimer?.start()
            return
        }
        if (NullChecks.isNotNull(chat) && chat?.status != 2) {
            ConversationStatusTask(chat?.visitorid, true).execute()
        }
    }

    /**
     * Decides from the last message. Returns false when there is no chat, no layout
     * manager or no messages.
     */
    private fun shouldDisableInput(): Boolean {
        // Only the last message in the view model decides, with one rule set for bot-attended
        // chats and another for the rest. Statuses 3 and 4 always end up enabled.
        var disable = false
        if (NullChecks.isNotNull(salesIQChat) && NullChecks.isNotNull(layoutManager)) {
            val msgs = chatViewModel.messages.value
            if (msgs != null) {
                val message = msgs.lastOrNull()
                if (message != null) {
                    val isBotAttendingChat = salesIQChat?.isBotAttender == true

                    if (isBotAttendingChat) {
                        // For a bot-attended chat, an input card always disables typing.
                        if (!message.isInputCard) {
                            disable = if (NullChecks.isNotNull(message.meta)) {
                                if (message.meta?.action != null && message.meta?.action.equals(
                                        "pending",
                                        ignoreCase = true
                                    )
                                ) {
                                    // A pending action disables input for 180,000 ms (3 minutes)
                                    // after the message's serverTime. A message 60,000 ms old
                                    // disables input and schedules a refresh in 120,000 ms; once
                                    // the 3 minutes have passed it no longer disables.
                                    val queueMilliSeconds = 180000
                                    val timeDifference = TimeUtil.getServerTime() - message.serverTime
                                    if (timeDifference < queueMilliSeconds) {
                                        // Re-check the input state once the pending wait has passed
                                        refreshHandler?.removeMessages(0)
                                        refreshHandler?.sendEmptyMessageDelayed(
                                            0,
                                            (queueMilliSeconds - timeDifference).toLong()
                                        )
                                        true
                                    } else {
                                        false
                                    }
                                } else {
                                    // Otherwise the message's hideInput flag decides.
                                    message.meta?.hideInput == true
                                }
                            } else {
                                false
                            }
                        } else {
                            disable = true
                        }
                        // These checks can only switch disable on: a department form, or
                        // wait_for_user_input with allowTyping false, disables input whatever was
                        // decided above.
                        if (!message.isDepartmentForm) {
                            if (NullChecks.isNotNull(message.meta?.behaviour)) {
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
                        // For a human attender, a department form or hideInput disables input, and
                        // so does wait_for_user_input with allowTyping false. A missing behaviour
                        // leaves input enabled.
                        if (!message.isDepartmentForm) {
                            disable = if (!NullChecks.isNotNull(message.meta) || message.meta?.hideInput != true) {
                                if (!NullChecks.isNotNull(message.meta?.behaviour)) {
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
        // Statuses 4 and 3 always report false, whatever the last message says.
        if (disable && NullChecks.isNotNull(salesIQChat) && salesIQChat?.status == 4) {
            disable = false
        }
        if (disable && NullChecks.isNotNull(salesIQChat) && salesIQChat?.status == 3) {
            disable = false
        }
        return disable
    }

    /**
     * When chat consent is required, the chat starts only after Accept, which saves the consent
     * first.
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

    /**
     * Opens the card image in a separate activity. The display name is unescaped and then escaped
     * for HTML. Any failure, including a missing activity, is only logged.
     */
    override fun openBotCardImage(message: Message) {
        try {
            LiveChatUtil.hideKeyboard(chatViewHolder.messageEditText)
            val intent = Intent(context, ViewBotCardImageActivity::class.java)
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
            // An out-of-range position throws inside the try and is only logged.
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
        // Only Text and Question messages are copied.
        if ((message.messageType == Message.MessageType.Text || message.messageType == Message.MessageType.Question)
            && isValid(activity)
        ) {
            LiveChatUtil.copyText(message.message)
        }
    }

    override fun onMessageClick(message: Message, position: Int) {
        showMessageOptions(message)
    }

    /**
     * The resend runs in a lifecycleScope coroutine, so it is cancelled if the fragment is
     * destroyed first.
     */
    override fun onMessageRetry(message: Message) {
        lifecycleScope.launch {
            chatViewModel.resendMessage(message)
        }
    }

    override fun markMessageFailed(chatId: String, messageId: String) {
        // Called on the sending thread: the list changes on the main thread.
        activity?.runOnUiThread {
            chatViewModel.updateMessageStatus(chatId, messageId, Message.MessageStatus.Failure)
            chatViewModel.setMessageMeta(chatId, messageId, null)
        }

    }

    /**
     * Rejoins through the view model for a stored chat with a department and a status other than
     * 7. Otherwise it broadcasts "onInvalidOperation" on "receivelivechat" and clears the stored
     * invalid-operation flag.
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
            ChatPrefs.clearInvalidOperation()
        }
    }

    /**
     * Formats the queue wait; the variable named position holds whole hours. 3,725,000 ms gives
     * "01:02" plus the hours label, with seconds dropped when hours show. 125,000 ms gives "02:05"
     * plus the minutes label, and 45,000 ms gives "45" plus the seconds label. Under one second
     * the text is empty and nothing changes. While TimerUtils is paused nothing runs.
     */
    override fun updateQueueTimer(interval: Long) {
        if (!TimerUtils.isPaused()) {
            var time: String = ""
            val f = DecimalFormat("00")
            val position = (interval / 3600000)
            val min = (interval / 60000 % 60)
            val sec = (interval / 1000 % 60)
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
            if (sec != 0L && position == 0L) {
                time += if (min != 0L) {
                    ":${f.format(sec)}"
                } else {
                    (f.format(sec)).toString()
                }
            }
            val applicationManager = ZohoLiveChat.getApplicationManager()
            val context = applicationManager?.application?.applicationContext
            if (position != 0L) time = "$time " + context?.getString(R.string.livechat_queue_hours)
            else if (min != 0L) time = "$time " + context?.getString(R.string.livechat_queue_minutes)
            else if (sec != 0L) time = "$time " + context?.getString(R.string.livechat_queue_seconds)
            val text = SpannableStringBuilder()
            if (time.isNotEmpty()) {
                text.append(
                    chatViewHolder.rootLayout.context.getResources().getString(
                        R.string.livechat_queue_wait_time,
                        time
                    )
                )
                // Bold covers the first place the time appears. The colour span covers the final
                // time.length characters, which match the time only when the template ends with
                // it.
                val start = text.toString().indexOf(time)
                text.setSpan(
                    StyleSpan(Typeface.BOLD),
                    start,
                    start + time.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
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

    /**
     * For a chat with a visitor id or status 7, loads the page before message.serverTime with the
     * LoadMore scroll position.
     */
    override fun onLoadMore(message: Message) {
        salesIQChat?.takeIf { it.visitorid.isNotNull() || it.status == 7 }?.also {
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
     * Builds the long-press sheet. Reply is hidden for status 3 or 4. For messages other than Text
     * and Question, copy is hidden and the reply row retries a failed message. For Text and
     * Question, copy is shown and the reply row resends. Delete is always offered.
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
        // The dark theme tints the reply and copy icons; the delete icon is always red.
        if (NullChecks.isNotNull(context)) {
            val themeName = ThemeUtils.getThemeMode(context)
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
        if (NullChecks.isNotNull(chat)) {
            if (chat?.status == 4 || chat?.status == 3) {
                replyLayout?.visibility = View.GONE
            }
        }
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
        deleteLayout?.setOnClickListener { clickedView ->
            handleDeleteClick(this, message, bottomSheetDialog, clickedView)
        }
        if (view != null && bottomSheetDialog != null) {
            bottomSheetDialog.setContentView(view)
        }
        bottomSheetDialog?.show()
    }

    /**
     * Shows the upload size-limit notice, with the optional listener handling OK. With no activity
     * nothing is shown.
     */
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

    /**
     * Integer division of 100 ms ticks: 9 ticks give 0, so a hold under one second is never
     * uploaded, and 25 ticks give 2.
     */
    private fun getRecordedSeconds(): Int {
        return elapsedCount /10
    }

    /**
     * The offline message shows when the embed is off, the app is offline and the status is not 2
     * or 7 (nor 4 in conversation mode), unless the queue can be shown.
     */
    private fun updateQueueLayout() {
        val showView=if (LiveChatUtil.isConversationEnabled()) {
            if (chat?.status != 2 && chat?.status != 7 && chat?.status != 4 && !LiveChatUtil.getEmbedStatus() && ChatPrefs.isOffline()) true else false
        }else{
            if (chat?.status != 2 && chat?.status != 7 && !LiveChatUtil.getEmbedStatus() && ChatPrefs.isOffline()) true else false
        }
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

    /**
     * Posted to the UI thread. Only a Boolean true counts as sent, so null or any other value
     * shows the not-sent toast.
     */
    private fun onTranscriptSent(chatId: String?, status: Any?) {
        activity?.runOnUiThread {
            Toast.makeText(context, if (status == true) R.string.livechat_mail_sent else R.string.livechat_mail_not_sent, Toast.LENGTH_SHORT).show()
        }
    }

    private fun onEmailDialogDismissed(dialogInterface: DialogInterface) {
    }

    private fun showDialog() {
        dialog?.show()
    }

    private fun refreshOptionsMenu() {
    }

    /**
     * Position 0 is the newest message, at the bottom of the reversed list.
     */
    private fun scrollToBottom() {
        chatViewHolder.getRecyclerView().scrollToPosition(0)
    }

    /**
     * Throws when chatId is null, and onViewCreated catches that and leaves the screen. Otherwise,
     * when the conversation id or the chat is missing, the chat is reloaded on the IO dispatcher
     * before the view is set up.
     */
    fun initChatView() {
            if(chatId == null){
                throw Exception("Chat id is empty")
            }
        lifecycleScope.launch {
            if (NullChecks.isNull(convId) || NullChecks.isNull(chat)) {
                chat = withContext(Dispatchers.IO) {
                    LiveChatUtil.getChat(chatId)
                }
                if(NullChecks.isNotNull(chat)){
                    convId = chat?.convID
                }
            }
            initializeChatView()
            setupViews()
        }
    }

    /**
     * Creates the three handlers, then sets the screen up by the chat's status. No chat shows the
     * empty view and may send an initial question. Statuses 1, 5 and 6 resume or start a pending
     * chat, status 7 may ask for consent, status 2 checks the live chat, and status 4 fetches it
     * again.
     */
    private suspend fun initializeChatView() {
        // The handlers exist only from here on; before this call the draft loop, recording clock
        // and delayed refresh do nothing.
        typingDraftHandler = TypingDraftHandler()
        recordingTimerHandler = RecordingTimerHandler()
        refreshHandler = RefreshHandler()

        if (NullChecks.isNotNull(chatViewHolder.containerView)) {
            val theme = ThemeUtils.getThemeMode(chatViewHolder.containerView.context)
            if (theme.equals("DARK", ignoreCase = true)) {
                chatViewHolder.bannerView.visibility = View.GONE
            } else {
                chatViewHolder.bannerView.visibility = View.VISIBLE
            }
        }

        // With no chat, the empty view is shown and any question argument starts a chat.
        if (!NullChecks.isNotNull(salesIQChat)) {
            chatViewHolder.contentView.visibility = View.GONE
            chatViewHolder.emptyView.visibility = View.VISIBLE
            val question = getInitialQuestion()
            setupViews()
            // The app configuration is synced only when the app is active and neither
            // conversations nor articles are enabled.
            if (salesIQChat == null || !(salesIQChat?.status == 2 || salesIQChat?.status == 7)) {
                if (ChatPrefs.isAppActive() && !LiveChatUtil.isConversationEnabled() && !LiveChatUtil.isArticlesEnabled()) {
                    AppConfigSyncThread(LiveChatUtil.getAppID()).start()
                }
            }
            val appDepartments = ChatPrefs.getAppDepartments()
            val formDepartments = ChatPrefs.getFormDepartments()
            // There is one department when no department lists exist at all, or when either list
            // holds exactly one.
            val hasSingleDepartment = (formDepartments == null && appDepartments == null)
                    || LiveChatUtil.hasOnlySingleDepartment(formDepartments)
                    || LiveChatUtil.hasOnlySingleDepartment(appDepartments)
            if (NullChecks.isNotNull(question)) {
                // Only a "question" argument sends; a configured default question just fills the
                // input.
                if (NullChecks.isNotNull(arguments?.getString("question", null))) {
                    if (LiveChatUtil.requireChatGDPRConsent()) {
                        showGdprConsentDialog(question, DialogInterface.OnClickListener { _, _ ->
                            saveGdprConsent()
                            // Forms with several departments go through createQuestionChat;
                            // everything else goes through sendQuestion.
                            if (LiveChatUtil.isFormEnabled() && !hasSingleDepartment) {
                                createQuestionChat(question)
                            } else {
                                sendQuestion(question!!)
                            }
                        })
                    } else if (LiveChatUtil.isFormEnabled() && !hasSingleDepartment) {
                        createQuestionChat(question)
                    } else {
                        sendQuestion(question!!)
                    }
                }
            }
        } else if (salesIQChat?.status == 1 || salesIQChat?.status == 5 || salesIQChat?.status == 6) {
            // A chat without a visitor id gets a new conversation set up in the view model.
            if (NullChecks.isNotNull(salesIQChat) && salesIQChat?.visitorid == null) {
                chatViewModel.initializeNewConversation()
            }
            val latestMessage = chatViewModel.getLatestMessage(salesIQChat!!.chid)
            // Applies to a pending chat whose latest message did not fail, and only while no form
            // is running. An unavailable department with a waiting time retries joining. A real
            // chat id sends the proactive question when there is no active session or pending
            // trigger. A temporary chat with a department starts through openChatWithMessage.
            if (salesIQChat?.visitorid == null && NullChecks.isNotNull(latestMessage) && latestMessage?.status != Message.MessageStatus.Failure) {
                if (!LiveChatUtil.isFormContextStarted()) {
                    val department: Department = DepartmentUtil.getDepartment(salesIQChat?.deptid)
                    if (!department.isAvailable && LiveChatUtil.getEmbedWaitingTime() > 0L) {
                        retryJoinChat(salesIQChat!!.chid)
                    } else if (NullChecks.isNotNull(salesIQChat?.chid)
                        && !"temp_chid".equals(salesIQChat?.chid, ignoreCase = true)
                        && !"trigger_temp_chid".equals(salesIQChat?.chid, ignoreCase = true)
                    ) {
                        if (TimeUtil.getActiveSession() == null && !ChatPrefs.hasPendingTrigger()) {
                            sendProactiveQuestion(salesIQChat)
                        }
                    } else if ("temp_chid".equals(salesIQChat?.chid, ignoreCase = true)
                        || "trigger_temp_chid".equals(salesIQChat?.chid, ignoreCase = true)
                    ) {
                        if (NullChecks.isNotNull(salesIQChat?.deptid)) {
                            ChatProvider.syncConversation(salesIQChat)
                            openChatWithMessage(salesIQChat, latestMessage, false)
                        }
                    }
                }
            } else {
                // Otherwise a "question" argument becomes a Question message that starts the chat;
                // because isOnlyQues is true, it is added to the list first.
                if (NullChecks.isNotNull(arguments?.getString("question"))) {
                    if (salesIQChat?.chid != null) {
                        val message = buildMessage(
                            salesIQChat,
                            requireArguments().getString("question"),
                            messageType = Message.MessageType.Question
                        )
                        openChatWithMessage(salesIQChat, message, true)
                    }
                } else if (NullChecks.isNotNull(salesIQChat)) {
                    if (NullChecks.isNull(salesIQChat!!.visitorid)) {
                        getInitialQuestion()
                    }
                }
            }
        } else if (salesIQChat?.status == 7 && arguments?.getBoolean("join_proactive_chat", false) == true) {
            // A status 7 chat opened to join a proactive chat asks for consent first.
            showConsentForChat(salesIQChat, LiveChatUtil.getChatConsentConfig())
        } else if (salesIQChat?.status == 2) {
            if (ConnectionManager.getConnectionState() != ConnectionManager.ConnectionState.CONNECTED) {
                TimeUtil.reconnect()
            }

            // The status check needs both a chid and a visitor id.
            val byPassRequirement =
                NullChecks.isNotNull(salesIQChat?.chid) && NullChecks.isNotNull(salesIQChat?.visitorid)

            if (byPassRequirement) {
                chatViewModel.checkChatStatus(salesIQChat?.chid!!, salesIQChat?.visitorid!!)
            }
        } else if (salesIQChat?.status == 4) {
            salesIQChat?.chid?.let { chatViewModel.fetchChat(it) }
        }
        // The current chat id is recorded as "temp_chid" when there is no chat.
        if (NullChecks.isNotNull(salesIQChat)) {
            LiveChatUtil.setCurrentChatPKID(salesIQChat?.pkid)
            LiveChatUtil.setCurrentChatID(salesIQChat?.chid)
        } else {
            LiveChatUtil.setCurrentChatID("temp_chid")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Leave the chat screen if the views cannot be set up
        if (runCatching { initChatView() }.exceptionOrNull() != null) {
            // runCatching only sees exceptions thrown before initChatView launches its coroutine,
            // which means the null chatId check. Failures inside the coroutine are not caught
            // here.
            activity?.onBackPressed()
        }
    }

    /**
     * Reads the chat again from storage and asks for consent again.
     */
    fun reloadChatConsent() {
        chat = LiveChatUtil.getChat(chatId)
        showConsentForChat(chat, LiveChatUtil.getChatConsentConfig())
    }

    /**
     * Starts a chat for a question. The current chat falls back to the stored "temp_chid" chat and
     * then to "trigger_temp_chid". The department decides the path: a set department sends at
     * once, a single one is assigned, several open a picker, and none resets or deletes the
     * temporary chat.
     */
    private fun startChat(chat: SalesIQChat?, question: String?, pickedMessage: Message.RespondedMessage?) {
        var mchat = chat
        mchat = mchat ?: LiveChatUtil.getChat("temp_chid")
        this.chat = mchat
        if (this.chat == null) {
            this.chat = LiveChatUtil.getChat("trigger_temp_chid")
        }
        if (NullChecks.isNotNull(this.chat)) {
            this.chat?.question = question
            val requireConsent = LiveChatUtil.requireChatGDPRConsent()
            // The question is synced only when no consent is pending; otherwise it stays on the
            // in-memory chat.
            if (!requireConsent) {
                ChatProvider.syncConversation(this.chat)
            }
            val dropTempChat = this.chat?.status == 6 ||
                    this.chat?.status == 5
            // dropTempChat is true for statuses 5 and 6 and is passed to getDepartments.
            val departments = DepartmentUtil.getDepartments(dropTempChat, null)
            if (NullChecks.isNotNull(this.chat?.deptid) &&
                this.chat?.deptid?.isNotEmpty() == true
            ) {
                // Status 6 becomes 5 once a department is known.
                if (this.chat?.status == 6) {
                    this.chat?.status = 5
                    ChatProvider.syncConversation(this.chat)
                }
                val department: Department = DepartmentUtil.getDepartment(this.chat?.deptid)
                // Department availability is passed as the isAttachment argument, which
                // sendChatMessage uses to choose between opening the chat and retryJoinChat.
                sendChatMessage(
                    this.chat, this.chat?.question,
                    LiveChatUtil.getChatConsentConfig(), department.isAvailable, pickedMessage
                )
            } else if (departments.size == 1) {
                this.chat?.deptid = departments.first().id
                this.chat?.departmentName = departments.first().name
                if (!requireConsent || this.chat?.status == 6) {
                    if (this.chat?.status == 6) {
                        this.chat?.status = 5
                    }
                    ChatProvider.syncConversation(this.chat)
                }
                val department: Department = DepartmentUtil.getDepartment(departments.first().id)
                sendChatMessage(
                    this.chat, this.chat?.question,
                    LiveChatUtil.getChatConsentConfig(), department.isAvailable, pickedMessage
                )
            } else if (departments.isNotEmpty()) {
                // With several departments a list dialog is built. A choice goes to
                // onDepartmentSelected, and cancelling puts the question back through
                // onQuestionDialogDismissed.
                val adapter = DepartmentAdapter(activity, departments)
                val alertDialogBuilder =
                    if (activity == null) null else ThemeUtil.createDialogBuilder(activity!!)
                val dialog: AlertDialog?
                val layout = RelativeLayout(activity)
                layout.setPadding(0, 0, 0, UiUtils.dpToPx(10f))
                val params = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                val listView = ListView(activity)
                listView.layoutParams = params
                listView.adapter = adapter
                listView.divider = null
                layout.addView(listView)
                val textView = TextView(activity)
                textView.setText(StringIds.departmentPickerTitle)
                textView.setPadding(
                    UiUtils.dpToPx(10f),
                    UiUtils.dpToPx(20f),
                    UiUtils.dpToPx(10f),
                    0
                )
                textView.gravity = Gravity.CENTER
                textView.setTextSize(20f)
                alertDialogBuilder?.setCustomTitle(textView)
                alertDialogBuilder?.setView(layout)
                dialog = alertDialogBuilder?.create()
                listView.onItemClickListener =
                    AdapterView.OnItemClickListener { parent, itemView, position, id ->
                        onDepartmentSelected(
                            listView,
                            this,
                            requireConsent,
                            pickedMessage,
                            dialog,
                            parent,
                            itemView,
                            position,
                            id
                        )
                    }
                dialog?.setOnCancelListener { onQuestionDialogDismissed(it) }
                dialog?.show()
            } else {
                // With no departments, a status 5 or 6 chat is kept as status 6 with its question
                // and Question messages removed. Any other chat's row is deleted and chat is
                // cleared.
                if (this.chat?.status == 5 ||
                    this.chat?.status == 6
                ) {
                    this.chat?.question = ""
                    this.chat?.status = 6
                    ChatProvider.syncConversation(this.chat)
                    this.chat?.chid?.let {
                        chatViewModel.deleteMessages(
                            it,
                            Message.MessageType.Question
                        )
                    }
                } else {
                    ChatProvider.delete(
                        activity?.contentResolver,
                        ChatContract.Chats.CONTENT_URI,
                        "CHATID=?", arrayOf(this.chat?.chid)
                    )
                    this.chat = null
                    LiveChatUtil.removeCurrentChatPKID()
                }
                setupViews()
            }
        }
    }

    /**
     * Sends a question typed before a chat exists, or only shows the form alert when a form is
     * already running.
     */
    internal fun sendQuestion(question: String, swiftFileId: Int? = null) {
        if (LiveChatUtil.isFormContextStarted() && LiveChatUtil.isFormEnabled()) {
            showFormAlert()
            return
        }
        val time = TimeUtil.getCurrentTime()
        // The question time is saved as "proactive_question_time", which sendProactiveQuestion
        // later sends along.
        UiUtils.getPreferences()?.edit()?.putString(
            "proactive_question_time",
            time.toString()
        )?.apply()
        salesIQChat?.question = question
        val message = MessageFactory.createMessage(
            salesIQChat,
            salesIQChat?.question,
            time,
            LiveChatUtil.getAnnonID(),
            LiveChatUtil.getVisitorName(),
            "",
            Message.MessageType.Question,
            Message.MessageStatus.Sent,
            swiftFileId
        )
        val formEnabled = LiveChatUtil.isFormEnabled()
        if (formEnabled) {
            // The form runs unless the chat already has a department and the chat settings have a
            // single department, or the visitor info has a single one.
            val hasDepartmentOnly = isValid(salesIQChat) && isValid(salesIQChat?.deptid) &&
                LiveChatUtil.hasOnlySingleDepartment(ChatPrefs.getChatSettings())
            if (!hasDepartmentOnly && !LiveChatUtil.hasOnlySingleDepartment(ChatPrefs.getVisitorInfo())) {
                salesIQChat?.draft = ""
                // Without a default department the chat is set to status 7. With one, it is set to
                // status 1 and the first department, index 0, is taken right away.
                salesIQChat?.status = if (!ChatPrefs.shouldUseDefaultDepartment()) 7 else 1
                ChatProvider.syncConversation(salesIQChat)
                if (ChatPrefs.shouldUseDefaultDepartment()) {
                    message?.let { chatViewModel.addMessage(it) }
                    ChatPrefs.setUseDefaultDepartment(false)
                    val department: Department = DepartmentUtil.getDepartments(false, null)[0]
                    salesIQChat?.deptid = department.id
                    salesIQChat?.departmentName = department.name
                    ChatProvider.syncConversation(salesIQChat)
                    sendProactiveQuestion(salesIQChat)
                    return
                }
                // When a proactive form is already under way, the question is sent through
                // sendVisitorMessage as the visitor's answer, without adding a second row.
                if (LiveChatUtil.isProActiveFormContextStarted() && isValid(question)) {
                    message?.let { chatViewModel.addMessage(it) }
                    sendVisitorMessage(
                        question,
                        false,
                        parseLong(message?.id)
                    )
                    return
                }
                // Otherwise the question is shown as sent and the unmasked form starts.
                val formQues = message?.copy(status = Message.MessageStatus.Sent)
                formQues?.let {
                    chatViewModel.addMessage(it)
                }
                LiveChatUtil.setProActiveFormContextStarted()
                sendFormMessage(false)
                return
            }
        }
        // Without a form the chat gets status 1, the question is added, and consent or the chat
        // start follows.
        salesIQChat?.draft = ""
        salesIQChat?.status = 1
        message?.let { chatViewModel.addMessage(it) }
        showConsentForChat(salesIQChat, LiveChatUtil.getChatConsentConfig())
    }

    /**
     * Refreshes the views and sends the chat's question as a proactive question.
     */
    private fun startChat(chat: SalesIQChat?) {
        setupViews()
        sendProactiveQuestion(chat)
    }

    private fun onMaskedSendDeclined(message: String?, dialog: DialogInterface) {
        val editText = chatViewHolder.messageEditText
        prefillInputText(editText, message)
        dialog.dismiss()
    }

    /**
     * The private send path for the text box, branching on the chat's status. No chat creates a
     * temporary one with a random conversation id; status 2 checks for card numbers; statuses 6
     * and 7 go through sendMessage; statuses 1 and 5 send or start the chat; statuses 3 and 4
     * reopen it.
     */
    private fun sendQuestion(text: String) {
        if (!isChatStarted) {
            isChatStarted = true
        }
        draftText=""
        if (chat == null) {
            // The random UUID becomes the conversation id of the new temporary chat, which has
            // status 1.
            val chatKey = UUID.randomUUID().toString()
            convId = chatKey
            chatViewModel.initChat(chatKey, "temp_chid")

            val time = TimeUtil.getServerTime()
            val newChat =
                SalesIQChat(chatKey, "temp_chid", null, time.toLong(), 1)
            newChat.setQuestion(text)
            newChat.lastmsgtime = TimeUtil.getServerTime().toLong()
            // Without pending consent the new chat is synced; with consent pending it is only kept
            // in the field.
            if (!LiveChatUtil.requireChatGDPRConsent())
                ChatProvider.syncConversation(newChat)
            else
                chat = newChat
            startChat(newChat, text, null)
            scrollToBottom()
            updateChatState()
        }
        else if(chat?.getStatus() == 2){
            // For status 2, text that contains a card number asks first: send it masked, or put it
            // back in the input to change it.
            if(LiveChatUtil.creditCardMaskEnabled() && LiveChatUtil.hasCreditCardNumberOccurence(text))
            {
                // Send Anyway masks the text through onMaskedSendConfirmed; the other button puts
                // the text back into the input.
                val builder = activity?.let { ThemeUtil.createDialogBuilder(it) }
                builder?.setMessage(R.string.chat_masked_message)
                builder?.setPositiveButton(R.string.send_anyway) { di, _ ->
                    onMaskedSendConfirmed(text, di)
                }
                builder?.setNegativeButton(R.string.offline_mask_message_change_message) { di, _ ->
                    onMaskedSendDeclined(text, di)
                }
                val dialog = builder?.create()
                dialog?.setOnShowListener {
                    val buttonColor = ThemeUtils.getAccentColor(activity)
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(buttonColor)
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(buttonColor)
                }
                dialog?.show()
            }
            else
                onUnmaskedSendConfirmed(text, null)
        }
        else if(chat?.getStatus() == 7) {
            chatViewHolder.messageEditText.setText("")
            sendMessage(text)
            scrollToBottom()
            updateChatState()
        }
        else if(chat?.getStatus() == 6) {
            // The input is cleared before the text is resent through sendMessage.
            chatViewHolder.messageEditText.setText("")
            sendMessage(text)
            scrollToBottom()
            updateChatState()
        }
        else if(chat?.getStatus() == 1 || chat?.getStatus() == 5)
        {
            // For statuses 1 and 5 the draft is cleared and the text becomes the chat's question,
            // synced unless consent is pending.
            chat?.draft = ""
            if (!LiveChatUtil.requireChatGDPRConsent())
                ChatProvider.syncConversation(chat)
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
            chat?.setQuestion(message?.message)
            // Temporary chats are not created on the server yet, so they have to be started first.
            if (!chat?.getChid().equals("temp_chid", true) && !chat?.getChid().equals("trigger_temp_chid", true)) {
                chatViewHolder.messageEditText.setText("")
                if (message != null) {
                    sendMessageToViewModel(chat, message)
                }
            } else {
                openChatWithMessage(chat, message, true)
            }
        }
        else if(chat?.getStatus() == 4 || chat?.getStatus() == 3)
        {
            // Statuses 3 and 4 reopen the chat. Attender fields are cleared, a ReopenQuestion row
            // is added, the status becomes 1, and a "refreshchat" broadcast is sent. Feedback rows
            // are removed, and the question goes to the server with its time as the id.
            updateTitle()
            chat?.draft = ""
            chat?.setAttenderName("")
            chat?.setAttenderEmail("")
            chat?.setAttenderid("")
            chat?.setAttenderImgkey("")
            chatViewHolder.messageEditText.setText("")
            LiveChatUtil.hideKeyboard(chatViewHolder.messageEditText)
            val time = addReopenQuestion(text)
            chat?.setLastmsgtime(time)
            chat?.setStatus(1)
            ChatProvider.syncConversation(chat)
            val intent = Intent("receivelivechat")
            intent.putExtra("message", "refreshchat")
            intent.putExtra("chid", chat?.getChid())
            ZohoLiveChat.getApplicationManager()?.application
                ?.let { LocalBroadcastManager.getInstance(it).sendBroadcast(intent) }
            chat?.getChid()?.let { chatId ->
                chatViewModel.deleteMessages(chatId, Message.MessageType.Feedback)
                sendQuestionResponse(chatId, text, time.toString())
            }
        }
    }

    /**
     * Adds the first question and starts the chat. Everything runs inside this.chat?.let, so with
     * no current chat nothing happens. type carries the consent setting, and type 1 with no stored
     * consent asks first.
     */
    private fun sendChatMessage(chat: SalesIQChat?, text: String?, type: Int, isAttachment: Boolean,respondedMessage:Message.RespondedMessage?) {
        val shPref = UiUtils.getPreferences()
        // A missing preferences object makes the flag null, which is not false, so the dialog is
        // skipped.
        val isGdprConsent = shPref?.getBoolean("chat_gdpr_consent", false)
        var question: Message? = null
        val messageTime = TimeUtil.getServerTime()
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
            respondedMessage = respondedMessage)

      // Asks for chat consent before the question is sent when it has not been given yet.
      if (type == 1 && isGdprConsent == false) {
          val builder = activity?.let {
              ThemeUtil.createDialogBuilder(
                  it
              )
          }

          val contentView: View? = activity?.layoutInflater?.inflate(R.layout.dialog_gdpr_consent, null)
          builder?.setView(contentView)
          builder?.setTitle(getString(R.string.livechat_gdpr_consent_title))
          val gdprContent = contentView?.findViewById<TextView>(R.id.gdpr_consent_text)
          gdprContent?.typeface = UiUtils.getRegularTypeface()
          gdprContent?.movementMethod = LinkMovementMethod.getInstance()
          // The configured consent text is used, or the default string when that is empty. With a
          // policy URL, the link covers the learn-more text after one space.
          var content = LiveChatUtil.getChatConsentContent()
          if(content.isNullOrEmpty())
              content = getString(R.string.livechat_gdpr_consent_message)

          val learnMore = getString(R.string.livechat_gdpr_learnmore)
          val url = LiveChatUtil.getChatConsentPolicyUrl()
          if(TextUtils.isEmpty(url))
              gdprContent?.text = content
          else
          {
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

            // Accept saves consent, adds the question, syncs the chat, and then starts it or
            // retries joining. Cancel and Decline both put the text back into the input.
            builder?.setPositiveButton(positiveButtonContent) { _, _ ->
                saveGdprConsent()
                chatViewModel.addMessage(question)
                ChatProvider.syncConversation(salesIQChat)
                if (chat != null ) {
                    // Attachments, or a waiting time of zero or less, start the chat at once.
                    // Otherwise initiation is deferred through retryJoinChat.
                    if(isAttachment || LiveChatUtil.getEmbedWaitingTime()<=0)
                        openChatWithMessage(chat, question, false)
                    else
                        retryJoinChat(chat.getChid())
                }
                scrollToBottom()
            }
            builder?.setOnCancelListener {
                chatViewHolder.messageEditText.setText(text)
            }
            builder?.setNegativeButton(negativeButtonContent) { _, _ ->
                chatViewHolder.messageEditText.setText(text)
            }
            val dialog = builder?.create()
            dialog?.setOnShowListener {
                val buttonColor = ThemeUtils.getAccentColor(activity)
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(buttonColor)
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(buttonColor)
            }
            dialog?.show()
        }
        else {
          // When no consent is needed, the question is added and the chat starts at once, or
          // joining is retried when the department is unavailable and a waiting time is set.
          chatViewModel.addMessage(question)
            scrollToBottom()
            if (chat != null) {
                if(isAttachment || LiveChatUtil.getEmbedWaitingTime()<=0)
                openChatWithMessage(chat, question, false)
                else
                    retryJoinChat(chat.getChid())
            }

        }
    }
    }

    /**
     * Sends a quick-reply or card answer as the first question. A running form only shows the
     * alert, and with no forms a chat starts straight away. With forms, the default department
     * sends at once; otherwise the masked form starts.
     */
    private fun sendQuestion(question: String, replyOptionMessage: Message.RespondedMessage?) {
        if ((LiveChatUtil.isFormEnabled() && (LiveChatUtil.isFormContextStarted() || LiveChatUtil.isProActiveFormContextStarted())) == true) {
            showFormAlert();
        } else if (!LiveChatUtil.isFormEnabled()) {
            // startChat receives null, so it falls back to the stored temporary chat.
            salesIQChat?.status = 5
            ChatProvider.syncConversation(salesIQChat)
            startChat(null, question, replyOptionMessage)
        } else if (NullChecks.isNotNull(salesIQChat)) {
            if (ChatPrefs.shouldUseDefaultDepartment()) {
                ChatPrefs.setUseDefaultDepartment(false)
                val department = DepartmentUtil.getDepartments(true, null).get(0)
                salesIQChat?.deptid = department.id
                salesIQChat?.departmentName = department.name
                salesIQChat?.question = question
                salesIQChat?.status = 5
                ChatProvider.syncConversation(salesIQChat)
                val messageTime = TimeUtil.getCurrentTime()
                val message = Message.create(salesIQChat!!.convID, salesIQChat?.visitorid, salesIQChat!!.chid, MessageType.Question, MessageStatus.Sending, messageTime, LiveChatUtil.getString(messageTime), question, messageTime, messageTime, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName())
                chatViewModel.addMessage(message)
                openChatWithMessage(salesIQChat, message, false)
            } else {
                    salesIQChat?.draft = ""
                    salesIQChat?.status = 5
                    salesIQChat?.question = question
                    ChatProvider.syncConversation(salesIQChat)
                    val m = MessageFactory.createMessage(salesIQChat, question, TimeUtil.getCurrentTime(), LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName(), null, MessageType.Question, MessageStatus.Sent)?.copy(respondedMessage = replyOptionMessage)
                    if (m != null) {
                        chatViewModel.addMessage(m)
                    }
                    sendFormMessage(true)
                }
        }
    }

    /**
     * Sends text as the chat's next message when forms may be involved. A running form shows the
     * alert and no forms starts a chat; otherwise a temporary chat is made if needed before the
     * question is added.
     */
    internal fun sendMessage(text: String, replyId: Int? = null) {
        if (LiveChatUtil.isFormEnabled() && (LiveChatUtil.isFormContextStarted() || LiveChatUtil.isProActiveFormContextStarted())) {
            showFormAlert()
        } else if (!LiveChatUtil.isFormEnabled()) {
            startChat(null, text, null)
        } else {
            // A new chat's first question starts the temporary chat that the form runs in, as sendQuestion does.
            if (salesIQChat == null) {
                val chatKey = UUID.randomUUID().toString()
                convId = chatKey
                chatViewModel.initChat(chatKey, "temp_chid")
                salesIQChat = SalesIQChat(chatKey, "temp_chid", null, TimeUtil.getServerTime(), 1)
            }
            var message = MessageFactory.createMessage(
                salesIQChat, text, TimeUtil.getCurrentTime(), LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName(), null, MessageType.Question, MessageStatus.Sent, replyId)
            // With a default department, the first department is taken, the chat starts with its
            // stored question message, and the new row is added as Sending. Otherwise the masked
            // form starts and the row is added as Sent.
            if (ChatPrefs.shouldUseDefaultDepartment()) {
                ChatPrefs.setUseDefaultDepartment(false)
                val department =
                    DepartmentUtil.getDepartments(true, null).get(0)
                salesIQChat?.deptid = department.id
                salesIQChat?.departmentName = department.name
                salesIQChat?.question = text
                salesIQChat?.status = 5
                ChatProvider.syncConversation(salesIQChat)
                val chat = salesIQChat
                val m = chat?.chid?.let { chatViewModel.findQuestionMessage(it) }

                openChatWithMessage(chat, m, false)
                message = message?.copy(status = MessageStatus.Sending)
            } else {
                salesIQChat?.draft = ""
                salesIQChat?.status = 5
                salesIQChat?.question = text
                ChatProvider.syncConversation(salesIQChat)
                sendFormMessage(true)
            }
            if (message != null) {
                chatViewModel.addMessage(message)
            }
        }
    }

    /**
     * Asks for chat consent when the setting is 1 and no consent is stored; otherwise starts the
     * chat at once. Accept saves consent and starts through confirmChatClose. Decline sets the
     * chat to status 7 with an empty question through closeChat.
     */
    private fun showConsentForChat(
        chat: SalesIQChat?,
        reason: Int
    ) {
        val isAccepted: Boolean? = UiUtils.getPreferences()?.getBoolean(
            "chat_gdpr_consent",
            false)
        if (reason == 1 && isAccepted == false) {
            val builder =
                activity?.let { ThemeUtil.createDialogBuilder(it) }
            val inflater = activity?.layoutInflater
            val view: View? = inflater?.inflate(LayoutIds.dialog_chat_consent, null)
            builder?.setView(view)
            builder?.setTitle(
                getString(StringIds.livechat_gdpr_title)
            )

            val consenttext = view?.findViewById<TextView>(
                ViewIds.consent_text)

            consenttext?.movementMethod = LinkMovementMethod.getInstance()

            val text1: String = getString(
                StringIds.livechat_gdpr_chatconsent
            )
            val text2: String = getString(
                StringIds.livechat_gdpr_learnmore
            )
            val url: String? = LiveChatUtil.getChatConsentPolicyUrl()
            if (TextUtils.isEmpty(url)) {
                consenttext?.text = text1
            } else {
                val text = SpannableString("$text1 $text2")
                text.setSpan(
                    PlainLinkSpan(url!!),
                    text1.length + 1,
                    text.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                text.setSpan(
                    ForegroundColorSpan(ThemeUtils.getAccentColor(activity)),
                    text1.length + 1,
                    text.length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
                consenttext?.text = text
            }

            builder?.setPositiveButton(
                StringIds.livechat_gdpr_positive
            ) { dialog: DialogInterface?, which: Int ->
                confirmChatClose(
                    this,
                    chat,
                    dialog,
                    which
                )
            }
            builder?.setNegativeButton(
                StringIds.livechat_gdpr_negative
            ) { dialog: DialogInterface?, which: Int ->
                closeChat(
                    chat,
                    this,
                    dialog,
                    which
                )
            }
            val dialog = builder?.create()
            dialog?.setOnShowListener { dialog1 -> applyAccentButtonColors(dialog, dialog1) }
            dialog?.show()
        } else {
            startChat(chat)
        }
    }

    private fun applyAccentButtonColors(dialog: AlertDialog, dialogInterface: DialogInterface?) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ThemeUtils.getAccentColor(activity))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ThemeUtils.getAccentColor(activity))
    }

    /**
     * Sends a reply in a status 2 chat: scrolls to the newest row, adds the message and sends it.
     * A responded card is serialised into the meta under "card_data".
     */
    internal fun handleChatStatusRespond(text: String?, respondedMessage: Message.RespondedMessage? = null) {
        if (isNotNull(text)) {
            if(isNotNull(chatViewHolder.getRecyclerView())) {
                chatViewHolder.getRecyclerView().scrollToPosition(0)
            }
            val messageTime = TimeUtil.getServerTime()
            val meta: Message.Meta? = if (respondedMessage != null) {
                val data = JsonObject()
                data.add("card_data", gson.toJsonTree(respondedMessage))
                fromJsonOrNull(gson, data, Message.Meta::class.java)
            } else {
                null
            }
            val message: Message? = MessageFactory.createMessage(salesIQChat, text, messageTime, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName())
            val resMessage = message?.copy(meta = meta, respondedMessage = respondedMessage)
            if(isNotNull(resMessage)) {
                getChatViewModel().addMessage(resMessage)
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

    /**
     * Sends a visitor's answer, mostly inside a form. visible adds a Sending row. The current form
     * question's field name decides where the answer is stored, so "visitor_email" saves it as the
     * visitor's email. The text then goes out on a SendMessageThread, with the send time string as
     * its id and this fragment as listener.
     */
    private fun sendVisitorMessage(text: String, visible: Boolean, time: Long?) {
        val sendTime = time ?: TimeUtil.getServerTime()
        if(visible) {
            val message = MessageFactory.createMessage(salesIQChat, text, sendTime, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName(), null, Message.MessageType.Text, Message.MessageStatus.Sending)
            if (isNotNull(message)) {
                getChatViewModel().addMessage(message)
            }
        }
        val formContext = ChatSession.getFormContext()
        if (isNotNull(formContext)) {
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
        resetInputState()
        val sendThread = SendMessageThread(salesIQChat, LiveChatUtil.getAVUID(), text, sendTime.toString())
        sendThread.setListener(this)
        sendThread.start()
    }

    // sends the masked text
    private fun onMaskedSendConfirmed(enteredTextMessage: String, di: DialogInterface?) {
        chatViewHolder.getMessageEditText().setText("")
        handleChatStatusRespond(LiveChatUtil.getMaskedMessage(enteredTextMessage))
    }

    /**
     * Starts a temporary chat for a question when forms have several departments. If chats are
     * unavailable and neither settings object has a single department, the question is shown as
     * sent and the form starts. Otherwise the first department is assigned and the chat opens with
     * its question.
     */
    private fun createQuestionChat(question: String?, priority: Int? = null) {
        val uniqueChatId = UUID.randomUUID().toString()
        val temporaryChatId = "temp_chid"
        convId = uniqueChatId
        getChatViewModel().initChat(uniqueChatId, temporaryChatId)
        val questionEpoch = TimeUtil.getServerTime().toLong()
        val immediateChat = SalesIQChat(uniqueChatId, temporaryChatId, null, questionEpoch, 1)
        immediateChat.question = question
        val visitorInfo = ChatPrefs.getVisitorInfo()
        val chatSettings = ChatPrefs.getChatSettings()
        // Name priority: the visitor info's name first, then the chat settings' attender name. It
        // is null when neither object exists.
        val sessionAgentName: String? = if (isNotNull(visitorInfo) || isNotNull(chatSettings)) {
            if (isNotNull(visitorInfo)) {
                visitorInfo?.name
            } else {
                chatSettings?.attenderName
            }
        } else {
            null
        }
        // A missing or blank name falls back to the default attender name
        val agentName = if (isNotNull(visitorInfo) || isNotNull(chatSettings)) {
            if (sessionAgentName == null || sessionAgentName.trim { it <= ' ' }.isEmpty()) {
                getString(StringIds.default_attender_name)
            } else {
                sessionAgentName
            }
        } else {
            null
        }
        immediateChat.lastmsgtime = TimeUtil.getServerTime().toLong()
        ChatProvider.syncConversation(immediateChat)
        // chat is read back from storage right after the sync, falling back to the trigger chat.
        this.chat = LiveChatUtil.getChat("temp_chid")
        if (this.chat == null) {
            this.chat = LiveChatUtil.getChat("trigger_temp_chid")
        }
        val questionMessage = Message.create(immediateChat.convID, immediateChat.visitorid, immediateChat.chid,
            Message.MessageType.Question, Message.MessageStatus.Sending, immediateChat.time, immediateChat.time.toString(),
            question, immediateChat.time, immediateChat.time, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName(),
            priority = priority)

        if (!ChatPrefs.isChatAvailable() && !LiveChatUtil.hasOnlySingleDepartment(visitorInfo)
            && !LiveChatUtil.hasOnlySingleDepartment(chatSettings)
        ) {
            getChatViewModel().addMessage(questionMessage.copy(status = Message.MessageStatus.Sent))
            sendFormMessage(false)
            return
        } else {
            getChatViewModel().addMessage(questionMessage)
        }

        // From here on the chat does not wait for an agent, and index 0 of the department list is
        // used.
        ChatPrefs.setWaitingForAgent(false)
        val departmentsList = DepartmentUtil.getDepartments(false, null)
        val defaultDepartment = departmentsList[0]
        immediateChat.deptid = defaultDepartment.id
        immediateChat.setDepartmentName(defaultDepartment.name)
        if (ChatPrefs.isChatAvailable()) {
            immediateChat.attenderName = agentName
        }
        immediateChat.lastmsgtime = TimeUtil.getServerTime().toLong()
        ChatProvider.syncConversation(immediateChat)
        chat = LiveChatUtil.getChat("temp_chid")
        openChatWithMessage(immediateChat, getChatViewModel().findQuestionMessage(immediateChat.chid), false)
    }

    private fun handleChatResult(chatId: String, code: Int) {
        onConversationError(chatId, code)
    }

    /**
     * Adds the ReopenQuestion row and returns its time. Callers store that time as the last
     * message time and send it as the question id.
     */
    private fun addReopenQuestion(question: String): Long {
        val reopenMessageTime = TimeUtil.getCurrentTime()
        val message = MessageFactory.createMessage(
            chat, question, reopenMessageTime, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName(), null,
            Message.MessageType.ReopenQuestion, Message.MessageStatus.Sending
        )
        if (message != null) {
            getChatViewModel().addMessage(message)
        }
        return reopenMessageTime
    }

    /**
     * Tells the visitor a form is in progress; OK closes the dialog and leaves the screen.
     */
    private fun showFormAlert() {
        val message = getString(StringIds.form_alert_message)
        val builder = activity?.let { ThemeUtil.createDialogBuilder(it) }
        builder?.setMessage(message)
        builder?.setPositiveButton(StringIds.alert_ok) { dialogInterface, _ ->
            dialogInterface.dismiss()
            activity?.onBackPressed()
        }
        val alertDialog = builder?.create()
        if (alertDialog != null) {
            alertDialog.setOnShowListener {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(ThemeUtils.resolveColor(context, ColorIds.accent_color))
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).typeface = UiUtils.getRegularTypeface()
            }
        }
        alertDialog?.show()
        if (alertDialog != null) {
            val messageView = alertDialog.findViewById<TextView>(android.R.id.message)
            messageView?.typeface = UiUtils.getRegularTypeface()
        }
    }

    /**
     * Builds a message for the chat with Text, Sending and the server time as defaults. Returns
     * null when there is no chat.
     */
    internal fun buildMessage(
        chat: SalesIQChat?,
        content: String?,
        messageTime: Long = TimeUtil.getServerTime(),
        messageType: Message.MessageType = Message.MessageType.Text,
        status: Message.MessageStatus = Message.MessageStatus.Sending
    ): Message? {
        return if (chat != null) {
            Message.create(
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

    /**
     * Shows a one-button themed dialog. With no context nothing is shown.
     */
    internal fun showAlertDialog(
        message: String?,
        buttonText: String?,
        optionSelectedListener: DialogInterface.OnClickListener,
        onDismissListener: DialogInterface.OnDismissListener
    ) {
        val context = context?.let { ContextThemeWrapper(it, ThemeUtil.getDialogTheme()) }
        val builder: AlertDialog.Builder? = context?.let { ThemeUtil.createDialogBuilder(context) }
        val dialogView: View = layoutInflater.inflate(LayoutIds.dialog_message, null)
        builder?.setView(dialogView)
        val messageTextView = dialogView.findViewById<TextView>(ViewIds.dialog_message_text)
        messageTextView.movementMethod = LinkMovementMethod.getInstance()
        messageTextView.typeface = UiUtils.getRegularTypeface()
        messageTextView.text = message
        messageTextView.setTextColor(ThemeUtils.resolveColor(context, ColorIds.dialog_text_color))
        builder?.setPositiveButton(buttonText, optionSelectedListener)
        val alertDialog = builder?.create()
        if (alertDialog != null) {
            alertDialog.setOnShowListener {
                applyButtonStyle(alertDialog, context, it)
            }
            alertDialog.setOnDismissListener(onDismissListener)
            alertDialog.show()
        }
    }

    private fun applyButtonStyle(
        alertDialog: AlertDialog,
        context: Context?,
        dialogInterface: DialogInterface
    ) {
        // Style for negative button
        val negativeBtn: Button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        negativeBtn.setTextColor(ThemeUtils.resolveColor(context, ColorIds.dialog_button_color))

        // Style for positive button
        val positiveBtn: Button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        positiveBtn.setTextColor(ThemeUtils.resolveColor(context, ColorIds.dialog_button_color))
        positiveBtn.isAllCaps = false
    }

    /**
     * The "question" argument takes precedence over the configured default. A valid one is put
     * into the input, and either value is returned.
     */
    private fun getInitialQuestion(): String? {
        var question: String?
        question = arguments?.getString("question", null) ?: ZohoLiveChat.Config.defaultQuestion()
        if (question.isValid()) {
            prefillInputText(chatViewHolder.messageEditText, question)
        }
        return question
    }

    /**
     * Sends the chat's question with the stored "proactive_question_time"; chats without a
     * department are skipped. When connected, the task starts now; otherwise TimeUtil is reset and
     * the task is queued with it.
     */
    private fun sendProactiveQuestion(chat: SalesIQChat?) {
        if (chat != null && chat.deptid != null) {
            val proactiveQuestionTime = UiUtils.getPreferences()?.getString("proactive_question_time", "")
            val proactiveQuestionTask =
                ProactiveQuestionTask(chat.question, proactiveQuestionTime, chat.chid, chat.convID)
            if (ConnectionManager.getConnectionState() == ConnectionManager.ConnectionState.CONNECTED) {
                proactiveQuestionTask.start()
            } else {
                TimeUtil.reset()
                TimeUtil.enqueue(proactiveQuestionTask)
            }
        }
    }

    override fun openChat(chatId: String) {
        chat = LiveChatUtil.getChat(chatId)
        if (chat == null) {
            chat = LiveChatUtil.getChat("temp_chid")
        }
        if (chat == null) {
            chat = LiveChatUtil.getChat("trigger_temp_chid")
        }
        if (isValid(chat)) {
            val dept = DepartmentUtil.getDepartment(chat?.deptid)
            if (chat != null && chat!!.status == 7) {
                showConsentForChat(chat, LiveChatUtil.getChatConsentConfig())
            } else if (!dept.isAvailable() && LiveChatUtil.getEmbedWaitingTime() > 0) {
                retryJoinChat(chat!!.chid)
            } else {
                if (!isValid(chat?.chid) || "temp_chid".equals(chat?.chid, ignoreCase = true) || "trigger_temp_chid".equals(
                        chat?.chid,
                        ignoreCase = true
                    )
                ) {
                    openChatWithMessage(
                        chat,
                        chatViewModel.getLatestMessage(chat!!.chid),
                        false
                    )
                } else {
                    sendProactiveQuestion(chat)
                }
            }
        }
    }

    fun sendQuestionResponse(chatId: String, message: String, questionId: String) {
        val sendQuestion = SendQuestionTask(
            message,
            chat?.visitorid,
            questionId,
            chat?.chid,
        ) { chid, status -> if (chid != null && status != null) handleChatResult(chid, status) }
        sendQuestion.execute()
    }

    override fun onClick(v: View) {
        when (v) {
            chatViewHolder.getAttachButton() -> {
                if (LiveChatUtil.isFileSharingEnabled()) {
                    val builder = activity?.let { ThemeUtil.createDialogBuilder(it) }
                    val optionsAdapter = OptionsDialogAdapter()

                    if (LiveChatUtil.canShowScreenshotOption() && !ScreenshotSettings.isDisabled) {
                        optionsAdapter.addOption(
                            OptionItem(
                                getString(StringIds.T0),
                                ChatDrawables.n3
                            )
                        )
                    }
                    optionsAdapter.addOption(OptionItem(getString(StringIds.S0), ChatDrawables.U2))
                    if (LiveChatUtil.showFileShare()) {
                        optionsAdapter.addOption(OptionItem(getString(StringIds.R0), ChatDrawables.Q2))
                    }

                    val recyclerView = RecyclerView(requireContext())
                    recyclerView.layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    recyclerView.layoutManager = LinearLayoutManager(context)
                    recyclerView.adapter = optionsAdapter
                    builder?.setView(recyclerView)
                    optionsAdapter.setOnOptionClickListener { i: Int -> onOptionSelected(optionsAdapter, i) }
                    dialog = builder?.create()
                    dialog?.show()
                }
            }

            chatViewHolder.getSendButton() -> {
                ChatStateHolder.setState(null)
                val message = chatViewHolder.getMessageEditText().text.toString().trim { it <= ' ' }
                if (message.isNotEmpty()) {
                    val currentSettings = ChatPrefs.getChatSettings()
                    val visitorInfo = ChatPrefs.getVisitorInfo()
                    val hasMultipleDepartments = (visitorInfo != null || currentSettings != null) && !LiveChatUtil.hasOnlySingleDepartment(visitorInfo) && !LiveChatUtil.hasOnlySingleDepartment(currentSettings)
                    if (LiveChatUtil.isFormEnabled() && hasMultipleDepartments) {
                        if (LiveChatUtil.requireChatGDPRConsent()) {
                            showGdprConsentDialog(message, DialogInterface.OnClickListener { dialogInterface, i -> onMessageConfirmed(message, dialogInterface, i) })
                        } else {
                            sendTextMessage(message)
                        }
                    } else {
                        sendQuestion(message)
                    }

                }
            }

        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        try {

            if (NullChecks.isNotNull(chat) && chat?.status != 7 && chat?.status != 6 && chat?.status != 4 && chat?.status != 3) {
                if (NullChecks.isNotNull(chat?.visitorid)) {
                    val typeface = UiUtils.getRegularTypeface()
                    val typefaceSpan = CustomTypefaceSpan(typeface)
                    val title = SpannableString(context?.getString(StringIds.x2))
                    title.setSpan(typefaceSpan, 0, title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                    menu.add(
                        0, 2, 0,
                        title
                    )
                }
            } else if(NullChecks.isNotNull(chat) && chat?.status == 4 && LiveChatUtil.getString(chat?.attenderid).isNotEmpty() && !chat?.visitorid.isNullOrEmpty() && LiveChatUtil.isEmailTranscriptOptionEnabled() && LiveChatUtil.showEmailTranscript()) {
                menu.add(0, 1,0, StringIds.B0)
            }

            if (activity != null) {
                activity?.window?.statusBarColor = ThemeUtils.resolveColor(activity, ColorIds.u2)
            }

            if(NullChecks.isNotNull(context)){
                actionBar?.setBackgroundDrawable(ColorDrawable(ThemeUtils.resolveColor(context, ColorIds.B2)))
            }
            refreshOptionsMenu()
        } catch (e: Exception) {
            LiveChatUtil.log(e)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                if (NullChecks.isNotNull(activity)) activity?.onBackPressed()
            }

            ViewIds.salesiq_menu_upload -> {
            }

            2 -> {
                if (chat == null) {
                    var convID: String? = null
                    val chid: String?
                    if (NullChecks.isNotNull(arguments)) {
                        chid = arguments?.getString("chid", null)
                        convID = arguments?.getString("convID", null)
                    } else {
                        chid = null
                    }
                    chat = if (NullChecks.isNotNull(convID)) LiveChatUtil.getChatFromConvID(convID) else LiveChatUtil.getChat(chid)
                }
                if (NullChecks.isNotNull(chat)) showEndChatConfirmationDialog()
            }

            1 -> showInputDialog()

            else -> return false
        }
        return true
    }

    override fun sendVisitorRequest() {
        VisitorRequest(chat?.getVisitorid(),true).send()
    }

    private fun sendTextMessage(enteredTextMessage: String): Unit {
        if(!isChatStarted) {
            isChatStarted = true
        }
        draftText = ""
        when {
            salesIQChat == null -> {
                sendMessage(enteredTextMessage)
                resetInputState()
                updateChatState()
            }
            salesIQChat?.status == 2 -> {
                if (LiveChatUtil.creditCardMaskEnabled() && LiveChatUtil.hasCreditCardNumberOccurence(enteredTextMessage)) {
                    val builder: AlertDialog.Builder? = activity?.let { ThemeUtil.createDialogBuilder(it) }
                    builder?.setMessage(R.string.livechat_continue_chat_following_masked_text)
                    builder?.setPositiveButton(R.string.livechat_yes) { di, _ ->
                        onMaskedSendConfirmed(enteredTextMessage, di)
                    }
                    builder?.setNegativeButton(R.string.livechat_no) { di, _ ->
                        onUnmaskedSendConfirmed(enteredTextMessage, di)
                    }
                    val dialog = builder?.create()
                    dialog?.setOnShowListener {
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ThemeUtils.getAccentColor(activity))
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeUtils.getAccentColor(activity))
                    }
                    dialog?.show()
                } else {
                    onUnmaskedSendConfirmed(enteredTextMessage, null)
                }
            }

            salesIQChat?.status == 7 -> {
                chatViewHolder.getMessageEditText().setText("")
                sendMessage(enteredTextMessage)
                resetInputState()
                updateChatState()
            }

            salesIQChat?.status == 6 -> {
                chatViewHolder.getMessageEditText().setText("")
                sendMessage(enteredTextMessage)
                resetInputState()
                updateChatState()
            }

            salesIQChat?.status == 1 || salesIQChat?.status == 5 -> {

                if(LiveChatUtil.isFormContextStarted()) {
                    sendVisitorMessage(enteredTextMessage, true, null)
                } else {
                    salesIQChat?.setDraft("")
                    salesIQChat?.setQuestion(enteredTextMessage)
                    ChatProvider.syncConversation(salesIQChat)

                    chatViewHolder.getMessageEditText().setText("")

                    val messageTime = TimeUtil.getServerTime()
                    val timeInSec = LiveChatUtil.getString(messageTime)
                    val tempMsg: Message =
                        Message.create(
                            salesIQChat!!.convID,
                            salesIQChat?.visitorid,
                            salesIQChat!!.chid,
                            Message.MessageType.Text,
                            Message.MessageStatus.Sending,
                            messageTime,
                            timeInSec,
                            enteredTextMessage,
                            messageTime,
                            messageTime,
                            LiveChatUtil.getAnnonID(),
                            LiveChatUtil.getVisitorName()
                        )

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
                val lastMessageTime = addReopenQuestion(enteredTextMessage)
                salesIQChat?.setLastmsgtime(lastMessageTime)
                salesIQChat?.setStatus(1)
                ChatProvider.syncConversation(salesIQChat)
                val intent = Intent("receivelivechat")
                intent.putExtra("message", "refreshchat")
                intent.putExtra("chid", salesIQChat?.chid)
                ZohoLiveChat.getApplicationManager()?.getApplication()?.let {
                    LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
                }
                salesIQChat?.chid?.let { chid ->
                    getChatViewModel().deleteMessages(chid, Message.MessageType.Feedback)
                    sendQuestionResponse(chid, enteredTextMessage, lastMessageTime.toString())
                }
            }

        }
    }

    private fun sendInput(input: String?, isOnTextChanged:Boolean = false) {
        chatViewModel.messages.value?.lastOrNull()?.let { message ->
            var text = input
            var isValid = true
            var error: String? = null
            message.meta?.displayCard?.validation?.let {
                if (text.isNotNull()) {
                    isValid = it.validate(text!!)
                    error = it.error
                }
            }
            lifecycleScope.launch {
                chatViewHolder.messageEditText?.error =
                    if (isValid || (isOnTextChanged && text.isNullOrEmpty())) null else error
            }
        }
    }

    private fun onOptionSelected(dialogAdapter: OptionsDialogAdapter, position: Int) {
        val item = dialogAdapter.getItem(position)
        if (item.iconRes == ChatDrawables.ic_end_chat) {
            if (ChatSession.isEnding) {
                SalesIQCore.cancelEndChat()
            } else {
                ChatSession.isEnding = true
                ChatManager.closeChat(chat?.chid)
                if (NullChecks.isNotNull(activity)) {
                    SalesIQCore.closeChatView(requireActivity())
                    LiveChatUtil.triggerChatListener("CHATVIEW_CLOSE", chat)
                }
            }
        } else if (item.iconRes == ChatDrawables.ic_feedback) {
            showFeedbackFragment()
        } else if (item.iconRes == ChatDrawables.ic_email) {
            showInputDialog()
        } else if (item.iconRes == ChatDrawables.U2) {
            checkCameraPermission()
        } else if (item.iconRes == ChatDrawables.Q2) {
            openFilePicker()
        }
        dialog?.dismiss()
    }

    private fun onEndChatConfirmed(dialog: DialogInterface, which: Int) {
        if (UiUtils.isConnected()) {
            if (NullChecks.isNotNull(chat)) {
                if (ChatSession.isEnding) {
                    SalesIQCore.cancelEndChat()
                }
                // Status 1 or 5 is a chat that is still waiting; it is ended through a separate request
                if (chat?.status == 1 || chat?.status == 5) {
                    WaitingChatEndRequest().end(chat?.visitorid)
                } else {
                    ChatEndRequest(chat?.visitorid, false).execute()
                }
            }
            if (NullChecks.isNotNull(activity)) {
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

    private fun onEndChatDialogShown(alertDialog: AlertDialog, dialogInterface: DialogInterface) {
        val button: Button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        val context = context
        val accentColor = ColorIds.accent_color
        button.setTextColor(ThemeUtils.resolveColor(context, accentColor))
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ThemeUtils.resolveColor(getContext(), accentColor))
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).typeface = UiUtils.getRegularTypeface()
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).typeface = UiUtils.getRegularTypeface()
    }

    private fun onEmailEntered(input: EditText, dialog: DialogInterface, which: Int) {
        LiveChatUtil.hideKeyboard(input)
        val email = input.text.toString()
        if (email.trim().isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(email.trim()).find()) {
            val builder = activity?.let { ThemeUtil.createDialogBuilder(it) }
            builder?.setMessage(getString(StringIds.transcript_email_confirmation, email))
            builder?.setPositiveButton(StringIds.send) { _, _ ->
                val emailIds = ArrayList<String>()
                emailIds.add(email)
                SendTranscriptThread(chat?.chid, chat?.visitorid, emailIds) { chatId, status ->
                    onTranscriptSent(chatId, status)
                }.start()
            }
            builder?.setNegativeButton(StringIds.cancel) { dialogInterface, buttonWhich ->
                dismissDialog(dialogInterface, buttonWhich)
            }
            val alertDialog = builder?.create()
            if (alertDialog != null) {
                alertDialog.setOnShowListener { dialogInterface -> colorDialogButtons(alertDialog, dialogInterface) }
            }
            alertDialog?.setOnDismissListener { dialogInterface -> onEmailDialogDismissed(dialogInterface) }
            alertDialog?.show()
        } else {
            Toast.makeText(context, StringIds.invalid_email, Toast.LENGTH_SHORT).show()
        }
    }

    private fun onMessageConfirmed(enteredMessage: String, dialog: DialogInterface, which: Int) {
        saveGdprConsent()
        sendMessage(enteredMessage)
    }

    private fun onDepartmentConfirmed(department: Department, dialog: DialogInterface, which: Int) {
        saveGdprConsent()
        transferDepartment(department)
    }

    private fun transferDepartment(department: Department) {
        val chatFragment = this@ChatFragment
        if (UiUtils.isConnected() && chat != null) {
            if (chatViewHolder.messageEditText != null) {
                LiveChatUtil.hideKeyboard(chatViewHolder.messageEditText)
            }
            chat?.setDeptid(department.getId())
            chat?.setDepartmentName(department.getName())
            ChatProvider.syncConversation(chat)
            val time = TimeUtil.getCurrentTime()
            val message = Message.create(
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
            getChatViewModel().addMessage(message)

            val fileUploadTask = SendMessageThread(chat, LiveChatUtil.getAVUID(), department.getName(), message.id)
            fileUploadTask.setListener(chatFragment)
            fileUploadTask.start()
        } else {
            Toast.makeText(context, StringIds.departmentTransferUnavailable, Toast.LENGTH_SHORT).show()
        }
    }

    private fun dismissDialog(di: DialogInterface, which: Int) {
        di.dismiss()
    }

    private fun colorDialogButtons(alertDialog: AlertDialog, di: DialogInterface) {
        val button: Button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        val context = getContext()
        val color = ColorIds.dialogButtonColor
        button.setTextColor(ThemeUtils.resolveColor(context, color))
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ThemeUtils.resolveColor(getContext(), color))
    }

    private fun onConsentAccepted(
        respondedMessage: Message.RespondedMessage?,
        message: String,
        di: DialogInterface,
        which: Int
    ) {
        saveGdprConsent()
        if (isValid(respondedMessage)) {
            sendQuestion(message, respondedMessage)
        } else {
            sendMessage(message)
        }
        resetInputState()
    }

    private fun prefillOnDialogClick(text: String?, dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        prefillInputText(chatViewHolder.messageEditText, text)
    }

    private fun prefillOnDialogClose(text: String?, dialog: DialogInterface?) {
        prefillInputText(chatViewHolder.messageEditText, text)
    }

    private fun applyDialogButtonColors(dialog: AlertDialog, dialogInterface: DialogInterface?) {
        val button: Button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        val buttonContext: Context? = context
        val color = ColorIds.dialog_button_text
        button.setTextColor(ThemeUtils.resolveColor(buttonContext, color))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ThemeUtils.resolveColor(context, color))
    }

    private fun showEndChatConfirmationDialog() {
        val message = getString(StringIds.endChatConfirmation)
        val span = ForegroundColorSpan(ThemeUtils.resolveColor(context, android.R.attr.textColorPrimary))
        val textWithSpan: Spannable = SpannableStringBuilder(message)
        textWithSpan.setSpan(span, 0, message.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        val dialogBuilder: AlertDialog.Builder? = activity?.let { ThemeUtil.createDialogBuilder(it) }
        dialogBuilder?.setMessage(textWithSpan)

        dialogBuilder?.setPositiveButton(StringIds.endChat) { dialog, which ->
            onEndChatConfirmed(dialog, which)
        }
        dialogBuilder?.setNegativeButton(StringIds.cancel) { dialog, which ->
            onDialogCancelled(dialog, which)
        }

        val dialog = dialogBuilder?.create()

        if (dialog != null) {
            dialog.setOnShowListener {
                onEndChatDialogShown(dialog, it)
            }
        }
        dialog?.show()
        val textView = dialog?.findViewById<TextView>(android.R.id.message)
        textView?.typeface = UiUtils.getRegularTypeface()
    }

    private fun onGdprDialogShow(dialog: AlertDialog, fragment: ChatFragment, dialogInterface: DialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ThemeUtils.resolveColor(fragment.context, ColorIds.dialogButton))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ThemeUtils.resolveColor(fragment.context, ColorIds.dialogButton))
    }

    override fun onMessageAction(
        message: String,
        messageType: Message.MessageType?,
        meta: Any?,
        actionId: String?,
    ) {
        val responded =
            if (isValid(messageType) || isValid(meta) || isValid(actionId)) this else null
        val repliedMsg =
            if (responded != null) Message.RespondedMessage(messageType, meta, actionId) else null
        if (isValid(chat)) {

            if (isValid(chatViewHolder.messageEditText)) {
                LiveChatUtil.hideKeyboard(chatViewHolder.messageEditText)
            }
            if (chat != null && chat!!.status == 2) {
                handleChatStatusRespond(message, repliedMsg)
            } else if (chat != null && chat!!.status == 6) {
                if (LiveChatUtil.requireChatGDPRConsent()) {
                    val builder = activity?.let { ThemeUtil.createDialogBuilder(it) }
                    val view =
                        activity?.getLayoutInflater()?.inflate(R.layout.adt_dialog_consent, null)
                    builder?.setView(view)
                    builder?.setTitle(getString(R.string.livechat_gdpr_consent_title))
                    val info = view?.findViewById<TextView?>(R.id.consent_message)
                    info?.typeface = UiUtils.getRegularTypeface()
                    info?.setMovementMethod(LinkMovementMethod.getInstance())
                    val privacyStatement: String = getString(R.string.livechat_gdpr_chatconsent)
                    val privacyPolicy = getString(R.string.livechat_gdpr_learnmore)
                    val policyURL = LiveChatUtil.getChatConsentPolicyUrl()
                    if (TextUtils.isEmpty(policyURL)) {
                        info?.text = privacyStatement
                    } else {
                        val message = SpannableString("$privacyStatement $privacyPolicy")
                        message.setSpan(
                            AccentLinkSpan(
                                policyURL, this
                            ),
                            privacyStatement.length + 1,
                            message.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        message.setSpan(
                            ForegroundColorSpan(
                                ThemeUtils.getAccentColor(
                                    activity
                                )
                            ),
                            privacyStatement.length + 1,
                            message.length,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                        info?.text = message
                    }
                    builder?.setOnDismissListener { di ->
                        onGdprDismiss(this,
                            message, di
                        )
                    }
                    builder?.setPositiveButton(
                        R.string.livechat_gdpr_consent_accept
                    ) { di: DialogInterface, i: Int ->
                        onGdprAccept(this,
                            message, di, i
                        )
                    }
                    builder?.setNegativeButton(
                        R.string.livechat_gdpr_consent_decline,
                        ::dismissDialog
                    )
                    val dialog = builder?.create()
                    dialog?.setOnShowListener { onGdprDialogShow(dialog, this, it) }
                    dialog?.show()
                } else {
                    sendMessage(message)

                    resetInputState()
                }
            }
        }
    }

    override fun requestDepartmentTransfer(department: Department) {
        if (LiveChatUtil.requireChatGDPRConsent()) {
            showGdprConsentDialog("") { di, i ->
                onDepartmentConfirmed(department, di, i)
            }
        } else {
            transferDepartment(department)
        }
    }

    override fun startAudioVisitorCall(department: Department, chatId: String) {
        if (!UiUtils.isConnected()) {
            Toast.makeText(
                context,
                R.string.livechat_requires_internet,
                Toast.LENGTH_SHORT
            ).show()
        } else {
            chat = LiveChatUtil.getChat(chatId)
            if (chat == null) {
                chat = LiveChatUtil.getChat("temp_chid")
            }
            if (chat == null) {
                chat = LiveChatUtil.getChat("trigger_temp_chid")
            }
            val audioCallHandler = AudioCallTask(
                chat,
                LiveChatUtil.getAVUID(),
                department.name,
                getVisitorId()
            )
            audioCallHandler.setListener(this)
            audioCallHandler.start()
            resetInputState()
        }
    }

    override fun showFeedbackFragment() {
        val feedbackFragment = FeedbackFragment()
        val bundle = Bundle()
        bundle.putString("chid", chat?.chid)
        feedbackFragment.setArguments(bundle)
        if (activity != null) {
            activity?.supportFragmentManager?.beginTransaction()?.add(
                R.id.mainContainer, feedbackFragment,
                FeedbackFragment::class.java.name
            )?.addToBackStack(FeedbackFragment::class.java.name)?.commit()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun showInputDialog() {
        val builder: AlertDialog.Builder? = context?.let { ThemeUtil.createDialogBuilder(it) }
        val layout = LinearLayout(activity)
        val text: EditText = EditText(activity)
        val layoutParams1 =
            LinearLayout.LayoutParams(1 * LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layout.layoutParams = layoutParams1
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        text.typeface = UiUtils.getRegularTypeface()
        layoutParams.setMargins(UiUtils.dpToPx(16f), UiUtils.dpToPx(16f), UiUtils.dpToPx(16f), 0)
        text.setLayoutParams(layoutParams)
        if (isValid(ZohoLiveChat.Drafts.getDraft())) {
            prefillInputText(text, ZohoLiveChat.Drafts.getDraft())
        }
        layout.addView(text)
        builder?.setView(layout)
        builder?.setTitle(R.string.livechat_message_input_title)
        builder?.setPositiveButton(
            R.string.livechat_message_input_send
        ) { di: DialogInterface, i: Int ->
            onEmailEntered(
                text,
                di, i
            )
        }
        val dialog =
            builder?.create()
        if (dialog != null) {
            ThemeUtil.applyColors(dialog) {
                LiveChatUtil.hideKeyboard(text)
                dialog.dismiss()
            }
        }
        dialog?.setOnShowListener { onDialogShown(dialog, this, layout, text, it) }
        dialog?.show()
    }

    private fun finishOnDialogDismiss(fragment: ChatFragment, di: DialogInterface) {
        fragment.activity?.finish()
    }

    override fun onRespond(message: String, messageType: Message.MessageType?, text: String?, label: String?) {
        var respondedMessage: Message.RespondedMessage? = null
        if (messageType.isNotNull() || text.isNotNull() || label.isNotNull())
            respondedMessage = Message.RespondedMessage(messageType, text, label)

        salesIQChat?.takeIf { it.isNotNull() }?.also {
            if (chatViewHolder.messageEditText.isNotNull())
                LiveChatUtil.hideKeyboard(chatViewHolder.messageEditText)

            when (it.status) {
                2 -> {
                    this.handleChatStatusRespond(message, respondedMessage)
                }
                6 -> {
                    if (LiveChatUtil.isFormEnabled()) {
                        if (LiveChatUtil.requireChatGDPRConsent()) {
                            val builder: AlertDialog.Builder? = activity?.let { activity ->
                                ThemeUtil.createDialogBuilder(activity)
                            }
                            val inflater = activity?.layoutInflater
                            val view = inflater?.inflate(R.layout.livechat_gdpr_consent_dialog, null)
                            builder?.setView(view)
                            builder?.setTitle(getString(R.string.livechat_gdpr_consent_title))
                            val policyDescription = view?.findViewById<TextView>(R.id.livechat_gdpr_consent_text)
                            policyDescription?.typeface = UiUtils.getRegularTypeface()
                            policyDescription?.movementMethod = LinkMovementMethod.getInstance()
                            val prefix = getString(R.string.livechat_gdpr_chatconsent)
                            val policyName = getString(R.string.livechat_gdpr_learnmore)
                            val url = LiveChatUtil.getChatConsentPolicyUrl()
                            if (TextUtils.isEmpty(url)) {
                                policyDescription?.text = prefix
                            } else {
                                val combinedString = "$prefix $policyName"
                                val ss = SpannableString(combinedString)
                                ss.setSpan(
                                    ContextLinkSpan(url, this),
                                    prefix.length + 1,
                                    ss.length,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                                ss.setSpan(
                                    ForegroundColorSpan(
                                        ThemeUtils.getAccentColor(
                                            activity
                                        )
                                    ),
                                    prefix.length + 1, ss.length,
                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                                )
                                policyDescription?.text = ss
                            }
                            builder?.setPositiveButton(
                                R.string.livechat_gdpr_consent_accept,
                            ) { di, which -> this@ChatFragment.onConsentAccepted(respondedMessage, message, di, which) }
                            builder?.setNegativeButton(
                                R.string.livechat_gdpr_consent_decline,
                            ) { di, which -> this@ChatFragment.dismissDialog(di, which) }
                            val dialog = builder?.create()
                            dialog?.setOnShowListener { di ->
                                this@ChatFragment.applyDialogButtonColors(dialog, di)
                            }
                            dialog?.show()
                        } else {
                            if (respondedMessage.isNotNull())
                                sendQuestion(message, respondedMessage)
                            else
                                this.sendMessage(message)
                            resetInputState()
                        }
                    } else {
                        if (respondedMessage.isNotNull())
                            this.sendQuestion(message, respondedMessage)
                        else
                            sendMessage(message)
                    }
                }
            }
        }
    }

    override fun onRequestLog() {
        try {
            lifecycleScope.launch(Dispatchers.IO) {
                if (salesIQChat.isNotNull()) {
                    salesIQChat?.takeIf { it.status == 2 }?.also {
                        val files = getLogFilePaths()
                        withContext(Dispatchers.Main.immediate) {
                            this@ChatFragment.requestLogDialogCoroutine(files)
                        }
                    }
                }
            }
        } catch (ex: Throwable) {
            LiveChatUtil.log(ex)
        }
    }

    override fun onSendMessage(text: String, trimmed: Boolean) {
        if (UiUtils.isConnected()) {
            if (chatViewHolder.messageEditText.isNotNull())
                LiveChatUtil.hideKeyboard(chatViewHolder.messageEditText)
            val time = TimeUtil.getServerTime()
            val msgObj = MessageFactory.createMessage(
                salesIQChat,
                text,
                time,
                LiveChatUtil.getAnnonID(),
                LiveChatUtil.getVisitorName(),
                "",
                Message.MessageType.Text,
                Message.MessageStatus.Sending
            )

            if (msgObj != null)
                chatViewModel.addMessage(msgObj)

            var chatToSend: SalesIQChat? = null
            val chatId =
                UiUtils.getPreferences()?.getString("proactive_chid", null)
            if (chatId.isNotNull() && LiveChatUtil.isProActiveFormContextStarted()) {
                chatToSend = LiveChatUtil.getChat(chatId)
            }
            if (chatToSend == null) {
                chatToSend = LiveChatUtil.getChat("temp_chid")
            }
            if (chatToSend == null) {
                chatToSend = LiveChatUtil.getChat("trigger_temp_chid")
            }

            val msgId = msgObj?.id
            val chatSender = if (msgId != null) {
                SendMessageThread(chatToSend, LiveChatUtil.getAVUID(), text, msgId)
            } else {
                null
            }
            chatSender?.setListener(this@ChatFragment)
            chatSender?.start()
        } else {
            Toast.makeText(context, R.string.livechat_not_connected, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onSkip() {
        if (UiUtils.isConnected()) {
            if (chatViewHolder.messageEditText.isNotNull())
                LiveChatUtil.hideKeyboard(chatViewHolder.messageEditText)
            salesIQChat?.draft = ""
            salesIQChat?.lastmsgtime = TimeUtil.getServerTime().toLong()
            ChatProvider.syncConversation(salesIQChat)
            chatViewHolder.messageEditText.setText("")
            val msgObj = buildMessage(salesIQChat, "-", TimeUtil.getServerTime() + 1L, status = Message.MessageStatus.Sent)

            if (msgObj.isNotNull()) {
                chatViewModel.addMessage(msgObj)
                val chatSender = SendMessageThread(salesIQChat, LiveChatUtil.getAVUID(), "-", msgObj.id)
                val props = Hashtable<String, String>()
                props["type"] = "skip"
                props["value"] = "-"
                chatSender.setParams(props)
                chatSender.setListener(this@ChatFragment)
                chatSender.start()
            }
        } else {
            Toast.makeText(context, R.string.livechat_not_connected, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onChatStatusCheck(chatId: String, messageId: String) {
        chatViewModel.checkChatStatus(chatId, messageId) { status ->
            if (status) showDialog()
        }
    }

    fun setActionBarTitle() {
        if (isReopened.not() && (salesIQChat?.status == 3 || salesIQChat?.status == 4)) {
            val titleText = MessageFormatter.getInstance().format(LiveChatUtil.unescapeHtml(salesIQChat?.question))
            var title : String
            if (salesIQChat?.visitid.isNotNull() && (salesIQChat?.visitid?.length ?: 0) > 0)
                title = "#" + salesIQChat?.visitid + " | " + titleText
            else
                title = titleText.toString()
            this@ChatFragment.actionBar?.setTitle(title)
        } else if (LiveChatUtil.isFormContextStarted() && salesIQChat.isNotNull() && (salesIQChat?.status == 5 || salesIQChat?.status == 1) &&
                (salesIQChat?.chid == "temp_chid" || salesIQChat?.chid == "trigger_temp_chid" ||
                        (salesIQChat?.chid.equals(
                            UiUtils.getPreferences()?.getString("proactive_chid", ""),
                            true
                        ) && LiveChatUtil.isProActiveFormContextStarted()))
        ) {
            actionBar?.setTitle(R.string.livechat_form_chat_title)
        } else if (salesIQChat.isNotNull() && (salesIQChat?.status == 1 || salesIQChat?.status == 5) &&
            (salesIQChat?.attenderEmail == null || (salesIQChat?.attenderEmail.isNotNull() && salesIQChat?.attenderEmail?.isEmpty() == true)) &&
            salesIQChat?.chid != "temp_chid" && salesIQChat?.chid != "trigger_temp_chid") {
            actionBar?.setTitle(chatViewModel.getChatText(salesIQChat?.chid, GetStatusMessage.ChatMessageType.WaitingMessage))
        } else if (ZohoSalesIQ.Chat.getTitle().isNullOrEmpty()
                .not() || salesIQChat.isNotNull().not() || (salesIQChat?.attenderName?.length ?: 0) <= 0
        ) {
            updateTitle()
        } else {
            actionBar?.setTitle(MessageFormatter.getInstance().format(salesIQChat?.attenderName?.toDisplayText()))
        }
    }

    internal fun openUriStream(uri: Uri?): InputStream? {
         return try {
            if (uri.toString().startsWith("content://"))
                activity?.contentResolver?.openInputStream(uri!!)
            else
                FileInputStream(uri?.path)
        } catch (e: Throwable) {
            LiveChatUtil.log(e)
            null
        }
    }

    internal fun getFileSize(uri: Uri): Long {
        val docFile = context?.let { DocumentFile.fromSingleUri(it, uri) }
        var fileSize = if (docFile != null && docFile.exists() && !docFile.isVirtual) docFile.length() else -1L
        if (fileSize == -1L) {
            val contentResolver = activity?.contentResolver
            val returnCursor = contentResolver?.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
            if (returnCursor != null && returnCursor.moveToFirst()) {
                fileSize = returnCursor.getLong(returnCursor.getColumnIndex(OpenableColumns.SIZE))
            }
            returnCursor?.close()
        }
        return fileSize
    }

    internal fun takePicture() {
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                val intent = Intent("android.media.action.IMAGE_CAPTURE")
                val file: File = AttachmentUtils.getFileFromDisk("photo_" + TimeUtil.getCurrentTime() + ".jpg")
                if (file.exists()) {
                    file.delete()
                }
                file.createNewFile()
                val uriForFile: Uri?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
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
                CameraUtil.imageUri = uriForFile ?: Uri.EMPTY
                intent.putExtra("output", uriForFile)
                activity?.startActivityForResult(intent, 1)
            } catch (e2: ActivityNotFoundException) {
                Toast.makeText(
                    activity,
                    StringIds.noCameraApp,
                    Toast.LENGTH_SHORT
                ).show()
            } catch (e22: SecurityException) {
                if (isValid(activity) &&
                    Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                    && ContextCompat.checkSelfPermission(
                        requireActivity(),
                        "android.permission.CAMERA"
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    checkCameraPermission()
                }
            } catch (e: Exception) {
                LiveChatUtil.log(e)
            }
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
                onActivityResult(302, Activity.RESULT_CANCELED, null)
            }
        } else {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun onCameraPermissionResult(isGranted: Boolean) {
        if (isGranted) {
            takePicture()
        } else {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                val message = resources.getString(StringIds.cameraPermissionDenied)
                MobilistenUtil.showToast(message, Toast.LENGTH_SHORT)
            } else {
                PermissionUtil.showPermissionDialog(
                    activity, 305,
                    resources.getString(StringIds.cameraPermissionRequired)
                )
            }
        }
    }

    private fun showShareConfirmation(
        fileName: String?,
        mimeType: String?,
        stream: InputStream?,
        fileSize: Long
    ) {
        lifecycleScope.launch {
            try {
                val inflater =
                    activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val view = inflater.inflate(LayoutIds.shareConfirmation, null)
                val image = view.findViewById<ZoomableImageView>(ViewIds.sharePreviewImage)
                val close = view.findViewById<ImageView>(ViewIds.shareCloseButton)
                val frame = view.findViewById<FrameLayout>(ViewIds.shareSendButton)
                frame.background = ThemeUtils.createShapeDrawable(
                    1,
                    ThemeUtils.resolveColor(frame.context, ColorIds.shareSendButtonColor)
                )
                val logo = view.findViewById<ImageView>(ViewIds.shareSendIcon)
                logo.setImageDrawable(
                    LiveChatUtil.changeDrawableColor(
                        frame.context,
                        ChatDrawables.sendIcon,
                        Color.WHITE
                    )
                )
                val message = view.findViewById<TextView>(ViewIds.shareTitle)
                val span = CustomTypefaceSpan(UiUtils.getRegularTypeface())
                val title = SpannableString(message.context.getString(StringIds.shareDefaultTitle))
                title.setSpan(span, 0, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                message.text = title

                val statefulImageSend = Ref.ObjectRef<File?>()
                val sessionId = TimeUtil.getCurrentTime()

                if (mimeType != null && mimeType.startsWith("image")) {
                    val imageSpan = CustomTypefaceSpan(UiUtils.getRegularTypeface())
                    val imageTitle =
                        SpannableString(message.context.getString(StringIds.shareImageTitle))
                    imageTitle.setSpan(imageSpan, 0, imageTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    message.text = imageTitle

                    // Loads the preview off the main thread; fills the file and drawable refs
                    val drawable = Ref.ObjectRef<Drawable?>()
                    withContext(Dispatchers.IO) {
                        shareConfirmationImage(stream!!, fileName.orEmpty(), sessionId).let {
                            statefulImageSend.element = it.first
                            drawable.element = it.second
                        }
                    }

                    drawable.element?.let { image.setImageDrawable(it) }
                } else {
                    val fileSpan = CustomTypefaceSpan(UiUtils.getRegularTypeface())
                    val fileTitle =
                        SpannableString(message.context.getString(StringIds.shareFileTitle))
                    fileTitle.setSpan(fileSpan, 0, fileTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    message.text = fileTitle

                    image.setImageDrawable(
                        AppCompatResources.getDrawable(
                            image.context,
                            ChatDrawables.filePlaceholder
                        )
                    )
                }

                val params = WindowManager.LayoutParams().apply {
                    height = UiUtils.getScreenHeight()
                    width = UiUtils.getScreenWidth()
                    type = WindowManager.LayoutParams.TYPE_APPLICATION
                    flags = (WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                }

                val windowManager = activity?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
                windowManager?.addView(view, params)

                close.setOnClickListener {
                    windowManager?.removeViewImmediate(view)
                }

                frame.setOnClickListener {
                    windowManager?.removeViewImmediate(view)
                    try {
                        uploadFile(
                            stream,
                            statefulImageSend.element,
                            mimeType,
                            fileSize,
                            fileName,
                            sessionId,
                            false
                        )
                    } catch (t: Throwable) {
                        LiveChatUtil.log(t)
                    }
                }
            } catch (t: Throwable) {
                LiveChatUtil.log(t)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        lifecycleScope.launch { activityResultCoroutine(requestCode, resultCode, data) }
    }

    // Dismissing the size-limit dialog puts the composer back in its send state.
    internal fun onAttachmentDialogDismissed() {
        updateSendButton(false)
    }

    fun uploadPendingImage() {
        try {
            if (CapturedImageHolder.hasPendingImage && NullChecks.isNotNull(CapturedImageHolder.pendingImage)) {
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

    // The receiver's e-mail step for the refreshed chat: nothing is stored for it.
    internal fun setEmail(chid: String?) {
    }

    // After a reconnect, messages still marked as sending are sent again.
    internal fun resumeSuspended(messages: List<Message>) {
        messages.filter { it.status == Message.MessageStatus.Sending }.forEach { onMessageRetry(it) }
    }

    internal fun reloadMessages() {
        chatViewModel.messages.value?.let { updateMessages(it) }
    }

    // ValidateAndSendMessageCoroutine's two sends: the text goes out as the chat's next message.
    internal fun sendMessage(text: String, shouldProceedToSendChat: Boolean, pendingId: Long?) = sendMessage(text)
    internal fun sendPendingMessage(text: String) = sendMessage(text)

    companion object {

        private fun setDialogPositiveButtonColor(alertDialog: AlertDialog, chatFragment: ChatFragment,
            dialogInterface: DialogInterface){
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ThemeUtils.resolveColor(chatFragment.context,
                ColorIds.dialogButtonColor))
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ThemeUtils.resolveColor(chatFragment.context,
                ColorIds.dialogButtonColor))
        }

        private var cachedPosition: Int? = null

        private var unreadCount: Int? = null

        private var lastScrollPosition: Int? = null

        private var lastPosition: Int? = null

        private const val DELAY_IN_MILLI_SEC = 2 * 1000L

        private const val REFRESH_MSG_WHAT = 0

        fun setChat(fragment: ChatFragment, chat: SalesIQChat?) {
            fragment.chat = chat
        }

        fun getLayoutManager(fragment: ChatFragment): LinearLayoutManager? =
            fragment.layoutManager

        fun getTriggeredChatWaitJob(fragment: ChatFragment): Job? = fragment.triggeredChatWaitJob

        fun getActionBar(fragment: ChatFragment): ActionBar? = fragment.actionBar

        fun resumeChatFlow(fragment: ChatFragment) {
            fragment.launchResumeCoroutine() }

        fun setDraftText(fragment: ChatFragment, id: String) {
            fragment.draftText = id }

        fun collectViewModelData(fragment: ChatFragment) {
            fragment.collectDataFromViewModel()
        }

        fun setElapsedCount(fragment: ChatFragment, value: Int) {
            fragment.elapsedCount = value
        }

        fun updateSendButton(fragment: ChatFragment, isEmojiKeyboard: Boolean) {
            fragment.updateSendButton(isEmojiKeyboard)
        }

        fun prefillInput(fragment: ChatFragment, editText: EditText, text: String) {
            fragment.prefillInputText(editText, text)
        }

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
                    if (ChatPrefs.getChatSettings() != null && !LiveChatUtil.hasOnlySingleDepartment(ChatPrefs.getChatSettings())) {
                        fragment.chat?.chid?.let { fragment.getChatViewModel().updateMessageStatus(it,message.id, Message.MessageStatus.Sent) }
                        fragment.sendFormMessage("trigger_temp_chid".equals(fragment.chat?.chid, ignoreCase = true))
                    } else {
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
                    val task = SendMessageThread(fragment.chat, LiveChatUtil.getAVUID(), message.message,message.id )
                    task.setListener(fragment)
                    task.start()
                } else {
                    fragment.chat?.chid?.let { fragment.getChatViewModel().updateMessageStatus(it,message.id, Message.MessageStatus.Sent) }
                    fragment.sendFormMessage("trigger_temp_chid".equals(fragment.chat?.chid, ignoreCase = true))
                }
                dialog?.dismiss()
            } else {
                Toast.makeText(rootLayout.context, StringIds.notConnected, Toast.LENGTH_SHORT).show()
            }
        }

        private fun handleCopyClick(fragment: ChatFragment, message: Message, dialog: BottomSheetDialog?, view: View) {
            if (NullChecks.isNotNull(fragment.activity)) LiveChatUtil.copyText(message.message)
            Toast.makeText(fragment.context, StringIds.textCopied, Toast.LENGTH_SHORT).show()
            dialog?.dismiss()
        }

        private fun handleDeleteClick(fragment: ChatFragment, message: Message, dialog: BottomSheetDialog?, view: View) {
            fragment.getChatViewModel().deleteMessage(message.chatId, message.id)
            dialog?.dismiss()
        }

        private fun handleMessageOptionsClick(message: Message, fragment: ChatFragment, rootLayout: LinearLayout, dialog: BottomSheetDialog?, view: View) {
            if (!UiUtils.isConnected()) {
                Toast.makeText(rootLayout.context, StringIds.notConnected, Toast.LENGTH_SHORT).show()
            } else if (message.status == Message.MessageStatus.Failure) {
                if (NullChecks.isNotNull(fragment.chat) && fragment.chat?.status != 4) {
                    fragment.onMessageRetry(message)
                }
            }
            dialog?.dismiss()
        }

        fun startQueueTimer(chatFragment: ChatFragment, time: Long, count: Int) {
            chatFragment.startQueueTimer(time, count)
        }

        fun startWaitingTimer(chatFragment: ChatFragment, startTime: Long, endTime: Long) {
            chatFragment.startWaitingTimer(startTime, endTime)
        }

        private fun closeChat(
            chat: SalesIQChat?,
            chatFragment: ChatFragment,
            di: DialogInterface?,
            i: Int
        ) {
            chat?.status = 7
            chat?.question = ""
            ChatProvider.syncConversation(chat)
            di?.dismiss()
        }

        private fun confirmChatClose(
            chatFragment: ChatFragment,
            chat: SalesIQChat?,
            di: DialogInterface?,
            i: Int
        ) {
            chatFragment.saveGdprConsent()
            chatFragment.startChat(chat)
        }

        private fun onConversationError(fragment: ChatFragment, deviceChatId: String, errorCode: Int) {
            if (fragment.chat.isValid() && fragment.chat?.chid == deviceChatId) {
                if (errorCode == ErrorCode.INVALID_CONVERSATION_ID.code) {
                    ChatProvider.deleteConversation(
                        ZohoLiveChat.getApplicationManager()?.application?.contentResolver,
                        LiveChatUtil.getString(fragment.chat?.visitorid),
                        deviceChatId,
                        true,
                        false
                    )
                }
                val activity = fragment.activity
                if (activity != null) {
                    activity.runOnUiThread {
                        showConversationDeletedDialog(errorCode, fragment)
                    }
                }
            }
        }

        private fun showConversationDeletedDialog(errorCode: Int, fragment: ChatFragment) {
            var message = ""
            var okButton = ""
            if (errorCode == ErrorCode.INVALID_CONVERSATION_ID.code) {
                message = fragment.getString(StringIds.conversationDeleted)
                okButton = fragment.getString(StringIds.commonOkay)
                fragment.chat?.status = 4
            }
            if (message.isNotEmpty() && okButton.isNotEmpty()) {
                if (fragment.view.isValid())
                    LiveChatUtil.hideKeyboard(fragment.view)
                fragment.showAlertDialog(message, okButton, { _, _ ->
                    val activity = fragment.activity
                    activity?.finish()
                }, { dialog ->
                    dialog.dismiss()
                    val activity = fragment.activity
                    activity?.finish()
                })
            }
        }

        private fun onDepartmentSelected(
            deptListView: ListView,
            fragment: ChatFragment,
            hasQuestion: Boolean,
            responseMessage: Message.RespondedMessage?,
            alertDialog: AlertDialog?,
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            val department = deptListView.getItemAtPosition(position) as Department
            fragment.chat?.deptid = department.id
            fragment.chat?.departmentName = department.name
            if (!hasQuestion || fragment.chat?.status == 6) {
                if (fragment.chat?.status == 6) {
                    fragment.chat?.status = 5
                }
                ChatProvider.syncConversation(fragment.chat)
            }
            fragment.sendChatMessage(
                fragment.chat,
                fragment.chat?.question,
                LiveChatUtil.getChatConsentConfig(),
                department.isAvailable,
                responseMessage
            )
            alertDialog?.dismiss()
        }

        private fun onQuestionDialogDismissed(fragment: ChatFragment, dialogInterface: DialogInterface) {
            fragment.prefillInputText(fragment.chatViewHolder.messageEditText, fragment.chat?.question)
            if (fragment.chat?.status == 6) {
                fragment.chat?.question = ""
            } else {
                fragment.updateSendButton(false)
                fragment.activity?.contentResolver?.let { contentResolver ->
                    ChatProvider.delete(
                        contentResolver,
                        ChatContract.Chats.CONTENT_URI,
                        "CHATID=?",
                        arrayOf(fragment.chat?.chid)
                    )
                }
                fragment.chat = null
            }
        }

        private fun handleInputError(fragment: ChatFragment, chatId: String, errorCode: Int) {
            fragment.onConversationError(chatId, errorCode)
        }

        private fun onDialogShown(
            dialog: AlertDialog,
            fragment: ChatFragment,
            layout: LinearLayout,
            input: EditText,
            dialogInterface: DialogInterface
        ) {
            val buttonColor =
                ThemeUtils.resolveColor(fragment.context, ColorIds.positiveButtonColor)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(buttonColor)

            layout.postDelayed({
                input.requestFocus()
                input.performClick()
                LiveChatUtil.showKeyboard(input)
            }, 80)
        }


        private fun applyDialogButtonColors3(
            alertDialog: AlertDialog,
            chatFragment: ChatFragment,
            di: DialogInterface
        ) {
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(ThemeUtils.getAccentColor(chatFragment.context))
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(ThemeUtils.getAccentColor(chatFragment.context))
        }

        private fun onGdprAccept(
            fragment: ChatFragment, message: String, dialog: DialogInterface, which: Int
        ) {
            fragment.saveGdprConsent()
            fragment.sendMessage(message)
            fragment.resetInputState()
        }

        private fun onGdprDismiss(fragment: ChatFragment, message: String, dialog: DialogInterface) {
            fragment.prefillInputText(fragment.chatViewHolder.messageEditText, message)
        }

        private fun dismissDialog2(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }

        private fun handleDialogSelection(fragment: ChatFragment, dialogInterface: DialogInterface, i: Int) {
            fragment.showInputDialog()
        }
    }
}
