package unnamed

/**
 * Shared no-op handle: dispose does nothing and child cancellation is never accepted.
 */
object NonDisposableHandle : DisposableHandle, ChildHandle {
    override val parent: Job? get() {
        return null
    }
    override fun dispose() {}
    override fun childCancelled(cause: Throwable): Boolean = false
    override fun toString(): String = "NonDisposableHandle"
}
