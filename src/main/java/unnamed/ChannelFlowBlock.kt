package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

open class ChannelFlowBlock<T>(
    @JvmField val block: suspend FlowProducerScope<T>.() -> Unit,
    context: CoroutineContext = EmptyCoroutineContext,
    capacity: Int = -2,
    onBufferOverflow: OverflowPolicy = OverflowPolicy.SUSPEND
) : ChannelFlowBase<T>(context, capacity, onBufferOverflow) {
    /**
     * Keeps the same block and takes only the new context, capacity and overflow policy.
     */
    override fun create(context: CoroutineContext, capacity: Int, onBufferOverflow: OverflowPolicy): ChannelFlowBase<T> =
        ChannelFlowBlock(block, context, capacity, onBufferOverflow)

    /**
     * Each collection runs the block again in the scope it is given.
     */
    override suspend fun collectTo(scope: FlowProducerScope<T>) = block(scope)

    override fun toString(): String = "block[$block] -> ${super.toString()}"
}
