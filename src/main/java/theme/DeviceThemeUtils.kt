package theme

import android.content.Context
import android.content.res.Configuration

/**
 * The device's own light/dark setting.
 */
object DeviceThemeUtils {

    @JvmStatic
    fun isDarkMode(context: Context?): Boolean {
        val mode = context?.resources?.configuration?.uiMode ?: return false
        return mode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }
}
