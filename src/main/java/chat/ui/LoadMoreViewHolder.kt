/*
 * Shows a load-more text between two fading lines and swaps it for a tinted spinner while more
 * messages load. bind stores the message and resets the holder to the text state. Tapping the text
 * calls showLoading and then passes the stored message to the listener's onLoadMore. The loader
 * view is never hidden; only its tint changes between the two states.
 */
package chat.ui

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.widget.ProgressBar
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.ColorIds
import com.zoho.livechat.android.ViewIds
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.ThemeUtils
import common.UiUtils
import listeners.CardClickListener
import shapes.BackgroundShaper

class LoadMoreViewHolder(view: View, private val listener: CardClickListener?) : RecyclerView.ViewHolder(view) {

    /**
     * This stays null until bind runs. A tap before then tints the spinner but reports nothing.
     */
    private var message: Message? = null
    private val leftLine: View = view.findViewById(ViewIds.left_line)
    private val rightLine: View = view.findViewById(ViewIds.right_line)
    private val loadMoreBackground: View = view.findViewById(ViewIds.load_more_background)
    private val loadMoreText: View = view.findViewById(ViewIds.text_load_more)
    private val loader: ProgressBar = view.findViewById(ViewIds.loader)
    init {
        val greyColor = ThemeUtils.resolveColor(view.context, ColorIds.load_more_line_color)
        // The colour keeps the same RGB with alpha set to 0. The left line therefore fades out
        // toward the left and the right line toward the right.
        val transparentGreyColor = ColorUtils.setAlphaComponent(greyColor, 0)
        leftLine.background = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(transparentGreyColor, greyColor)
        )
        rightLine.background = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(greyColor, transparentGreyColor)
        )

        BackgroundShaper.applyBorderBackground(
            loadMoreBackground,
            UiUtils.dpToPx(8f),
            Color.TRANSPARENT,
            UiUtils.dpToPx(1.5f),
            ThemeUtils.resolveColor(view.context, ColorIds.load_more_color),
            false
        )

        // NO_POSITION means the holder is no longer tied to an adapter item, so the tap is
        // ignored.
        loadMoreText.setOnClickListener { view ->
            if (adapterPosition != RecyclerView.NO_POSITION) {
                // showLoading tints the spinner and hides the text, so progress shows while more
                // messages load.
                showLoading()
                // Nothing is reported when listener or message is null. The spinner then stays
                // tinted until the next bind or hideLoading.
                listener?.run { message?.let { listener.onLoadMore(it) } }
            }
        }
    }

    /**
     * Binds the [Message] to ViewHolder and updates the UI
     * @param message The [Message] object to bind
     */
    fun bind(message: Message) {
        this.message = message
        // A recycled holder may still be in its loading state, so each bind returns it to the text
        // state.
        hideLoading()
    }

    /**
     * Makes the loading progress bar transparent and shows the load more text
     */
    fun hideLoading() {
        // Below API 21 the tint is left unchanged, so the spinner keeps its default look in both
        // states.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            loader.indeterminateTintList = ColorStateList.valueOf(Color.TRANSPARENT)
        }
        loadMoreText.visibility = View.VISIBLE
    }

    /**
     * Tints the loading progress bar and hides the load more text
     */
    fun showLoading() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            loader.indeterminateTintList = ColorStateList.valueOf(ThemeUtils.resolveColor(itemView.context, ColorIds.load_more_color))
        }
        // INVISIBLE keeps the text's space, so the row does not change size while loading.
        loadMoreText.visibility = View.INVISIBLE
    }
}
