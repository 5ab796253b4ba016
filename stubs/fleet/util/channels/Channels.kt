// Stand-in for the utility library's channels(), which no registry serves.
package fleet.util.channels

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/**
 * The two ends of one channel; rendezvous unless a capacity is given.
 */
fun <T> channels(capacity: Int = Channel.RENDEZVOUS): Pair<SendChannel<T>, ReceiveChannel<T>> {
  val channel = Channel<T>(capacity)
  return channel to channel
}
