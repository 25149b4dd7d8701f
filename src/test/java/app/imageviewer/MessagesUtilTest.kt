/*
 * Tests MessagesUtil's use cases and sendMessageJob against a backend serving the name screen.
 * They cover sending text and an image file, failure while the backend is stopped and a later
 * resend, observing a chat's messages, and marking read and deleting. openChat opens a
 * conversation through LiveChatApi and stores the chat locally. stored reads a chat's messages
 * through the use case, and message builds an unread, sent operator text message.
 */
package app.imageviewer

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.provider.MobilistenInitProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import remote.LiveChatApi
import stubs.backend.ChatBackend
import stubs.backend.startForSdk
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MessagesUtilTest {

    private lateinit var backend: ChatBackend

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        backend = ChatBackend().startForSdk("screen")
    }

    @After
    fun tearDown() = backend.stop()

    /** A conversation opened on the stand-in and its chat stored locally. */
    private fun openChat(ack: String): SalesIQChat {
        val opened = runBlocking {
            LiveChatApi().open("screen", "app", "v1", "Hello?", ack, "q-$ack", null, false, false, false, "s1", null, null,
                null, null, null, null, null, null, null, null, null, null)
        }.data!!
        // The local chat takes the returned chatId as chid and the conversation id as visitorid;
        // tests look the backend conversation up by visitorid.
        return SalesIQChat(ack, opened.chatId, opened.id, 0L, 2).also { ChatProvider.syncConversation(it) }
    }

    private fun stored(chatId: String): List<Message> =
        runBlocking { MessagesUtil.chatMessagesUseCase.getMessagesByChat(chatId, null) }.data!!

    /**
     * Creation and server times both equal time, which sets the order of the stored results.
     */
    private fun message(chatId: String, id: String, time: Long, text: String) = Message(
        "ack", null, chatId, Message.MessageType.Text, Message.MessageStatus.Sent, id, null, text, null, null,
        time, time, "operator", "Ann", null, isRead = false
    )

    @Test
    fun sendMessageJobSendsTextAndFilesAndStoresThemSent() = runBlocking {
        val chat = openChat("ack-send")
        val conversation = backend.conversation(chat.visitorid)!!
        // sendMessageJob runs to completion inside runBlocking before the check, and the backend
        // must record client id m1 with the text.
        sendMessageJob(chat.chid, chat.visitorid, "Hi there", "m1", null, Message.MessageType.Text, null, null, null)
        assertEquals("m1" to "Hi there", conversation.messages.last().let { it.clientId to it.text })

        // The image is sent with empty text. The backend keeps the upload under the URL in the
        // message params, and its bytes must equal the file's three bytes.
        val file = File(MobilistenInitProvider.application()!!.cacheDir, "photo.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        sendMessageJob(chat.chid, chat.visitorid, "", "m2", null, Message.MessageType.Image, null, null, file)
        val sentFile = conversation.messages.last()
        assertEquals("m2" to "image", sentFile.clientId to sentFile.type)
        assertArrayEquals(byteArrayOf(1, 2, 3), backend.file(sentFile.params.getValue("url"))!!.bytes)

        val messages = stored(chat.chid)
        assertEquals(listOf("m1", "m2"), messages.map { it.id })
        assertEquals(listOf(Message.MessageStatus.Sent, Message.MessageStatus.Sent), messages.map { it.status })
        // The stored attachment URL must match the one the backend assigned.
        assertEquals(sentFile.params["url"], messages[1].attachment?.url)
    }

    @Test
    fun sendToStoppedStandInFailsAndIsResent() = runBlocking {
        val chat = openChat("ack-resend")
        // With the backend stopped before sending, the single stored message must end in Failure.
        backend.stop()
        sendMessageJob(chat.chid, chat.visitorid, "Are you there?", "m1", null, Message.MessageType.Text, null, null, null)
        assertEquals(Message.MessageStatus.Failure, stored(chat.chid).single().status)

        // Restarting under the same name lets resendMessage reach the backend and turn that same
        // message to Sent.
        backend.startForSdk("screen")
        assertTrue(MessagesUtil.resendMessageUseCase.resendMessage("m1", chat.chid).isSuccess)
        assertEquals(Message.MessageStatus.Sent, stored(chat.chid).single().status)
        assertEquals("Are you there?", backend.conversation(chat.visitorid)!!.messages.last().text)
    }

    @Test
    fun observedChatMessagesShowAnUpdate() = runBlocking {
        val original = message("chat-observed", "m1", 100L, "Hello")
        MessagesUtil.updateMessageUseCase.updateMessage(original)
        // An unlimited channel lets the collector send each emission without waiting for the test
        // to receive it.
        val emissions = Channel<List<Message>>(Channel.UNLIMITED)
        val flow = MessagesUtil.chatMessagesUseCase.observeChatMessages(null, "chat-observed").data!!
        // Collecting runs on the IO dispatcher, off the runBlocking thread that does the
        // asserting.
        val collector = launch(Dispatchers.IO) { flow.collect { emissions.send(it) } }
        withTimeout(5_000) {
            // The first emission is the current content. The update must then produce a second
            // emission with the new text, all within 5 s.
            assertEquals(listOf("Hello"), emissions.receive().map { it.message })
            MessagesUtil.updateMessageUseCase.updateMessage(original.copy(message = "Hello again"))
            assertEquals(listOf("Hello again"), emissions.receive().map { it.message })
        }
        // The collector must be cancelled, since runBlocking waits for its children before
        // returning.
        collector.cancel()
    }

    @Test
    fun markReadAndDeleteChangeWhatIsStored() = runBlocking {
        val chatId = "chat-marks"
        // Stores m1 to m3 at times 100, 200 and 300, all unread.
        MessagesUtil.updateMessagesUseCase.updateMessages((1..3).map { message(chatId, "m$it", it * 100L, "text $it") }, false)

        // Marking read up to m2 sets m1 and m2 read and leaves m3 unread; markMessageSeen then
        // marks m3 alone.
        MessagesUtil.markChatReadUseCase.markChatRead(chatId, "m2")
        assertEquals(listOf(true, true, false), stored(chatId).map { it.isRead })
        MessagesUtil.markMessageSeenUseCase.markMessageSeen("m3")
        assertEquals(listOf(true, true, true), stored(chatId).map { it.isRead })

        // Deleting the first stored message, m1, leaves m2 and m3; deleteChatMessages then removes
        // the rest.
        MessagesUtil.deleteMessageUseCase.deleteMessage(stored(chatId).first())
        assertEquals(listOf("m2", "m3"), stored(chatId).map { it.id })
        MessagesUtil.deleteChatMessagesUseCase.deleteChatMessages(chatId)
        assertTrue(stored(chatId).isEmpty())
    }
}
