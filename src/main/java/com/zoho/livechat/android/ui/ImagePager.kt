package com.zoho.livechat.android.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * The image viewer's pager. A pinch on a zoomable page can end with pointer ids that ViewPager's own
 * drag tracking no longer knows (it then throws): such an event is simply not intercepted.
 */
class ImagePager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = try {
        super.onInterceptTouchEvent(ev)
    } catch (e: IllegalArgumentException) {
        false
    }
}
