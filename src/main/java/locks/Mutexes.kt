package locks

import kotlinx.coroutines.sync.Mutex

/**
 * Process-wide locks of the conversations repository.
 */
object Mutexes {

    /** Guards the writes to the local conversation rows when a conversation opens or a message is left. */
    object Conversations {
        val mutex = Mutex()
    }
}
