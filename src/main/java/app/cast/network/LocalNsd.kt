/*
 * Keeps one process-wide NsdWorker, created on the first use call, and sends each action to it;
 * the worker builds the NsdManager from the application context on its own thread.
 */
package app.cast.network

import android.content.Context
import android.content.res.Configuration
import android.net.nsd.NsdManager

object LocalNsd {

    @Volatile
    private var worker: NsdWorker? = null

    val current: NsdManager?
        get() = worker?.current

    /**
     * The synchronized check-then-create makes concurrent first calls share one worker; the
     * context passed on any later call is ignored.
     */
    @Synchronized
    private fun worker(context: Context): NsdWorker {
        val existing = worker
        if (existing != null) return existing
        val created = createWorker(context)
        worker = created
        return created
    }

    internal fun createWorker(context: Context): NsdWorker {
        return NsdWorker {
            // The manager is created lazily on the worker thread, on first use.
            context.applicationContext
                .createConfigurationContext(Configuration())
                .getSystemService(Context.NSD_SERVICE) as NsdManager
        }
    }

    fun use(context: Context, action: (NsdManager) -> Unit) {
        worker(context).execute(action)
    }
}
