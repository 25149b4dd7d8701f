package locks

import kotlinx.coroutines.sync.Mutex

/**
 * Locks of the socket events that pick a chat up.
 */
object PickupLocks {

    object Mutexes {
        private val mutex = Mutex()

        fun mutex(): Mutex = mutex
    }
}
