package unnamed

class BlockFlow<T : Any>(
    private val upstream: ItemSource<T>,
    private val block: suspend ItemCollector<T>.() -> Unit
) : ItemSource<T> {

    // Collecting the upstream never completes normally
    override suspend fun collect(collector: ItemCollector<T>): Nothing {
        upstream.collect(CollectBlock(collector, block))
    }

    /**
     * items come straight from upstream, so block never affects them.
     */
    override val items: List<T> get() = upstream.items
}
