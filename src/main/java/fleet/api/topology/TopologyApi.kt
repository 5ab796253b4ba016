package fleet.api.topology

import fleet.rpc.RemoteApi
import kotlinx.coroutines.flow.Flow

/**
 * A RemoteApi as a means to query the current topology of a fleet server
 * as well as receiving incremental updates
 */
interface TopologyApi : RemoteApi<Unit> {
  /**
   * Suspends while subscribing; topology changes then arrive as TopologyUpdate values.
   */
  suspend fun subscribe(): Flow<TopologyUpdate>
}
