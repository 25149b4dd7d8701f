package concurrency

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex

/**
 * The SDK's application-wide coroutine scope (main thread based, so timers can be made in it); work launched here
 * outlives any screen.
 */
object CoroutineProvider {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @JvmStatic
    fun scope(): CoroutineScope = scope

    object Sync {
        private val mutex = Mutex()

        fun mutex(): Mutex = mutex
    }

    /** Jobs started for the current chat screen; finished ones drop out. */
    object ActiveJobs {
        private val jobs = mutableSetOf<Job>()

        fun add(job: Job) {
            synchronized(jobs) { jobs.add(job) }
            job.invokeOnCompletion { synchronized(jobs) { jobs.remove(job) } }
        }
    }
}
