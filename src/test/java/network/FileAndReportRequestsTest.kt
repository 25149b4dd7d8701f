/*
 * Checks file download and error reporting against the in-memory ChatBackend. The downloaded
 * helper starts a download through the UploadManager singleton, polls every 10 ms for up to five
 * seconds until it is no longer in progress, and returns the path the file is expected at under
 * the app's files directory; it fails the test if the download is still running at the deadline.
 * Each test gets a fresh backend from setUp, stopped again in tearDown.
 */
package network

import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.UploadManager
import errorlogs.ErrorReportApi
import errorreports.ErrorReport
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import remote.LiveChatApi
import stubs.backend.ChatBackend
import stubs.backend.startForSdk
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileAndReportRequestsTest {

    private lateinit var backend: ChatBackend
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        backend = ChatBackend().startForSdk()
    }

    @After
    fun tearDown() = backend.stop()

    private fun downloaded(chatId: String, messageId: String, url: String, name: String, size: Long): File {
        val manager = UploadManager.getInstance()
        manager.download(chatId, messageId, url, name, size)
        val deadline = System.currentTimeMillis() + 5000
        while (manager.isInProgress(messageId) && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertFalse(manager.isInProgress(messageId))
        return File(File(app.filesDir, UploadManager.DIRECTORY), name)
    }

    @Test
    fun operatorFileIsDownloadedByItsUrl() {
        val opened = runBlocking {
            LiveChatApi().open("screen", "app", "v1", "Hi", "ack1", "q1", null, true, false, false, null, null, null,
                null, null, null, null, null, null, null, null, null, null)
        }
        val conversation = backend.conversation(opened.data!!.id!!)!!
        // postFile stores a message only while an operator holds the conversation, so the chat is
        // accepted first.
        backend.acceptChat(conversation.id, "op1", "Ann")
        val bytes = "PDF-bytes".toByteArray()
        val message = backend.postFile(conversation.id, "report.pdf", bytes)
        // The url parameter is the stored file key; the backend returns the bytes only when that
        // key's file belongs to the conversation named in the path.
        val url = ApiEndpoints.getBaseUrl() + "/visitor/v2/screen/conversations/${conversation.id}/download" +
            "?url=${message.fileKey}&file_size=${bytes.size}&file_name=report.pdf"
        assertArrayEquals(bytes, downloaded(conversation.chatId, message.id, url, "report.pdf", bytes.size.toLong()).readBytes())
        // a file of another conversation is refused: nothing is written
        assertFalse(downloaded(conversation.chatId, "m2", url.replace("/${conversation.id}/", "/other/"), "other.pdf", 9).exists())
    }

    @Test
    fun errorReportReachesTheBackend() {
        // The backend's errorlogs route stores the screen from the path and type and message from
        // the body; open_conversation_failed is the type this report is expected to send.
        val response = runBlocking { ErrorReportApi().reportError("screen", ErrorReport.OpenConversationFailed("boom")) }
        assertEquals(true, response.isSuccess)
        val report = backend.errorReports.single()
        assertEquals(listOf("screen", "open_conversation_failed", "boom"), listOf(report.screenName, report.type, report.message))
    }
}
