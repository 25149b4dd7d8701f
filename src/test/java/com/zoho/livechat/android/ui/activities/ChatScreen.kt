package com.zoho.livechat.android.ui.activities

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import app.conversations.wms.WmsConversationsEventsHandler
import app.conversations.wms.WmsEventsListener
import app.imageviewer.MessagesUtil
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.provider.MobilistenInitProvider
import config.DeviceConfig
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import remote.LiveChatApi
import stubs.backend.ChatBackend
import stubs.push.PushServer
import stubs.backend.startForSdk
import java.time.Duration

/**
 * What the chat-screen tests share: the backend stand-in, the SDK pointed at it, a chat opened on it
 * (stored as the host app's SDK would store it) and [ChatActivity] launched for that chat on first use.
 */
abstract class ChatScreen {

    protected lateinit var backend: ChatBackend
    protected lateinit var chat: SalesIQChat
    protected var push: PushServer? = null

    @Before
    fun openChatOnBackend() {
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        backend = ChatBackend().startForSdk("screen")
        val opened = runBlocking {
            LiveChatApi().open("screen", "app", "v1", "Hello?", "ack1", "q-ack1", null, false, false, false, "s1", null, null,
                null, null, null, null, null, null, null, null, null, null)
        }.data!!
        chat = SalesIQChat("ack1", opened.chatId, opened.id, 0L, 2).also { ChatProvider.syncConversation(it) }
    }

    /** Stores [chat] as the SDK stores an opened conversation: with the id its live events name it by. */
    protected fun storeWmsChatId() {
        chat.rchatid = backend.conversation(chat.visitorid)!!.wmsChatId
        ChatProvider.syncConversation(chat)
    }

    /** Stores the chat's live-event id and connects the SDK's event listener to a push stand-in on [backend]. */
    protected fun connectPush() {
        storeWmsChatId()
        // singletons: the handler holds the Application of the test that first used it, the broadcast manager the
        // receivers of earlier tests' screens (which would answer this test's events too)
        WmsConversationsEventsHandler::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        val server = PushServer().start().attach(backend).also { push = it }
        DeviceConfig.getPreferences()!!.edit().putString(WmsEventsListener.PUSH_ADDRESS_KEY, server.address).commit()
        WmsEventsListener.start()
        waitFor { server.clientCount == 1 }
    }

    @After
    fun stopBackend() {
        push?.let { WmsEventsListener.stop(); it.stop() }
        backend.stop()
    }

    /** A text message from the operator, stored for [chat]. */
    protected fun message(id: String, time: Long, text: String) = Message(
        "ack1", chat.visitorid, chat.chid, Message.MessageType.Text, Message.MessageStatus.Sent, id, null, text, null, null,
        time, time, "operator", "Ann", null, isRead = false
    )

    protected fun store(vararg messages: Message) = runBlocking {
        MessagesUtil.updateMessagesUseCase.updateMessages(messages.toList(), false)
    }

    protected val activity: ChatActivity by lazy {
        val intent = Intent(MobilistenInitProvider.application(), ChatActivity::class.java)
            .putExtra("chid", chat.chid).putExtra("convID", chat.convID)
        Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get().also { idle() }
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /**
     * Runs the main looper until [done] holds (uploads, live events and the stand-in run on other threads),
     * at most [tries] rounds of a little over 100 ms.
     */
    protected fun waitFor(tries: Int = 100, done: () -> Boolean) {
        repeat(tries) { if (done()) return; idle(); Thread.sleep(100) }
    }

    /** The device reports an internet connection, or none (Robolectric's default network has none). */
    protected fun online(internet: Boolean = true) {
        val manager = MobilistenInitProvider.application()!!.getSystemService(ConnectivityManager::class.java)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { if (internet) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    }

    /** The list's rows, laid out, top to bottom. */
    protected fun rows(): List<View> {
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.chat_recycler_view)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 6000)
        return (0 until list.childCount).map { list.getChildAt(it) }.sortedBy { it.top }
    }

    /** The texts of the list's rows, top to bottom. */
    protected fun listed(): List<String> = rows().mapNotNull { it.findViewById<TextView>(R.id.siq_msg_text)?.text?.toString() }

    protected fun sendEnabled(): Boolean =
        activity.findViewById<View>(R.id.chat_send_button).hasOnClickListeners() && activity.findViewById<ImageView>(R.id.chat_send_image).alpha == 1f
}
