package dialogs

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zoho.livechat.android.ColorIds
import com.zoho.livechat.android.utils.ThemeUtils
import common.UiUtils

/**
 * The views of the chat's bottom sheets: a dimmed [root] that calls [close] on a tap outside, holding the
 * card-coloured column [panel] at the bottom.
 */
internal class BottomSheet(context: Context, close: () -> Unit) {

    val root = FrameLayout(context).apply {
        setBackgroundColor(Color.argb(0x66, 0, 0, 0))
        isClickable = true
        setOnClickListener { close() }
    }

    val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(ThemeUtils.resolveColor(context, ColorIds.cardBackgroundColor))
        setPadding(UiUtils.dpToPx(16f), UiUtils.dpToPx(12f), UiUtils.dpToPx(16f), UiUtils.dpToPx(12f))
        isClickable = true
    }

    init {
        root.addView(panel, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }
}
