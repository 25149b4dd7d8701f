package com.zoho.livechat.android.ui.activities

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.imageviewer.MessagesUtil
import com.zoho.livechat.android.R
import config.DeviceConfig
import sf.AppConfigSyncThread
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.provider.MobilistenInitProvider
import kotlinx.coroutines.runBlocking
import network.ApiEndpoints
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import remote.LiveChatApi
import stubs.backend.ChatBackend
import java.time.Duration

/** The chat screen as a host app opens it: stored messages listed, the composer sending to the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {

    private lateinit var backend: ChatBackend
    private lateinit var chat: SalesIQChat

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        backend = ChatBackend().start()
        MobilistenInitProvider.application()!!.getSharedPreferences(ApiEndpoints.PREFERENCES_NAME, 0).edit()
            .putString(ApiEndpoints.BASE_URL_KEY, backend.baseUrl).putString("screen_name", "screen").commit()
        val opened = runBlocking {
            LiveChatApi().open("screen", "app", "v1", "Hello?", "ack1", "q-ack1", null, false, false, false, "s1", null, null,
                null, null, null, null, null, null, null, null, null, null)
        }.data!!
        chat = SalesIQChat("ack1", opened.chatId, opened.id, 0L, 2).also { ChatProvider.syncConversation(it) }
        runBlocking {
            MessagesUtil.updateMessagesUseCase.updateMessages(listOf(
                message("m2", 200L, "Second"), message("m1", 100L, "First")), false)
        }
    }

    @After
    fun tearDown() = backend.stop()

    private fun message(id: String, time: Long, text: String) = Message(
        "ack1", chat.visitorid, chat.chid, Message.MessageType.Text, Message.MessageStatus.Sent, id, null, text, null, null,
        time, time, "operator", "Ann", null, isRead = false
    )

    private val activity by lazy {
        val intent = Intent(MobilistenInitProvider.application(), ChatActivity::class.java)
            .putExtra("chid", chat.chid).putExtra("convID", chat.convID)
        Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /** The texts of the list's rows, top to bottom. */
    private fun listed(): List<String> {
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.chat_recycler_view)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 6000)
        return (0 until list.childCount).map { list.getChildAt(it) }.sortedBy { it.top }
            .mapNotNull { it.findViewById<TextView>(R.id.siq_msg_text)?.text?.toString() }
    }

    private fun sendEnabled(): Boolean =
        activity.findViewById<View>(R.id.chat_send_button).hasOnClickListeners() && activity.findViewById<ImageView>(R.id.chat_send_image).alpha == 1f

    @Test
    fun chatOpensWithItsStoredMessagesInOrder() {
        assertEquals(listOf("First", "Second"), listed())
    }

    @Test
    fun typedMessageIsSentAndListedButAnEmptyOneIsNot() {
        // without voice notes the send button stands for typed text only
        DeviceConfig.getPreferences()!!.edit().putString(AppConfigSyncThread.APP_CONFIG_KEY, """{"voice_message_enabled":false}""").commit()
        val input = activity.findViewById<EditText>(R.id.chat_message_edit_text)
        val send = activity.findViewById<View>(R.id.chat_send_button)
        input.setText("   ")
        idle()
        assertFalse(sendEnabled())
        send.performClick()
        idle()
        assertEquals(listOf("First", "Second"), listed())

        input.setText("Where is my order?")
        idle()
        assertTrue(sendEnabled())
        send.performClick()
        idle()
        assertEquals("Where is my order?", backend.conversation(chat.visitorid)!!.messages.last().text)
        assertEquals(listOf("First", "Second", "Where is my order?"), listed())
        assertEquals("", input.text.toString())
        val sent = runBlocking { MessagesUtil.chatMessagesUseCase.getMessagesByChat(chat.chid, null) }.data!!.last()
        assertEquals("Where is my order?" to Message.MessageStatus.Sent, sent.message to sent.status)
    }
}
