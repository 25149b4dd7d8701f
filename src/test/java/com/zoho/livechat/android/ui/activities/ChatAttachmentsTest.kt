package com.zoho.livechat.android.ui.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import com.zoho.livechat.android.R
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.AttachmentUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Files and photos sent from the chat screen's attach options to the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatAttachmentsTest : ChatScreen() {

    @Before
    fun storeChat() = storeWmsChatId()

    /** Taps attach, then the option titled [option] in the options dialog. */
    private fun attach(option: Int) {
        activity.findViewById<View>(R.id.chat_attach_button).performClick()
        idle()
        val title = activity.getString(option)
        views(ShadowDialog.getLatestDialog().window!!.decorView).first { (it as? TextView)?.text?.toString() == title }
            .let { it.parent as View }.performClick()
        idle()
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** A content Uri (the SDK's file provider) for a file made here with [bytes]. */
    private fun picked(name: String, bytes: ByteArray) = AttachmentUtils.getFileFromDisk("picked/$name")
        .apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        .let { FileProvider.getUriForFile(MobilistenInitProvider.application()!!, "com.zoho.livechat.android.siqfileprovider", it) }

    /** The texts of the file names shown in the list. */
    private fun fileNames(): List<String> = rows().mapNotNull { it.findViewById<TextView>(R.id.attachmentFileName)?.text?.toString() }

    @Test
    fun pickedFileIsUploadedAndListed() {
        attach(R.string.R0)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        val bytes = "order 1042\n".repeat(100).toByteArray()
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(picked("order.txt", bytes)))
        waitFor { fileNames().isNotEmpty() && backend.conversation(chat.visitorid)!!.messages.size == 2 }
        val sent = backend.conversation(chat.visitorid)!!.messages.last()
        assertEquals("order.txt", sent.params["file_name"])
        assertArrayEquals(bytes, backend.file(sent.params["url"]!!)!!.bytes)
        assertEquals(listOf("order.txt"), fileNames())
    }
}
