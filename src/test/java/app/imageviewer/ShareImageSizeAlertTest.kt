/*
 * Checks that shareImageSizeAlert shows no dialog while no activity is in front. Once an
 * AppCompatActivity is set up, it must show an AlertDialog with the upload size limit message.
 */
package app.imageviewer

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.zoho.livechat.android.R
import com.zoho.livechat.android.provider.MobilistenInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ShareImageSizeAlertTest {

    @Test
    fun theSizeAlertShowsOverTheActivityInFrontAndNowhereWithoutOne() {
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        // The call comes right after the provider starts and before any activity exists, so no
        // dialog is expected.
        shareImageSizeAlert()
        assertNull(ShadowDialog.getLatestDialog())

        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The SDK theme is set before setup, because an AppCompat AlertDialog needs an AppCompat
        // theme on its activity.
        controller.get().setTheme(R.style.Theme_ChatSdk)
        val activity = controller.setup().get()
        shareImageSizeAlert()
        // The main looper is idled so any posted dialog work has run before the check.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(activity.getString(R.string.mobile_upload_size_limit_exceeded),
            dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
    }
}
