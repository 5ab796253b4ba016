/*
 * Remote API with one suspend query, isUnderRosetta, that returns a Boolean.
 */
package fleet.api.workspace

import fleet.rpc.RemoteApi

interface RosettaApi : RemoteApi<Unit> {
  suspend fun isUnderRosetta(): Boolean
}
