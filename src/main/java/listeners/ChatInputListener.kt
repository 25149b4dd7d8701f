package listeners

/** The queue countdown. */
interface ChatInputListener {
    fun updateQueueTimer(interval: Long)
}
