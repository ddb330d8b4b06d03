package unnamed

import kotlin.coroutines.CoroutineContext

sealed class MainDispatcherBase : MainCoroutineDispatcher(), Delay {

    abstract override val immediate: MainDispatcherBase

    /**
     * Only forwards to the Delay default.
     */
    override fun invokeOnTimeout(timeMillis: Long, block: Runnable, context: CoroutineContext): DisposableHandle {
        return super.invokeOnTimeout(timeMillis, block, context)
    }

}
