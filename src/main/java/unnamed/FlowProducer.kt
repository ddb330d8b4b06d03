package unnamed

interface FlowProducer<Q> {
    /**
     * The in-projection lets a sender of any supertype of R be passed.
     */
    fun <R> produce(sender: ChannelSender<in R>, block: suspend Q.() -> R)
}
