/*
 * Checks the SDK's conversation storage under Robolectric. Chats are written with
 * ChatProvider.syncConversation and read back through LiveChatUtil lookups, raw SQL on
 * SIQ_CONVERSATIONS, ChatProvider deletes and ConversationDao updates. Every test needs
 * startInitProvider to run first, because the content resolver used for deletes comes from
 * MobilistenInitProvider.application(). Statuses are plain integers here, and the tests rely only
 * on how the stored rows are filtered and changed by them.
 */
package com.zoho.livechat.android.provider

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.local.ConversationDao
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.LiveChatUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatStorageTest {

    /** Robolectric does not start the manifest's providers the way the system does at process start. */
    @Before
    fun startInitProvider() {
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
    }

    /**
     * Builds a chat whose visitor id is "visitor-" plus the chat id. For example, "waiting" gets
     * "visitor-waiting", which is the id later passed to deleteConversation.
     */
    private fun chat(ack: String, chid: String, status: Int) = SalesIQChat(ack, chid, "visitor-$chid", 1000L, status)

    @Test
    fun chatSavedThroughTheProviderIsReadBackByChatIdAckKeyAndServerChatId() {
        val chat = chat("ack-1", "chat-1", 1).apply { question = "Hello?"; rchatid = "wms-1" }
        ChatProvider.syncConversation(chat)
        chat.status = 2
        // The same chat is synced a second time, now with status 2. This must update its row
        // rather than add a new one, and the row count of 1 at the end checks this.
        ChatProvider.syncConversation(chat)

        val read = LiveChatUtil.getChat("chat-1")!!
        assertEquals("ack-1", read.convID)
        assertEquals(2, read.status)
        assertEquals("Hello?", read.question)
        // Looking the chat up by its ack key must reach the very same row, so the two primary keys
        // are compared.
        assertEquals(read.pkid, LiveChatUtil.getChatFromConvID("ack-1")!!.pkid)
        // "wms-1" was set as rchatid, and it must map back to the chat id "chat-1".
        assertEquals("chat-1", LiveChatUtil.getChatid("wms-1"))
        assertNull(LiveChatUtil.getChat("unknown"))
        ChatProvider.executeRawQuery("SELECT * FROM SIQ_CONVERSATIONS").use { assertEquals(1, it.count) }
    }

    @Test
    fun givenStatusQueryAndDeleteSelectChatsByStatus() {
        ChatProvider.syncConversation(chat("ack-1", "open", 2))
        ChatProvider.syncConversation(chat("ack-2", "waiting", 1))
        // Only "open" (status 2) passes this filter. "waiting" has status 1, which the query
        // excludes.
        val ids = ChatProvider.executeRawQuery(
            "SELECT CHATID, VISITORID FROM SIQ_CONVERSATIONS WHERE (STATUS != '1' AND STATUS != '5' AND STATUS != '6' AND STATUS != '7')"
        ).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        assertEquals(listOf("open"), ids)

        val resolver = MobilistenInitProvider.application()!!.contentResolver
        // "(STATUS != ?)" with "1" deletes every chat not in status 1. Here "open" is removed and
        // "waiting" stays.
        ChatProvider.delete(resolver, ChatContract.Chats.CONTENT_URI, "(STATUS != ?)", arrayOf("1"))
        assertNull(LiveChatUtil.getChat("open"))
        assertNotNull(LiveChatUtil.getChat("waiting"))
        ChatProvider.deleteConversation(resolver, "visitor-waiting", "waiting", true, false)
        assertNull(LiveChatUtil.getChat("waiting"))
    }

    @Test
    fun conversationDaoUpdatesTheStoredChat() {
        ChatProvider.syncConversation(chat("ack-1", "chat-1", 1).apply { unreadCount = 2 })
        val last = Message.create("ack-1", null, "chat-1", Message.MessageType.Text, Message.MessageStatus.Sent,
            5000L, "5000", "hi", 5000L, 5000L, "agent", "Agent")
        val dao = ConversationDao.getInstance()

        // One call sets the last message time, attender, last message and queue figures. Its
        // result must report success.
        assertTrue(dao.updateConversation("chat-1", 5000L, visitorName = "Agent", agentId = "a1", lastMessage = last,
            queuePosition = 3L, averageResponseTime = 20L).isSuccess)
        // readFlag false on its own is expected to add one unread message, which the check below
        // confirms.
        dao.updateConversation("chat-1", readFlag = false)
        var read = LiveChatUtil.getChat("chat-1")!!
        assertEquals(5000L, read.lastmsgtime)
        assertEquals("Agent", read.attenderName)
        assertEquals("a1", read.attenderid)
        assertEquals(last, read.lastMessage)
        // Position 3 and response time 20 are checked through their product: 3 × 20 = 60.
        assertEquals(3L * 20L, read.queuePosition * read.queueEndTime)
        // The chat was stored with 2 unread, and the single update with readFlag false leaves 3.
        assertEquals(3, read.unreadCount)

        // readFlag true followed by ChatProvider.markRead must bring the count to 0.
        dao.updateConversation("chat-1", readFlag = true)
        ChatProvider.markRead(read)
        read = LiveChatUtil.getChat("chat-1")!!
        assertEquals(0, read.unreadCount)
        // Before updateLastActivity, the timestamp lookup fails. Afterwards it returns the 42
        // stored.
        assertTrue(!dao.getTimestamp("chat-1").isSuccess)
        dao.updateLastActivity("chat-1", 42L)
        assertEquals(42L, dao.getTimestamp("chat-1").data)
    }
}
