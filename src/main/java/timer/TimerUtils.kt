package timer

/**
 * Whether the chat's countdown labels are paused (they keep their text while paused).
 */
object TimerUtils {

    private var paused = false

    @JvmStatic
    fun isPaused(): Boolean = paused

    @JvmStatic
    fun setPaused(value: Boolean) {
        paused = value
    }
}
