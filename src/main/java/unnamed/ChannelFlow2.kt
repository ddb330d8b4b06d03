package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.channels.BufferOverflow as OverflowPolicy
import kotlinx.coroutines.flow.Flow as ItemFlow

/**
 * Only holds these settings. No channel is created here.
 */
internal class ChannelFlow2<T : Any>(
    @JvmField val flow: ItemFlow<T>,
    @JvmField val capacity: Int,
    @JvmField val onBufferOverflow: OverflowPolicy,
    @JvmField val context: CoroutineContext
)
