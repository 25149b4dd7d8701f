/*
 * Checks the waiting timer against an in-process backend. Two chats wait for an operator, and each
 * is queued for a timer. One timer is then stopped, and the paused main looper is advanced past
 * the stored waiting time. Only the chat still timed should become missed on the server. setUp
 * starts the SDK's provider and the backend and stores the waiting time before any chat is opened;
 * tearDown stops the backend.
 */
package app.conversations

import android.os.Looper
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.provider.MobilistenInitProvider
import common.TimeUtil
import kotlinx.coroutines.runBlocking
import network.ApiEndpoints
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import remote.LiveChatApi
import stubs.backend.ChatBackend
import stubs.backend.startForSdk
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WaitingTimerUtilTest {

    private lateinit var backend: ChatBackend

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        backend = ChatBackend().startForSdk()
        // The waiting time of 30 is written under embed_waiting_time before any timer is queued;
        // commit writes it synchronously, so the value is in place when a timer reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(ApiEndpoints.PREFERENCES_NAME, 0).edit()
            .putLong("embed_waiting_time", 30L).commit()
    }

    @After
    fun tearDown() = backend.stop()

    /** A chat opened on the server that waits for an operator. */
    private fun waitingChat(ack: String): Pair<SalesIQChat, ChatBackend.Conversation> {
        val id = runBlocking {
            LiveChatApi().open("shop", "app", "w1", "Hello", ack, "q-$ack", null, true, false, false, "s1", null, null,
                null, null, null, null, null, null, null, null, null, null).data!!.id!!
        }
        val conversation = backend.conversation(id)!!
        // The chat is given the current server time as its waiting start, so the waiting time
        // counts from this moment.
        val chat = SalesIQChat(ack, conversation.chatId, id, 1L, 1).apply { waitingTimerStartTime = TimeUtil.getServerTime() }
        ChatProvider.syncConversation(chat)
        return chat to conversation
    }

    /**
     * Polls every 20 ms for up to 10 s, since the state change reaches the backend off the test
     * thread. On timeout it returns without failing and leaves the assertion to report the wrong
     * state.
     */
    private fun awaitState(conversation: ChatBackend.Conversation, state: String) {
        val end = System.currentTimeMillis() + 10_000
        while (conversation.state != state && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    @Test
    fun theWaitingTimeOverMakesTheChatMissedUnlessStopped() {
        val (late, lateConversation) = waitingChat("a1")
        val (answered, answeredConversation) = waitingChat("a2")
        WaitingTimerUtil.addToWaitingTimerQueueIfNeeded(late)
        WaitingTimerUtil.addToWaitingTimerQueueIfNeeded(answered)
        // Runs pending main-looper work so both timers are registered before their keys are
        // captured.
        shadowOf(Looper.getMainLooper()).idle()
        val started = WaitingTimerUtil.timers.keys.toSet()
        // The answered chat's timer is stopped before the clock moves, so it never reaches the
        // waiting time.
        WaitingTimerUtil.stopWaitingTimerIfAvailable(answered)
        // Advances the paused main-looper clock by 31 seconds, one more than the stored waiting
        // time, so the remaining timer fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        awaitState(lateConversation, "missed")
        // One list comparison reports all four values in a single failure: both chats were timed,
        // only the late one became missed, the answered one still waits, and no timer is left.
        assertEquals(
            listOf<Any?>(setOf(late.chid, answered.chid), "missed", "waiting", emptySet<String>()),
            listOf(started, lateConversation.state, answeredConversation.state, WaitingTimerUtil.timers.keys.toSet())
        )
    }
}
