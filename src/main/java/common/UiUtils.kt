package common

import android.content.res.Resources
import android.graphics.Typeface

/** Sizes and fonts of the SDK's views. */
object UiUtils {

    /** [dp] density-independent pixels in screen pixels. */
    @JvmStatic
    fun dpToPx(dp: Float): Int = Math.round(dp * Resources.getSystem().displayMetrics.density)

    @JvmStatic
    fun getRegularTypeface(): Typeface? = Typeface.create("sans-serif", Typeface.NORMAL)

    @JvmStatic
    fun getMediumTypeface(): Typeface? = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    @JvmStatic
    fun getScreenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels
}
