package listeners

/** The waiting countdown. */
interface TimerListener {
    fun onTick(millisUntilFinished: Long)
    fun onTimerFinish()
}
