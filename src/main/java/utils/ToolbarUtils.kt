package utils

import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar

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
