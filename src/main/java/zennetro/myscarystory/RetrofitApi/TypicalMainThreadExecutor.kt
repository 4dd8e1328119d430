/*
 * App hands this Executor to Retrofit, so every ApiCalls callback is queued onto the main Looper
 * instead of running on the network thread.
 */
package zennetro.myscarystory.RetrofitApi

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

/**
 * Runs each task on the main thread, after the current one, so callbacks may touch views and
 * LiveData.
 */
class TypicalMainThreadExecutor : Executor {
    private val handler = Handler(Looper.getMainLooper())

    override fun execute(command: Runnable) {
        handler.post(command)
    }
}
