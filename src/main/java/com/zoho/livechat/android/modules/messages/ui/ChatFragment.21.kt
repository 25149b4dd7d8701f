package com.zoho.livechat.android.modules.messages.ui

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cm.StringUtils
import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData
import com.zoho.livechat.android.utils.LiveChatUtil
import gj.BaseFragment
import hj.CardClickListener
import hj.ChatActionListener
import hj.ChatInputListener
import hj.ChatScrollListener
import hj.ChatStateListener
import hj.MessageClickListener
import hl.MessagePayloads
import jj.DarkModeChecker
import sf.DraftSender
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, CardClickListener, MessageClickListener, View.OnTouchListener,
    ChatActionListener, ChatInputListener, ChatStateListener,
    ChatScrollListener {

    lateinit var chatViewModel : ChatViewModel

    private var isInitialized = false
    private var layoutManager: LinearLayoutManager? = null
    private var adapter: MessageAdapter? = null
    private lateinit var actionBar: ActionBar
    private var toolbar: Toolbar? = null

    private var handler: Handler? = null
    private val requestCode = 0

    private var isChatStarted = false

    internal inner class MessageViewHolder : RecyclerView.OnScrollListener() {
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

            // After sorting, the first message supplies serverTime, the anchor time for fetching
            // older messages.
            val allMsg = chatViewModel.getMessages().value?.let{MessagePayloads.sortedWith(it, MessageTimeComparator())}

            val minMessage = allMsg?.let {
                MessagePayloads.firstOrNull(it)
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
                            (((chatViewModel.getSyncedMessageData().value as ChatViewModel.SyncedMessageData).isTopSyncCompleted == false) && (DarkModeChecker.isNotNull(
                                minMessage?.serverTime
                            ) && (minMessage?.sequenceId
                                ?: -1L).let { it == -1L || it > 1L }))
                        // This is also true whenever isScrollPending() is false, even if the sync
                        // checks above failed.
                        loadMore = loadMore || !isScrollPending()}}
            }
            if (loadMore) {
                chatViewModel.syncMessages(
                    chat?.convID,
                    chat?.visitorid,
                    chat!!.chid,
                    chat?.rchatid,
                    time = minMessage?.serverTime,
                    isTrigger = chat?.status == 7,
                    isFirst = !isScrollPending()
                )
                setFormRequired(true)
            }
        }
    }

    private inner class RefreshHandler : Handler(Looper.getMainLooper()) {
        /**
         * Every message, whatever its what value, is treated as the wait timeout.
         */
        override fun handleMessage(msg: android.os.Message) {
           onWaitTimeout()
        }
    }

    // Updates the recording timer every 100 ms and releases the record button once the limit is reached
    @SuppressLint("SimpleDateFormat")
    private inner class TimerHandler : Handler(Looper.getMainLooper()) {
        @SuppressLint("ClickableViewAccessibility")
        override fun handleMessage(msg: android.os.Message) {
            if (unreadCount <= getPickerRequestCode() && isChatActive()) {
                // UTC keeps the elapsed millis free of the local offset. Pattern "m" wraps after
                // 59 minutes, and 75 300 ms shows as "1:15.300".
                val tz = TimeZone.getTimeZone("UTC")
                val df = SimpleDateFormat("m:ss.SS", Locale.getDefault())
                df.timeZone = tz
                val time = df.format(Date(System.currentTimeMillis() - recordingStartTime))
                chatViewHolder.getTimerView().text = time
                setMessageCount(unreadCount + 1)
                // The next tick is queued only while under the limit and active, so breaking
                // either condition ends the loop.
                getDismissHandler()?.sendEmptyMessageDelayed(0, 100)
            }
            // Both conditions hold when the count equals the limit, so that tick reschedules and
            // also releases.
            if (unreadCount >= getPickerRequestCode()) {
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

            val key = chatViewHolder.getMessageInput().text.toString().trim { it <= ' ' }
            // The comparison ignores case, so changing only letter case does not resend.
            if(!StringUtils.equals(getChatIdCache(),key,true)) {
                DraftSender(chat?.visitorid, key, LiveChatUtil.getSID(), chat?.chid).send()
                setCurrentChatId(key)
            }
            sendEmptyMessageDelayed(0, 3000)
        }
    }
}
