package html

import android.text.TextUtils

/**
 * Escapes text for places that read it as HTML.
 */
class HtmlEscaper private constructor() {

    fun escape(text: String?): CharSequence = TextUtils.htmlEncode(text ?: "")

    companion object {
        private val instance = HtmlEscaper()

        @JvmStatic
        fun getInstance(): HtmlEscaper = instance
    }
}
