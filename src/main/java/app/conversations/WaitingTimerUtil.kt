/*
 * Runs one countdown per chat id for chats whose queue is hidden and whose status is 1 or 5. When
 * a countdown ends and the reread chat still has such a status, ConversationStatusTask runs for
 * the visitor. Both methods launch coroutines on the provided scope and share the timers map:
 * adding starts and stores a timer, and stopping cancels and removes it.
 */
package app.conversations

import holders.ChatFooterHolder
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil
import listeners.TimerListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sf.ConversationStatusTask
import concurrency.CoroutineProvider

object WaitingTimerUtil {

    private val scope:CoroutineScope
        get() {
            return CoroutineProvider.scope()
        }

    private val waitingTimers: MutableMap<String, ChatFooterHolder> by lazy {
        mutableMapOf()
    }


    val timers:MutableMap<String, ChatFooterHolder>
        get() {
            return waitingTimers
        }

    @JvmStatic
    fun addToWaitingTimerQueueIfNeeded(chat: SalesIQChat?) {
        scope.launch{
            if (chat!=null && !chat.canShowQueue()) {
                // A chat that already has a timer is skipped, so timers are never duplicated, and
                // a waiting time of zero or less disables the countdown.
                if (!timers.containsKey(chat.chid) && LiveChatUtil.getEmbedWaitingTime() > 0L && (chat.status == 1 || chat.status == 5)) {
                    // The remaining time is scaled by 1000 before it reaches ChatFooterHolder, so
                    // 30 becomes 30000.
                    val remainingTime = LiveChatUtil.getTimeRemaining(chat.waitingTimerStartTime, LiveChatUtil.getInteger(LiveChatUtil.getEmbedWaitingTime())) * 1000
                    val countdownTimer = ChatFooterHolder(chat.chid, remainingTime, 1000)
                    countdownTimer.setListener(object : TimerListener {
                        override fun onTick(millisUntilFinished: Long) {

                        }

                        override fun onTimerFinish() {
                            val updatedChat = LiveChatUtil.getChat(chat.chid)
                            if (updatedChat != null && (updatedChat.status == 1 || updatedChat.status == 5)) {
                                ConversationStatusTask(chat.visitorid, true).execute()
                            }
                            // The entry is removed whether or not the task ran, so a later add can
                            // start a fresh timer.
                            timers.remove(chat.chid)

                        }


                    })
                    countdownTimer.start()
                    timers[chat.chid] = countdownTimer
                }
            }
        }

    }

    @JvmStatic
    fun stopWaitingTimerIfAvailable(chat: SalesIQChat?) {
        scope.launch {
            if (chat!=null) {
                if (timers.containsKey(chat.chid)) {
                    val timer = timers[chat.chid]
                    timer?.cancel()
                    timers.remove(chat.chid)
                }
            }
        }

    }

}
