package com.zoho.livechat.android.utils

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import com.zoho.livechat.android.ColorIds

/**
 * Colours of the SDK theme (attributes resolved against the context's theme) and the plain shapes
 * the message list paints with them.
 */
object ThemeUtils {

    /** The colour an attribute (e.g. a `ColorIds` entry) has in the context's theme; 0 if unset. */
    @JvmStatic
    fun resolveColor(context: Context?, attr: Int): Int {
        if (context == null) return 0
        val value = TypedValue()
        if (!context.theme.resolveAttribute(attr, value, true)) return 0
        return if (value.resourceId != 0) context.getColor(value.resourceId) else value.data
    }

    @JvmStatic
    fun getAccentColor(context: Context?): Int = resolveColor(context, ColorIds.accentColor)

    /** A filled shape (`GradientDrawable.RECTANGLE` 0, `OVAL` 1) of one colour. */
    @JvmStatic
    fun createShapeDrawable(shape: Int, color: Int): GradientDrawable = GradientDrawable().apply {
        this.shape = shape
        setColor(color)
    }

    /** A filled shape with rounded corners (radius in px) and a stroke (width in px). */
    @JvmStatic
    fun createRoundedBackground(shape: Int, fill: Int, radius: Int, strokeWidth: Int, strokeColor: Int): Drawable =
        createShapeDrawable(shape, fill).apply {
            cornerRadius = radius.toFloat()
            if (strokeWidth > 0) setStroke(strokeWidth, strokeColor)
        }

    /** "DARK" when the context is in night mode, "LIGHT" otherwise. */
    @JvmStatic
    fun getThemeMode(context: Context?): String? {
        if (context == null) return null
        val night = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return if (night == Configuration.UI_MODE_NIGHT_YES) "DARK" else "LIGHT"
    }

    /** Tint of the icons drawn on cards. */
    @JvmStatic
    fun getTintColor(context: Context): Int = getAccentColor(context)

    /** Text colour on a button filled with the accent colour. */
    @JvmStatic
    fun getButtonTextColor(context: Context): Int = Color.WHITE

    /** [color] with its alpha set to [alpha] percent (0..100). */
    @JvmStatic
    fun adjustAlpha(color: Int, alpha: Int): Int =
        Color.argb(Math.round(255 * alpha / 100f), Color.red(color), Color.green(color), Color.blue(color))
}
