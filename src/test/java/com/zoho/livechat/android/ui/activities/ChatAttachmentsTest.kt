package com.zoho.livechat.android.ui.activities

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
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
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile

/** Files and photos sent from the chat screen's attach options to the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatAttachmentsTest : ChatScreen() {

    @Before
    fun storeChat() {
        storeWmsChatId()
        // the file provider keeps its roots in a static cache, while each Robolectric test has its own data directory
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** Taps attach, then the option titled [option] in the options dialog. */
    private fun attach(option: Int) {
        // Opens the attach options. The option is then found by its title text in the newest
        // dialog, and its parent view is clicked.
        activity.findViewById<View>(R.id.chat_attach_button).performClick()
        idle()
        val title = activity.getString(option)
        views(ShadowDialog.getLatestDialog().window!!.decorView).first { (it as? TextView)?.text?.toString() == title }
            .let { it.parent as View }.performClick()
        idle()
    }

    /**
     * The view followed by all its descendants, parents before their children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** A content Uri (the SDK's file provider) for a file made here by [write]. */
    private fun picked(name: String, write: File.() -> Unit) = AttachmentUtils.getFileFromDisk("picked/$name")
        .apply { parentFile!!.mkdirs(); write() }
        .let { FileProvider.getUriForFile(MobilistenInitProvider.application()!!, "com.zoho.livechat.android.siqfileprovider", it) }

    /** The texts of the file names shown in the list. */
    private fun fileNames(): List<String> = rows().mapNotNull { it.findViewById<TextView>(R.id.attachmentFileName)?.text?.toString() }

    @Test
    fun pickedFileIsUploadedAndListed() {
        // This option must start an ACTION_GET_CONTENT picker, which the test answers below.
        attach(R.string.R0)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        // 11 bytes repeated 100 times makes a 1100-byte file.
        val bytes = "order 1042\n".repeat(100).toByteArray()
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(picked("order.txt") { writeBytes(bytes) }))
        waitFor { fileNames().isNotEmpty() && backend.conversation(chat.visitorid)!!.messages.size == 2 }
        val sent = backend.conversation(chat.visitorid)!!.messages.last()
        assertEquals("order.txt", sent.params["file_name"])
        // The backend file, found by the message's "url" parameter, must match the picked bytes
        // exactly.
        assertArrayEquals(bytes, backend.file(sent.params["url"]!!)!!.bytes)
        assertEquals(listOf("order.txt"), fileNames())
    }

    @Test
    fun fileOverTheSizeLimitShowsTheDialogAndIsNotSent() {
        attach(R.string.R0)
        val started = shadowOf(activity).nextStartedActivityForResult
        // setLength gives a 50,000,000-byte file without writing its content.
        val video = picked("video.mp4") { RandomAccessFile(this, "rw").use { it.setLength(50_000_000L) } }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(video))
        // Waits for a dialog with a message text, since the options dialog is also a dialog but
        // has no such field.
        waitFor { ShadowDialog.getLatestDialog().let { it.isShowing && it.findViewById<TextView>(android.R.id.message) != null } }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.mobile_upload_size_limit_exceeded), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // After OK, the dialog is closed, the backend still holds only its first message, and no
        // file name is listed.
        assertEquals(listOf(false, 1, emptyList<String>()), listOf(dialog.isShowing, backend.conversation(chat.visitorid)!!.messages.size, fileNames()))
    }

    @Test
    fun photoTakenWithTheCameraIsSent() {
        // The camera permission is granted first, so the option goes straight to capture.
        shadowOf(MobilistenInitProvider.application()!!).grantPermissions(Manifest.permission.CAMERA)
        attach(R.string.S0)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        // the camera app writes the photo where it was asked to
        val photo = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        @Suppress("DEPRECATION")
        activity.contentResolver.openOutputStream(started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(photo) }
        // The result carries no data: the photo is read from the EXTRA_OUTPUT Uri written above.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        waitFor { backend.conversation(chat.visitorid)!!.messages.size == 2 && rows().any { it.findViewById<View>(R.id.thumbnail) != null } }
        val sent = backend.conversation(chat.visitorid)!!.messages.last()
        // The upload is typed "image", and its bytes must equal the JPEG written.
        assertEquals("image", sent.params["type"])
        assertArrayEquals(photo, backend.file(sent.params["url"]!!)!!.bytes)
        // Exactly one thumbnail row is listed, so the photo is not shown twice.
        assertEquals(1, rows().count { it.findViewById<View>(R.id.thumbnail) != null })
    }
}
