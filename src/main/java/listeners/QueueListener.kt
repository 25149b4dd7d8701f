package listeners

/** The chat's place in the queue. */
interface QueueListener {
    fun onQueueStarted()
    fun onQueueUpdate(queuePosition: Long)
}
