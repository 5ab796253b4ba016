/*
 * Serializable value record for a provider: its host, optional name and serving host, a UID route,
 * and capabilities keyed by ApiFqn.
 */
package fleet.api.topology

import fleet.api.HostId
import fleet.util.UID
import kotlinx.serialization.Serializable

/**
 * kotlinx serialization needs every property type, including the map keys and values, to be
 * serializable too.
 */
@Serializable
data class Provider(
  val runningOnHostId: HostId,
  val presentableName: String?,
  val servingHostId: HostId?,
  val route: UID,
  val capabilities: Map<ApiFqn, ApiInstanceDescription>,
)
