/*
 * Serializable record pairing an instance id with optional JSON metadata, which defaults to null.
 */
package fleet.api.topology

import fleet.rpc.core.InstanceId

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ApiInstanceDescription(
  val instanceId: InstanceId,
  val meta: JsonElement? = null,
)
