/*
 * Bundles a source flow with its buffer capacity, overflow policy and coroutine context as
 * immutable fields readable from Java.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow

internal class ChannelFlow2<T : Any>(
    @JvmField val flow: Flow<T>,
    @JvmField val capacity: Int,
    @JvmField val onBufferOverflow: BufferOverflow,
    @JvmField val context: CoroutineContext
)
