/*
 * Shows a drawable that a pinch zooms and a drag moves while zoomed. The displayed transform is
 * two matrices composed. baseMatrix fits and centres the whole image, and zoomMatrix, applied
 * after it, holds the pinch scaling and drag translation. update() combines them into drawMatrix,
 * keeps the image covering the view or centred in it, and sets the result as the image matrix. A
 * new drawable or a new view size rebuilds the fit and drops the zoom.
 */
package com.zoho.livechat.android.ui.customviews

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image fitted into the view that pinching zooms (up to [MAX_SCALE]) and dragging moves while zoomed.
 * A single tap is a click. While zoomed it scrolls horizontally, so a parent pager leaves the drag to it.
 */
class ZoomableImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private val baseMatrix = Matrix()
    private val zoomMatrix = Matrix()
    private val drawMatrix = Matrix()
    /**
     * The zoom factor held in zoomMatrix, kept between 1 and MAX_SCALE.
     */
    private var scale = 1f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The matrix is scaled by the ratio of the clamped new total to the old one. At scale
            // 3.5, a factor of 1.5 would give 5.25, which is clamped to 4, so the matrix scales by
            // 4 / 3.5 about the fingers' focus.
            val newScale = (scale * detector.scaleFactor).coerceIn(1f, MAX_SCALE)
            zoomMatrix.postScale(newScale / scale, newScale / scale, detector.focusX, detector.focusY)
            scale = newScale
            update()
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean = performClick()

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (scale <= 1f) return false
            zoomMatrix.postTranslate(-distanceX, -distanceY)
            update()
            return true
        }
    })

    init {
        // The image matrix takes effect only in the MATRIX scale type.
        scaleType = ScaleType.MATRIX
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        reset()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        reset()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With two fingers down the parent is asked not to intercept, so a pinch is not taken as a
        // page swipe.
        if (event.pointerCount > 1) parent?.requestDisallowInterceptTouchEvent(true)
        scaleDetector.onTouchEvent(event)
        // During a pinch, events are kept from the gesture detector so the image is not dragged at
        // the same time.
        if (!scaleDetector.isInProgress) gestureDetector.onTouchEvent(event)
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    override fun canScrollHorizontally(direction: Int): Boolean {
        if (scale <= 1f) return false
        val rect = displayRect() ?: return false
        // Half a pixel of tolerance absorbs float rounding, so an image flush with an edge does
        // not report more to scroll.
        return if (direction < 0) rect.left < -0.5f else rect.right > width + 0.5f
    }

    /** Back to the whole image fitted and centred. */
    private fun reset() {
        val drawable = drawable
        baseMatrix.reset()
        if (drawable != null && drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0 && width > 0 && height > 0) {
            baseMatrix.setRectToRect(
                RectF(0f, 0f, drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat()),
                RectF(0f, 0f, width.toFloat(), height.toFloat()),
                Matrix.ScaleToFit.CENTER
            )
        }
        zoomMatrix.reset()
        scale = 1f
        update()
    }

    /** Keeps the image over the view (centred where it is smaller) and shows it. */
    private fun update() {
        drawMatrix.set(baseMatrix)
        drawMatrix.postConcat(zoomMatrix)
        displayRect()?.let { rect ->
            val dx = when {
                // An image narrower than the view is centred; a wider one has any gap at its left
                // or right edge closed. The correction goes into zoomMatrix so later gestures
                // start from the corrected position.
                rect.width() <= width -> (width - rect.width()) / 2 - rect.left
                rect.left > 0 -> -rect.left
                rect.right < width -> width - rect.right
                else -> 0f
            }
            val dy = when {
                rect.height() <= height -> (height - rect.height()) / 2 - rect.top
                rect.top > 0 -> -rect.top
                rect.bottom < height -> height - rect.bottom
                else -> 0f
            }
            zoomMatrix.postTranslate(dx, dy)
            drawMatrix.set(baseMatrix)
            drawMatrix.postConcat(zoomMatrix)
        }
        imageMatrix = drawMatrix
    }

    private fun displayRect(): RectF? {
        val drawable = drawable ?: return null
        // The drawable's bounds mapped through drawMatrix into view coordinates, so callers depend
        // on update() having kept drawMatrix current.
        return RectF(0f, 0f, drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat()).also { drawMatrix.mapRect(it) }
    }

    companion object {
        private const val MAX_SCALE = 4f
    }
}
