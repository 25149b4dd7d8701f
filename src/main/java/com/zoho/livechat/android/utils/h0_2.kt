package com.zoho.livechat.android.utils

import android.content.Context
import android.graphics.drawable.Drawable
import com.zoho.livechat.android.ColorIds

/** Minified twin of [ThemeUtils], kept for its callers. */
object h0_2 {
    @JvmStatic
    fun e(context: Context?, attr: Int): Int = ThemeUtils.resolveColor(context, attr)

    @JvmStatic
    fun c(shape: Int, color: Int): Drawable = ThemeUtils.createShapeDrawable(shape, color)

    /** The default background colour of a content bubble. */
    @JvmStatic
    fun a(context: Context?): Int = ThemeUtils.resolveColor(context, ColorIds.bubbleBackgroundColor)
}
