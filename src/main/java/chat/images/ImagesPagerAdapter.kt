package chat.images

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.PagerAdapter
import com.zoho.livechat.android.modules.messages.ui.ImageViewerViewModel.ImageItem
import com.zoho.livechat.android.ui.customviews.ZoomableImageView
import images.loadImage

/**
 * The image viewer's pages: one zoomable image per item. A tap on a page sends the local broadcast
 * "201", on which the viewer shows or hides its toolbar.
 */
class ImagesPagerAdapter(private val activity: FragmentActivity, private var items: List<ImageItem>) : PagerAdapter() {

    fun setItems(items: List<ImageItem>) {
        this.items = items
    }

    override fun getCount(): Int = items.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ZoomableImageView(activity)
        imageView.setOnClickListener {
            LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("201"))
        }
        loadImage(imageView, items[position].file, null, false, false, null, null, null)
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
        container.removeView(page as View)
    }

    override fun isViewFromObject(view: View, page: Any): Boolean = view === page

    /** Pages are rebuilt after [setItems], since the images at each position may have changed. */
    override fun getItemPosition(page: Any): Int = POSITION_NONE
}
