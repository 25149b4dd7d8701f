package checks

/** Null checks. */
object NullChecks {
    @JvmStatic
    fun isNotNull(value: Any?): Boolean = value != null

    @JvmStatic
    fun isNull(value: Any?): Boolean = value == null

    /** False for null and for an empty CharSequence. */
    @JvmStatic
    fun isNotNullOrEmpty(value: Any?): Boolean = value != null && !(value is CharSequence && value.isEmpty())

    /** The text to show for a message body: null when there is none. */
    @JvmStatic
    fun getDisplayText(text: String?): String? = text

    @JvmStatic
    fun toLong(value: String?): Long = value?.trim()?.toLongOrNull() ?: 0L

    @JvmStatic
    fun toInt(value: String?): Int = value?.trim()?.toIntOrNull() ?: 0
}
