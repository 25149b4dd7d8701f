package formatting

/**
 * Formats message text for display (surrounding white space dropped).
 */
class MessageFormatter private constructor() {

    fun format(text: CharSequence?): CharSequence = text?.trim() ?: ""

    companion object {
        private val instance = MessageFormatter()

        @JvmStatic
        fun getInstance(): MessageFormatter = instance
    }
}
