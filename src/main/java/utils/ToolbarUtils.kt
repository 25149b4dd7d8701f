package utils

import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar

/**
 * Sets a toolbar's subtitle line (the typing notice of the chat, the date of a viewed image).
 */
object ToolbarUtils {

    @JvmStatic
    fun setSubtitle(toolbar: Toolbar, subtitle: String) {
        toolbar.subtitle = subtitle
    }

    @JvmStatic
    fun setSubtitle(toolbar: Toolbar, @StringRes subtitle: Int) {
        toolbar.setSubtitle(subtitle)
    }
}
