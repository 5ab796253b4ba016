/*
 * Serializable record of a provider: its capabilities keyed by API name, plus an optional host and
 * name.
 */
package fleet.api.topology

import fleet.api.HostId
import kotlinx.serialization.Serializable

/**
 * Decoding requires capabilities, while the other two fields fall back to null when absent.
 */
@Serializable
data class ProviderDescription(
  val servingHostId: HostId? = null,
  val presentableName: String? = null,
  val capabilities: Map<ApiFqn, ApiInstanceDescription>
)
