package listeners

/** The end-chat countdown. */
interface ChatTimerListener {
    fun onTick(secondsLeft: Int)
    fun hideEndChatTimer()
}
