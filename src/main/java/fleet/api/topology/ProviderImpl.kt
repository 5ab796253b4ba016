package fleet.api.topology

import fleet.api.HostId
import fleet.rpc.RemoteApi
import fleet.rpc.client.proxy.ServiceProxy
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

private data class ProviderImpl(
  override val providerId: ProviderId,
  val description: Provider,
  private val proxy: ServiceProxy,
  private val indices: Indices,
) : TopologyClient.Provider {

  override val servingHostId: HostId?
    get() = description.servingHostId

  @Suppress("UNCHECKED_CAST")
  override fun <A : RemoteApi<M>, M> service(apiKey: ApiKey<A>): TopologyClient.Service<A, M>? {
    // Null when no capability matches the API's fqn; meta and proxy are resolved lazily on first
    // access.
    return description.capabilities[apiKey.descriptor.fqn]?.let { desc ->
      TopologyClient.Service(
        serviceId = desc.instanceId,
        provider = this,
        // A description may leave the meta out, as it does for Unit meta; that reads as an empty object.
        meta = lazy { Json.decodeFromJsonElement(apiKey.descriptor.metaSerializer, desc.meta ?: JsonObject(emptyMap())) as M },
        connect = lazy {
          // Targets this capability's instance through the provider's route.
          proxy.proxy<A>(apiKey.descriptor.kclass as KClass<A>, description.route, desc.instanceId)
        }
      )
    }
  }
}

/**
 * The providers by the ApiFqn of each of their capabilities.
 */
private class Indices {
  private val providersByApi = ConcurrentHashMap<ApiFqn, Set<ProviderImpl>>()

  operator fun get(fqn: ApiFqn): Set<ProviderImpl> = providersByApi[fqn].orEmpty()

  fun add(provider: ProviderImpl) = provider.description.capabilities.keys.forEach { fqn ->
    providersByApi.merge(fqn, setOf(provider)) { old, new -> old + new }
  }

  fun remove(provider: ProviderImpl) = provider.description.capabilities.keys.forEach { fqn ->
    providersByApi.computeIfPresent(fqn) { _, providers -> (providers - provider).ifEmpty { null } }
  }
}

/**
 * Follows the topology that [topologyApi] reports and gives a caller the providers' Services, connected through [proxy].
 */
class TopologyClientImpl(private val topologyApi: TopologyApi, private val proxy: ServiceProxy) : TopologyClient {
  private val providers = ConcurrentHashMap<ProviderId, ProviderImpl>()
  private val indices = Indices()

  /**
   * Applies each update as it comes, until the updates end; a caller launches it where they don't.
   */
  suspend fun run() {
    topologyApi.subscribe().collect { update ->
      when (update) {
        is TopologyUpdate.ProviderAdded -> {
          val provider = ProviderImpl(update.providerId, update.provider, proxy, indices)
          providers.put(update.providerId, provider)?.let(indices::remove)
          indices.add(provider)
        }
        is TopologyUpdate.ProviderRemoved -> providers.remove(update.providerId)?.let(indices::remove)
      }
    }
  }

  override fun <A : RemoteApi<M>, M> services(apiKey: ApiKey<A>): List<TopologyClient.Service<A, M>> =
    indices[apiKey.descriptor.fqn].mapNotNull { it.service<A, M>(apiKey) }
}
