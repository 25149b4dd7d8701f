package com.zoho.livechat.android.utils

import android.text.TextUtils
import android.view.View
import java.util.Locale

object MobilistenUtil {

    /** True when the user's language is written right to left. */
    @JvmStatic
    fun isRtl(): Boolean = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL

    /** Minified twin of [isRtl], kept for its callers. */
    @JvmStatic
    fun f(): Boolean = isRtl()
}
