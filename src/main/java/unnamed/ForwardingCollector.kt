package unnamed

class ForwardingCollector<T>(@JvmField val action: SuspendAction<in T>) : ValueCollector<T> {

    override suspend fun emit(value: T) {
        action.invoke(value)
    }
}
