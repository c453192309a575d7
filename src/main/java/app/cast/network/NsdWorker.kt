/*
 * Runs NSD actions one at a time on a single daemon thread, creating the NsdManager on the first
 * action and reusing it afterwards.
 */
package app.cast.network

import android.net.nsd.NsdManager
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class NsdWorker(private val create: () -> NsdManager) {

    @Volatile
    var current: NsdManager? = null
        private set

    /**
     * Up to 64 actions can wait; when the queue is full, the oldest waiting action is dropped to
     * admit the new one.
     */
    private val executor = ThreadPoolExecutor(
        1,
        1,
        30L,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(64),
        ThreadFactory { runnable ->
            Thread(runnable, "Cast-Network-Discovery").apply { isDaemon = true }
        },
        ThreadPoolExecutor.DiscardOldestPolicy(),
    )

    fun execute(action: (NsdManager) -> Unit) {
        runCatching {
            executor.execute {
                // Exceptions from create or the action are caught and dropped, so a failed create
                // leaves current null and is retried on the next action.
                runCatching {
                    var manager = current
                    if (manager == null) {
                        manager = create()
                        current = manager
                    }
                    action(manager)
                }
            }
        }
    }

    fun close() {
        executor.shutdownNow()
    }
}
