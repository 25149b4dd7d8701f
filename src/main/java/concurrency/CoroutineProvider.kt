package concurrency

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex

/**
 * The SDK's application-wide coroutine scope (main thread: count-down timers are created in it) and its shared locks.
 */
object CoroutineProvider {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun scope(): CoroutineScope = scope

    object Sync {
        private val mutex = Mutex()

        fun mutex(): Mutex = mutex
    }
}
