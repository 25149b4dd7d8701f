/*
 * Tests that ChatManager.closeChat ends a conversation on the stub backend, both while it is still
 * waiting and after an operator has accepted it. Each chat is first opened through the API client,
 * then stored locally under a chosen chat id together with the conversation's server id. Closing
 * is observed through the ChatSession.isEnding flag, which the test sets before the call and then
 * polls until it is cleared.
 */
package chats

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.ChatSession
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import remote.LiveChatApi
import stubs.backend.ChatBackend
import stubs.backend.startForSdk

@RunWith(RobolectricTestRunner::class)
class ChatManagerTest {

    private lateinit var backend: ChatBackend

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        backend = ChatBackend().startForSdk()
    }

    @After
    fun tearDown() = backend.stop()

    /** A conversation opened on the backend, stored as chat [chid] with [status]. */
    private fun storedChat(chid: String, status: Int): ChatBackend.Conversation = runBlocking {
        // Most arguments are null; the ack and question ids are built from chid, so each stored
        // chat has its own.
        val opened = LiveChatApi().open("screen", "app", "v1", "Hi", "ack-$chid", "q-$chid", null, true, false, false, null, null,
            null, null, null, null, null, null, null, null, null, null, null)
        // The stub's record of the conversation, whose state and endedBy the tests read after
        // closing.
        val conversation = backend.conversation(opened.data!!.id!!)!!
        ChatProvider.syncConversation(SalesIQChat("ack-$chid", chid, conversation.id, 1000L, status))
        conversation
    }

    private fun closeAndWait(chid: String) {
        // Set before closeChat so the loop below waits for it to clear, for up to 5 seconds in 20
        // ms steps; assertFalse fails the test if it is still set.
        ChatSession.isEnding = true
        ChatManager.closeChat(chid)
        val deadline = System.currentTimeMillis() + 5000
        while (ChatSession.isEnding && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertFalse(ChatSession.isEnding)
    }

    @Test
    fun closingEndsWaitingAndConnectedConversations() {
        val waiting = storedChat("c-waiting", 1)
        closeAndWait("c-waiting")
        assertEquals("ended", waiting.state)

        // Status 2 plus acceptChat gives a connected chat, whose end is expected to be attributed
        // to the visitor.
        val connected = storedChat("c-connected", 2)
        backend.acceptChat(connected.id, "op1", "Operator")
        closeAndWait("c-connected")
        assertEquals("ended" to "visitor", connected.state to connected.endedBy)
    }
}
