/*
 * Exercises the image viewer opened from ChatActivity. Three image messages whose files are on
 * disk are stored for one chat, and a row is tapped. The tests then check the pager position, the
 * toolbar's sender and time, toolbar toggling, share, save with and without storage permission,
 * and going back. open lays the chat list out at a fixed size so every row exists before the tap.
 * waitUntil pumps the main looper until the viewer's pager has its pages, and fails after 5 s. Two
 * tests run on API 28, where saving asks for storage permission first; the save test at the
 * default level checks a MediaStore insert.
 */
package app.imageviewer

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ViewIds
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.ImagePager
import com.zoho.livechat.android.ui.activities.ChatActivity
import json.GsonProvider
import kotlinx.coroutines.runBlocking
import messagecache.ChatRepository
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ImageViewerFragmentTest {

    /**
     * id is both the message id and the file's content, which the save test reads back from the
     * saved copy.
     */
    private class Image(val id: String, val time: Long, val sender: String, val fileName: String, val file: File)

    private lateinit var images: List<Image>
    private lateinit var activity: ChatActivity

    /**
     * Returns noon of the day daysAgo days before today. Given a year, it returns noon of January
     * 5 of that year instead, since set overrides the day offset. For example, at(1) is yesterday
     * at 12:00:00.000 and at(0, 2020) is January 5, 2020 at 12:00.
     */
    private fun at(daysAgo: Int, year: Int? = null): Long = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, -daysAgo)
        year?.let { set(it, Calendar.JANUARY, 5) }
        set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /** Three downloaded images of one chat in the database: one of 2020, one of yesterday, one of today. */
    @Before
    fun setUp() {
        // The US locale fixes the formats asserted below, such as 12:00 PM and Jan 05.
        Locale.setDefault(Locale.US)
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        val app = MobilistenInitProvider.application()!!
        images = listOf(Image("m1", at(0, 2020), "Ann", "old.jpg", File(app.filesDir, "old.jpg")),
            Image("m2", at(1), "Bob", "yesterday.jpg", File(app.filesDir, "yesterday.jpg")),
            Image("m3", at(0), "Ann", "today.png", File(app.filesDir, "today.png")))
        val gson = GsonProvider.getGson()
        runBlocking {
            for (image in images) {
                // Each file holds its message id as bytes, so a saved copy of yesterday.jpg reads
                // m2.
                image.file.writeBytes(image.id.toByteArray())
                // Messages are inserted oldest first, in the order of images. Their extras carry
                // the local path and size of the file written above.
                ChatRepository().insertMessage(MessageEntity(
                    "ack-1", "visitor-1", "chat-1", null, null, Message.MessageType.Image.stringValue, Message.MessageStatus.Sent.ordinal,
                    image.id, null, null, "operator", image.sender, gson.toJson(Message.Attachment(size = 2L, fileName = image.fileName)),
                    null, null, false, gson.toJson(Message.Extras(localFilePath = image.file.path, localFileSize = 2L)), true, null,
                    MessageEntity.Time(image.time, image.time, -1L)))
            }
        }
    }

    /** Opens the chat of the images in ChatActivity, as a host app does, and taps the row of [image]. */
    private fun open(image: Image) {
        // The chat row must exist before ChatActivity opens it by the chid extra.
        ChatProvider.syncConversation(SalesIQChat("conv-1", "chat-1", "visitor-1", 0L, 2))
        val intent = Intent(MobilistenInitProvider.application(), ChatActivity::class.java).putExtra("chid", "chat-1")
        activity = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.chat_recycler_view)
        waitUntil { list.adapter!!.itemCount >= images.size }
        // An exact 1080 by 6000 pixel measure and layout lets all three rows be laid out at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 6000)
        // Children are sorted by top and kept only if they have a contentLayout, so
        // images.indexOf(image) picks that image's row; images[1] taps the middle one.
        val imageRows = (0 until list.childCount).map { list.getChildAt(it) }.sortedBy { it.top }.mapNotNull { it.findViewById<View>(R.id.contentLayout) }
        imageRows[images.indexOf(image)].performClick()
        // The viewer counts as ready when its pager lists all three images and has built at least
        // one page.
        waitUntil { pager.adapter?.count == images.size && pager.childCount > 0 }
    }

    /**
     * Unlike a silent poll, this throws timed out once 5 s pass without the condition holding.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    private val pager get() = activity.findViewById<ImagePager>(R.id.siq_imagepager)
    private val toolbar get() = activity.findViewById<Toolbar>(R.id.siq_chatimagesview_toolbar)

    /**
     * Runs the toolbar menu item's action as a tap would, then lets the posted work finish.
     */
    private fun menuTap(id: Int) {
        toolbar.menu.performIdentifierAction(id, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tappingAnImageInTheChatOpensTheViewerOnItWithSenderAndDayInTheToolbar() {
        open(images[1])
        assertEquals(1, pager.currentItem)
        assertEquals("Bob", toolbar.title)
        // The image was stored at noon the day before, so in the US locale it reads Yesterday,
        // 12:00 PM.
        assertEquals("Yesterday, 12:00 PM", toolbar.subtitle)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.siq_chat_toolbar).visibility)
    }

    @Test
    fun swipingMovesToTheNextImageAndTheToolbarFollows() {
        open(images[1])
        // Setting currentItem moves the pager as a swipe would, and the toolbar must follow to Ann
        // and Today for images[2].
        pager.currentItem = 2
        assertEquals("Ann", toolbar.title)
        assertEquals("Today, 12:00 PM", toolbar.subtitle)
        pager.currentItem = 0
        // The 2020 image carries its full date, Jan 05, 20, instead of a day name.
        assertEquals("Jan 05, 20, 12:00 PM", toolbar.subtitle)
    }

    @Test
    fun tappingAPageHidesAndShowsTheToolbar() {
        open(images[0])
        // The first tap on the page hides the toolbar as INVISIBLE, and the second shows it again.
        pager.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.INVISIBLE, toolbar.visibility)
        pager.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, toolbar.visibility)
    }

    @Test
    fun shareSendsAShareIntentWithTheShownFile() {
        open(images[1])
        pager.currentItem = 2
        menuTap(R.id.y)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("image/png", share.type)
        @Suppress("DEPRECATION") val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared file is today.png, the image shown after moving to page 2. It is given
        // through the SDK's file provider authority with the image/png type.
        assertEquals("com.zoho.livechat.android.siqfileprovider", uri.authority)
        assertEquals("today.png", uri.lastPathSegment)
    }

    @Test
    fun saveWritesTheImageToThePicturesThroughMediaStore() {
        open(images[1])
        menuTap(R.id.f)
        // Exactly one insert into the external images URI is expected. It carries the shown file's
        // name and the Pictures relative path.
        val insert = shadowOf(activity.contentResolver).insertStatements.single { it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI }
        assertEquals("yesterday.jpg", insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals(Environment.DIRECTORY_PICTURES, insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
    }

    /** Runs on API 28: Robolectric needs org.robolectric:android-all:9-robolectric-4913185-2 in the local Maven repository. */
    @Test
    @Config(sdk = [28])
    fun saveAsksForStorageFirstWhereNeededAndADenialShowsItsMessage() {
        open(images[1])
        menuTap(R.id.f)
        // On API 28 the save first requests WRITE_EXTERNAL_STORAGE. The denial is delivered by
        // calling the result handler directly, and a toast must follow.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.J1), ShadowToast.getTextOfLatestToast())

        // Once permission is granted, the same menu action writes yesterday.jpg into public
        // Pictures; its content m2 shows it is the shown file.
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        menuTap(R.id.f)
        @Suppress("DEPRECATION")
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "yesterday.jpg")
        assertEquals("m2", saved.readText())
    }

    /** Runs on API 28, as the test above. With storage already granted no dialog pauses the viewer. */
    @Test
    @Config(sdk = [28])
    fun savingWithStorageAlreadyGrantedThenLeavingShowsTheChatAgain() {
        // Permission is granted before open, so the save needs no permission request.
        shadowOf(MobilistenInitProvider.application()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        open(images[1])
        menuTap(R.id.f)
        @Suppress("DEPRECATION") activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // Going back after the save must still bring back the chat toolbar.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.siq_chat_toolbar).visibility)
    }

    @Test
    fun aMenuTapBeforeAnyImageIsListedDoesNothing() {
        // With the files deleted, ChatActivity is built without a chid extra. The viewer is added
        // directly with chat and message ids, and the wait is for an empty pager. The menu taps
        // that follow must start no activity.
        images.forEach { it.file.delete() }
        activity = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
        val fragment = ImageViewerFragment().apply {
            arguments = Bundle().apply { putString("chat_id", "chat-1"); putString("message_id", "m2") }
        }
        activity.supportFragmentManager.beginTransaction().add(ViewIds.W, fragment).commit()
        waitUntil { pager.adapter?.count == 0 }
        menuTap(R.id.y)
        menuTap(R.id.f)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun backReturnsToTheChat() {
        open(images[1])
        @Suppress("DEPRECATION") activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // Back must remove the viewer fragment, found by its class-name tag, and show the chat
        // toolbar again.
        assertNull(activity.supportFragmentManager.findFragmentByTag(ImageViewerFragment::class.java.name))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.siq_chat_toolbar).visibility)
    }
}
