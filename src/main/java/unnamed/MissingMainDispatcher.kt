package unnamed

import kotlin.coroutines.CoroutineContext

class MissingMainDispatcher(
    private val cause: Throwable?,
    private val message: String? = null
) : MainCoroutineDispatcher(), Delay {

    /**
     * Without a cause, the shared missing-dispatcher exception is thrown; otherwise any message is
     * appended after a period.
     */
    private fun throwMissingMain(): Nothing {
        if (cause == null) throwMissingMainDispatcherException()
        val suffix = if (message != null) ". $message" else ""
        throw IllegalStateException("Module with the Main dispatcher had failed to initialize$suffix", cause)
    }

    override fun dispatch(context: CoroutineContext, block: Runnable) = throwMissingMain()
    /**
     * Returns itself instead of throwing, so reading immediate works; only dispatching fails.
     */
    override val immediate: MainCoroutineDispatcher get() = this
    override fun limitedParallelism(parallelism: Int): CoroutineDispatcher = throwMissingMain()
    override fun isDispatchNeeded(context: CoroutineContext): Boolean = throwMissingMain()
    override suspend fun delay(time: Long) = throwMissingMain()
    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) = throwMissingMain()
    override fun invokeOnTimeout(timeMillis: Long, block: Runnable, context: CoroutineContext): DisposableHandle =
        throwMissingMain()

    /**
     * Never throws, so the dispatcher can still be logged.
     */
    override fun toString(): String = "Dispatchers.Main[missing${if (cause != null) ", cause=$cause" else ""}]"
}
