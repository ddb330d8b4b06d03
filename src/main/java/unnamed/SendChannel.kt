package unnamed

public interface SendChannel<T> : ChannelBase<T> {

    /**
     * close requires a non-null cause; both calls report their outcome as a Boolean.
     */
    public fun close(cause: Throwable): Boolean
    fun offer(element: T): Boolean

}
