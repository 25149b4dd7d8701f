package com.zoho.livechat.android.utils

import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.text.Html
import android.util.Log
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import java.util.Locale

object LiveChatUtil {

    // ---- members the message list's holders call (chat/ui) ----

    /** The value as text; "" for null. */
    @JvmStatic
    fun getString(value: Any?): String = value?.toString() ?: ""

    /** The value as an Int (a number or numeric text); 0 when it is neither. */
    @JvmStatic
    fun getInteger(value: Any?): Int = when (value) {
        is Number -> value.toInt()
        null -> 0
        else -> value.toString().trim().toDoubleOrNull()?.toInt() ?: 0
    }

    /** The value as a Long (a number or numeric text); 0 when it is neither. */
    @JvmStatic
    fun getLong(value: Any?): Long = when (value) {
        is Number -> value.toLong()
        null -> 0L
        else -> value.toString().trim().let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() ?: 0L }
    }

    /** Text with its HTML entities (&amp;amp; &amp;#39; ...) decoded; "" for null. */
    @JvmStatic
    fun unescapeHtml(text: String?): String {
        if (text == null) return ""
        return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString()
    }

    /** A byte count (as text) for display: "512 B", "2.0 KB", "1.5 MB", "1.2 GB". */
    @JvmStatic
    fun getDisplayFileSize(context: Context, size: String): String {
        val bytes = size.trim().toDoubleOrNull() ?: return size
        val units = arrayOf("B", "KB", "MB", "GB")
        var value = bytes
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return if (unit == 0) "${value.toLong()} ${units[0]}" else String.format(Locale.US, "%.1f %s", value, units[unit])
    }

    @JvmStatic
    fun log(throwable: Throwable) {
        Log.e("ChatSdk", throwable.message, throwable)
    }

    @JvmStatic
    fun log(message: String) {
        Log.d("ChatSdk", message)
    }

    /** A copy of the drawable [drawableRes] tinted with [color]; null without a context. */
    @JvmStatic
    fun changeDrawableColor(context: Context?, drawableRes: Int, color: Int): Drawable? {
        if (context == null) return null
        val drawable = ContextCompat.getDrawable(context, drawableRes)?.mutate() ?: return null
        drawable.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        return drawable
    }

    /** Gives [view] the theme's touch feedback (selectableItemBackground) as its foreground. */
    @JvmStatic
    fun applySelectableItemBackground(view: View) {
        val value = TypedValue()
        if (view.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true) && value.resourceId != 0) {
            view.foreground = ContextCompat.getDrawable(view.context, value.resourceId)
        }
    }

    /** True while [activity] is neither finishing nor destroyed. */
    @JvmStatic
    fun isActivityLive(activity: Activity): Boolean = !activity.isFinishing && !activity.isDestroyed
}
