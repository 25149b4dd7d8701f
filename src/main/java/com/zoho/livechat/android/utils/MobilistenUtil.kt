package com.zoho.livechat.android.utils

import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import com.zoho.livechat.android.provider.MobilistenInitProvider
import java.util.Locale

object MobilistenUtil {

    /** Shows [message] for [duration] (Toast.LENGTH_SHORT or LENGTH_LONG). */
    @JvmStatic
    fun showToast(message: String, duration: Int) {
        val application = MobilistenInitProvider.application() ?: return
        Toast.makeText(application, message, duration).show()
    }

    @JvmStatic
    fun showToast(@StringRes message: Int, duration: Int) {
        val application = MobilistenInitProvider.application() ?: return
        Toast.makeText(application, message, duration).show()
    }

    /** Minified twin of [showToast], kept for its callers. */
    @JvmStatic
    fun k(message: String, duration: Int) = showToast(message, duration)

    /** True when the user's language is written right to left. */
    @JvmStatic
    fun isRtl(): Boolean = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL

    /** Minified twin of [isRtl], kept for its callers. */
    @JvmStatic
    fun f(): Boolean = isRtl()
}
