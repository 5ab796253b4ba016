package fleet.api.topology

import kotlinx.serialization.Serializable

/**
 * A change of the topology, as TopologyApi.subscribe() reports it.
 */
@Serializable
sealed class TopologyUpdate {
  @Serializable
  data class ProviderAdded(val providerId: ProviderId, val provider: Provider) : TopologyUpdate()

  @Serializable
  data class ProviderRemoved(val providerId: ProviderId) : TopologyUpdate()
}
