/*
 * Declares one operation pairing a channel that accepts R with a suspend block on Q that yields R.
 */
package unnamed

import kotlinx.coroutines.channels.SendChannel

interface FlowProducer<Q> {
    fun <R> produce(sender: SendChannel<in R>, block: suspend Q.() -> R)
}
