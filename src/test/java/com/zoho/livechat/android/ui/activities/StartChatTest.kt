package com.zoho.livechat.android.ui.activities

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import chat.conversations.ConversationsRepository
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.provider.ChatContract
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.ChatPrefs
import com.zoho.livechat.android.utils.ChatSession
import common.TimeUtil
import config.DeviceConfig
import kotlinx.coroutines.runBlocking
import network.ApiEndpoints
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import sf.AppConfigSyncThread
import java.util.Hashtable
import stubs.backend.ChatBackend

/** Starting a chat on the chat screen opened for a new chat: from the typed question, with consent, departments, a form. */
@RunWith(RobolectricTestRunner::class)
class StartChatTest : ChatScreen() {

    private val app get() = MobilistenInitProvider.application()!!

    @Before
    fun newVisitor() {
        // the repository keeps the first Application; each Robolectric test has its own
        ConversationsRepository::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // an open a previous test left running holds the open-in-progress key
        ChatPrefs.clear()
        listOf(ChatContract.Conversations.CONTENT_URI, ChatContract.Messages.CONTENT_URI).forEach { app.contentResolver.delete(it, null, null) }
        // the visitor as the SDK registered it
        app.getSharedPreferences(ApiEndpoints.PREFERENCES_NAME, 0).edit().putString("visitor_wms_id", "w1")
            .putString("app_id", "app").putString("session_id", "s1").putString("annon_id", "v-anon").commit()
        config("")
    }

    /** The form's question is kept for the whole process: none is left for the next test. */
    @After
    fun noForm() {
        ChatSession.setFormContext(null)
        serverTimeIn(0)
    }

    /** The server's time as a socket event tells it: [ms] ahead of this device's clock. */
    private fun serverTimeIn(ms: Long) = runBlocking { TimeUtil.save(Hashtable(mapOf("time" to System.currentTimeMillis() + ms))) }

    private fun config(extra: String) = DeviceConfig.getPreferences()!!.edit()
        .putString(AppConfigSyncThread.APP_CONFIG_KEY, """{"voice_message_enabled":false$extra}""").commit()

    private fun departments(vararg names: String) = app.getSharedPreferences(ChatPrefs.PREFERENCES, 0).edit()
        .putString(ChatPrefs.DEPARTMENTS, names.mapIndexed { i, name -> """{"id":"d${i + 1}","name":"$name","available":true}""" }.toString())
        .commit()

    /** The chat form is on, and its visitor info asks [text] for the detail [field] (an input of [type]). */
    private fun formAsks(text: String, type: String, field: String) = app.getSharedPreferences(ChatPrefs.PREFERENCES, 0).edit()
        .putString(ChatPrefs.CHAT_SETTINGS, """{"type":"form","name":"Ava"}""")
        .putString(ChatPrefs.VISITOR_INFO, """{"name":"Ava","text":"$text","input":{"type":"$type","label":"$type","name":"$field"}}""")

    /** The chat screen as a host opens it for a new chat: no conversation yet. */
    private val newChat: ChatActivity by lazy {
        val intent = Intent(app, ChatActivity::class.java).putExtra("chid", "temp_chid")
        Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get().also { idle() }
    }

    private val input get() = newChat.findViewById<EditText>(R.id.chat_message_edit_text)!!

    /** The conversation the screen opened on the stand-in (the one ChatScreen opened aside). */
    private fun opened(): ChatBackend.Conversation? = backend.conversations().firstOrNull { it.id != chat.visitorid }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    /** Idles until the screen's open of a conversation on the stand-in has ended. */
    private fun untilOpened() = waitFor(600) { opened() != null && ChatPrefs.getSessionId() == null }

    private fun ask(question: String) {
        input.setText(question)
        idle()
        newChat.findViewById<View>(R.id.chat_send_button)!!.performClick()
        idle()
    }

    /** The texts of the list rows on [screen], top to bottom. */
    private fun shown(screen: ChatActivity = newChat): List<String> {
        idle()
        val list = screen.findViewById<RecyclerView>(R.id.chat_recycler_view)!!
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 6000)
        return (0 until list.childCount).map { list.getChildAt(it) }.sortedBy { it.top }
            .mapNotNull { it.findViewById<TextView>(R.id.siq_msg_text)?.text?.toString() }
    }

    private fun <T : View> find(root: View, type: Class<T>): T? = when {
        type.isInstance(root) -> type.cast(root)
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), type) }
        else -> null
    }

    @Test
    fun firstTypedQuestionOpensAConversationAndWaitsForAnOperator() {
        departments("Sales")
        val waiting = app.getString(R.string.operator_waiting_response)
        ask("Do you ship abroad?")
        untilOpened()
        waitFor(600) { newChat.supportActionBar?.title == waiting }
        assertEquals("waiting" to listOf("Do you ship abroad?"), opened()!!.state to opened()!!.messages.map { it.text })
        assertEquals(listOf("Do you ship abroad?"), shown())
        assertEquals(waiting, newChat.supportActionBar?.title)
        assertEquals("", input.text.toString())
    }

    @Test
    fun consentIsAskedFirstAndOnlyAcceptingStartsTheChat() {
        config(""","chat_consent_config":1""")
        departments("Sales")
        ask("Can I pay later?")
        assertTrue(dialog()!!.isShowing)
        dialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(dialog()!!.isShowing)
        assertNull(opened())
        assertEquals("Can I pay later?", input.text.toString())
        assertFalse(DeviceConfig.getPreferences()!!.getBoolean("chat_gdpr_consent", false))

        newChat.findViewById<View>(R.id.chat_send_button)!!.performClick()
        idle()
        assertTrue(dialog()!!.isShowing)
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        untilOpened()
        assertEquals(listOf("Can I pay later?"), opened()!!.messages.map { it.text })
        assertTrue(DeviceConfig.getPreferences()!!.getBoolean("chat_gdpr_consent", false))
    }

    @Test
    fun severalDepartmentsAreOfferedAndTheChosenOneGetsTheChat() {
        departments("Sales", "Support")
        ask("Is my parcel lost?")
        val picker = dialog()!!
        val list = find(picker.window!!.decorView, ListView::class.java)!!
        val offered = (0 until list.adapter.count).map {
            list.adapter.getView(it, null, list).findViewById<TextView>(R.id.siq_department_name)!!.text.toString()
        }
        assertEquals(listOf("Sales", "Support"), offered)
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1L)
        untilOpened()
        assertFalse(picker.isShowing)
        assertEquals("d2" to listOf("Is my parcel lost?"), opened()!!.department to opened()!!.messages.map { it.text })
    }

    @Test
    fun aDeletedConversationShowsItsDialogAndLeaves() {
        // an ended chat whose conversation the backend no longer has
        ChatProvider.syncConversation(SalesIQChat("ack9", "chat_gone", "gone", 1L, 4))
        val screen = Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra("chid", "chat_gone"))
            .setup().get().also { idle() }
        screen.findViewById<EditText>(R.id.chat_message_edit_text)!!.setText("Are you still there?")
        idle()
        screen.findViewById<View>(R.id.chat_send_button)!!.performClick()
        waitFor(600) { dialog()?.isShowing == true }
        assertEquals(app.getString(R.string.conversationDeleted), dialog()!!.findViewById<TextView>(R.id.dialog_message_text)!!.text.toString())
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(screen.isFinishing)
        assertNull(LiveChatUtil.getChat("chat_gone"))
    }

    @Test
    fun anEmptyQuestionIsNotSent() {
        departments("Sales")
        ask("   ")
        assertFalse(newChat.findViewById<View>(R.id.chat_send_button)!!.hasOnClickListeners())
        idle()
        assertNull(opened())
        assertEquals(emptyList<String>(), shown())
        assertNull(dialog())
    }

    @Test
    fun aProactiveChatOpenedFromTheOperatorsMessageStartsTheConversation() {
        departments("Sales")
        val greeting = "Can I help you find something?"
        val proactive = backend.startProactiveChat("screen", "op1", "Ann", greeting)
        // the SDK holds the operator's proactive chat as its message left it: not joined yet (no visitor id)
        ChatProvider.syncConversation(SalesIQChat("ack7", proactive.chatId, null, 1L, 6).apply { question = greeting; deptid = "d1" })
        store(message(proactive.messages.first().id, 100L, greeting).copy(conversationId = "ack7", visitorId = null, chatId = proactive.chatId))

        // the device online
        online()
        val screen = Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra("chid", proactive.chatId))
            .setup().get()
        waitFor(600) { proactive.messages.size > 1 && LiveChatUtil.getChat(proactive.chatId)!!.status == 2 }
        assertEquals("visitor" to greeting, proactive.messages.last().let { it.sender to it.text })
        assertEquals(listOf(greeting), shown(screen))
        // the chat goes on in the conversation the question joined: the visitor's reply reaches it
        screen.findViewById<EditText>(R.id.chat_message_edit_text)!!.setText("Yes, please")
        idle()
        screen.findViewById<View>(R.id.chat_send_button)!!.performClick()
        waitFor(600) { proactive.messages.size > 2 }
        assertEquals("visitor" to "Yes, please", proactive.messages.last().let { it.sender to it.text })
    }

    @Test
    fun withNoOperatorAvailableThePreChatFormAsksForTheVisitorsNameAndStoresIt() {
        formAsks("May I have your name?", "name", "visitor_name").putBoolean(ChatPrefs.IS_CHAT_AVAILABLE, false)
            .putString(ChatPrefs.FORM_DEPARTMENTS, """[{"id":"d1","name":"Sales"},{"id":"d2","name":"Support"}]""")
            .commit()
        // the host opens the new chat with the visitor's question
        Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java)
            .putExtra("chid", "temp_chid").putExtra("question", "Do you deliver on Sundays?")).setup().get().also { screen ->
            waitFor(600) { shown(screen).size == 2 }
            assertEquals(listOf("Do you deliver on Sundays?", "May I have your name?"), shown(screen))
            assertNull(opened())
            // sending opens half a minute after the question, by the server's clock
            serverTimeIn(31_000)
            screen.findViewById<EditText>(R.id.chat_message_edit_text)!!.setText("Ava Stone")
            screen.findViewById<View>(R.id.chat_send_button)!!.performClick()
            waitFor(600) { shown(screen).size == 3 }
            assertEquals(listOf("Do you deliver on Sundays?", "May I have your name?", "Ava Stone"), shown(screen))
        }
        // the answer to the form's question is stored as the visitor's name
        assertEquals("Ava Stone", LiveChatUtil.getVisitorName())
    }

    @Test
    fun aQuestionTypedIntoANewChatWithAFormAsksForTheVisitorsEmailAndStoresIt() {
        departments("Sales", "Support")
        formAsks("Your e-mail?", "email", "visitor_email").commit()
        ask("Is my parcel lost?")
        waitFor(600) { shown().size == 2 }
        assertEquals(listOf("Is my parcel lost?", "Your e-mail?"), shown())
        serverTimeIn(31_000)
        ask("ava@example.com")
        assertEquals("ava@example.com", DeviceConfig.getPreferences()!!.getString("visitor_email", null))
    }
}
