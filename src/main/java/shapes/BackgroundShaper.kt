package shapes

import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewOutlineProvider

/** Rounded and bordered backgrounds, and visibility helpers, for views built in code. */
object BackgroundShaper {

    /** Fills [view] with [color]; corners from [radii] (8 values, px) or else one [radius] (px). */
    @JvmStatic
    fun setRoundedBackground(view: View, radii: FloatArray?, radius: Int?, color: Int) {
        view.background = GradientDrawable().apply {
            setColor(color)
            if (radii != null) cornerRadii = radii else if (radius != null) cornerRadius = radius.toFloat()
        }
    }

    /** Clips [view] (e.g. an image) to rounded corners: the first of [radii] or [radius], in px. */
    @JvmStatic
    fun setRoundedCorners(view: View, radii: FloatArray?, radius: Int?) {
        val r = radii?.firstOrNull() ?: radius?.toFloat() ?: 0f
        view.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, outline: Outline) {
                outline.setRoundRect(0, 0, v.width, v.height, r)
            }
        }
        view.clipToOutline = true
    }

    @JvmStatic
    fun applyFillBackground(view: View, color: Int) {
        view.setBackgroundColor(color)
    }

    /** A [fill]ed rounded rectangle with a [strokeColor] border; [clip] also clips the content to it. */
    @JvmStatic
    fun applyBorderBackground(view: View, radius: Int, fill: Int, strokeWidth: Int, strokeColor: Int, clip: Boolean) {
        view.background = GradientDrawable().apply {
            setColor(fill)
            cornerRadius = radius.toFloat()
            setStroke(strokeWidth, strokeColor)
        }
        view.clipToOutline = clip
    }

    @JvmStatic
    fun hide(view: View) {
        view.visibility = View.GONE
    }

    @JvmStatic
    fun show(view: View) {
        view.visibility = View.VISIBLE
    }
}
