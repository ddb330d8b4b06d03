package unnamed

import kotlinx.coroutines.channels.SendChannel as ChannelSender

interface FlowProducer<Q> {
    /**
     * The in-projection lets a sender of any supertype of R be passed.
     */
    fun <R> produce(sender: ChannelSender<in R>, block: suspend Q.() -> R)
}
