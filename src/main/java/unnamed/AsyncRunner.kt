package unnamed

import android.os.Handler
import android.os.Looper

/**
 * `AsyncRunner.runAsync { work() }.onSuccess { }.onComplete { }.onError { }`: the work runs on its own
 * thread; the callbacks, registered right after, run on the main thread (success or error, then complete).
 */
object AsyncRunner {

    fun <T> runAsync(work: () -> T): Task<T> = Task(work)

    class Task<T> internal constructor(work: () -> T) {
        private var success: ((T) -> Unit)? = null
        private var complete: (() -> Unit)? = null
        private var error: ((Throwable) -> Unit)? = null

        init {
            val main = Handler(Looper.getMainLooper())
            Thread {
                // Posted to the main thread, so it runs after the caller has registered its callbacks.
                val post = try {
                    val result = work()
                    Runnable { success?.invoke(result) }
                } catch (e: Throwable) {
                    Runnable { error?.invoke(e) }
                }
                main.post {
                    post.run()
                    complete?.invoke()
                }
            }.start()
        }

        fun onSuccess(block: (T) -> Unit) = apply { success = block }
        fun onComplete(block: () -> Unit) = apply { complete = block }
        fun onError(block: (Throwable) -> Unit) = apply { error = block }
    }
}
