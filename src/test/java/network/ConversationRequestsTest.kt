/*
 * Exercises the SDK's conversation-level requests against the in-memory ChatBackend and reads the
 * outcome straight from its Conversation records. setUp starts a fresh backend per test and writes
 * its base URL into the SDK's preferences; open creates one conversation with question Hi under a
 * given acknowledgement key and returns the backend's record. Requests run through execute() or
 * send() are waited on with get(), and thread-based ones with join(), so every assertion sees the
 * finished request. One test clears the preferences to check that no request reaches the backend
 * without a base URL.
 */
package network

import com.google.gson.JsonParser
import com.zoho.livechat.android.provider.MobilistenInitProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import remote.LiveChatApi
import requests.BotHandOffRequest
import requests.ChatEndRequest
import requests.SendTranscriptThread
import requests.VisitorRequest
import requests.WaitingChatEndRequest
import sf.AppConfigSyncThread
import sf.ConversationStatusTask
import sf.DraftSender
import stubs.backend.ChatBackend
import stubs.backend.startForSdk
import tasks.ProactiveQuestionTask
import tasks.SendQuestionTask
import translation.TranslationConsentTask
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ConversationRequestsTest {

    private lateinit var backend: ChatBackend
    /**
     * A getter, so the application is read only inside a test, after Robolectric has set it up.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        backend = ChatBackend().startForSdk()
    }

    @After
    fun tearDown() = backend.stop()

    private fun open(ack: String): ChatBackend.Conversation = runBlocking {
        val opened = LiveChatApi().open("screen", "app", "v1", "Hi", ack, "q1", null, true, false, false, null, null, null,
            null, null, null, null, null, null, null, null, null, null)
        backend.conversation(opened.data!!.id!!)!!
    }

    @Test
    fun endRequestsMoveTheConversationOn() {
        val active = open("a1")
        ChatEndRequest(active.id, false).execute().get()
        val waiting = open("a2")
        // The backend's cancel action ends only a conversation that is still waiting, which this
        // one is because nobody accepted it.
        WaitingChatEndRequest().end(waiting.id).get()
        val late = open("a3")
        // A status call turns the conversation missed only while it is waiting; otherwise the
        // backend just reports the current state.
        ConversationStatusTask(late.id, true).execute().get()
        // endedBy is visitor because the backend sets timeout only when the body carries timeout
        // true.
        assertEquals(listOf("ended", "visitor", "ended", "missed"), listOf(active.state, active.endedBy, waiting.state, late.state))
    }

    @Test
    fun conversationDetailsReachTheBackend() {
        val conversation = open("a1")
        // Each request lands in its own backend field; the proactive question route finds the
        // conversation by chat id, not by id, and appends the text as a visitor question.
        VisitorRequest(conversation.id, true).send().get()
        DraftSender(conversation.id, "typing this", "sid", conversation.chatId).send().get()
        TranslationConsentTask(conversation.id, "fr", false).execute().get()
        ProactiveQuestionTask("Need help?", "42", conversation.chatId, "a1").apply { start(); join() }
        assertEquals(listOf<Any?>(true, "typing this", "fr", false, "Need help?"), listOf(
            conversation.visitorRequest, conversation.draft, conversation.translationLanguage,
            conversation.translationAccepted, conversation.messages.last().text
        ))
    }

    @Test
    fun transcriptIsStoredAndReported() {
        val conversation = open("a1")
        val reported = CompletableFuture<Pair<String?, Any?>>()
        // The callback hands over the chat id and status; a future is completed so the wait below
        // gives up after five seconds instead of blocking forever.
        SendTranscriptThread(conversation.chatId, conversation.id, arrayListOf("v@example.com")) { chatId, status ->
            reported.complete(chatId to status)
        }.apply { start(); join() }
        assertEquals(conversation.chatId to true, reported.get(5, TimeUnit.SECONDS))
        // The backend snapshots the messages when the transcript is sent, so it holds only the
        // opening question Hi.
        assertEquals(listOf("v@example.com"), backend.transcripts.single().emails)
        assertEquals("Hi", backend.transcripts.single().messages.single().text)
    }

    @Test
    fun handOffReportsTheHttpStatus() {
        val conversation = open("a1")
        // Handoff needs an open conversation; accepting it first makes the change back to waiting
        // with department dept2 visible.
        backend.acceptChat(conversation.id, "bot1", "Bot")
        val codes = mutableListOf<Int>()
        BotHandOffRequest(conversation.id, "dept2", conversation.chatId) { _, code -> codes.add(code) }.execute().get()
        // An unknown id makes the backend's lookup throw 404, which the callback is expected to
        // receive as its code.
        BotHandOffRequest("unknown", "dept2", "chat") { _, code -> codes.add(code) }.execute().get()
        assertEquals(listOf(200, 404), codes)
        assertEquals("waiting" to "dept2", conversation.state to conversation.department)
    }

    @Test
    fun withoutABaseUrlSettingNothingIsSent() {
        val conversation = open("a1")
        // Clearing the preferences removes the base URL setting; the request is expected to report
        // -1, and the backend keeps state waiting and the null department from open.
        app.getSharedPreferences(ApiEndpoints.PREFERENCES_NAME, 0).edit().clear().commit()
        val codes = mutableListOf<Int>()
        BotHandOffRequest(conversation.id, "dept2", conversation.chatId) { _, code -> codes.add(code) }.execute().get()
        assertEquals(listOf(-1), codes)
        assertEquals("waiting" to null, conversation.state to conversation.department)
    }

    @Test
    fun reopenOnlyAClosedConversation() {
        val conversation = open("a1")
        val results = mutableListOf<Pair<String?, Int?>>()
        // A waiting conversation is still open, so the backend refuses reopen with 409; after
        // endChat it is ended, reopen sets it waiting and appends Back again, and the callback is
        // expected to get a null status.
        SendQuestionTask("Still there?", conversation.id, "q2", conversation.chatId) { chid, status -> results.add(chid to status) }.execute().get()
        backend.endChat(conversation.id)
        SendQuestionTask("Back again", conversation.id, "q3", conversation.chatId) { chid, status -> results.add(chid to status) }.execute().get()
        assertEquals(listOf(conversation.chatId to 409, conversation.chatId to null), results)
        assertEquals("waiting" to "Back again", conversation.state to conversation.messages.last().text)
    }

    @Test
    fun appConfigIsKept() {
        backend.setAppConfig("app1", mapOf("conversations_enabled" to true))
        AppConfigSyncThread("app1").apply { start(); join() }
        // The task is expected to fetch the app's config from the backend and store it as JSON
        // under APP_CONFIG_KEY in the same preferences file that holds the base URL.
        val stored = app.getSharedPreferences(ApiEndpoints.PREFERENCES_NAME, 0).getString(AppConfigSyncThread.APP_CONFIG_KEY, null)
        assertTrue(JsonParser.parseString(stored).asJsonObject["conversations_enabled"].asBoolean)
    }
}
