package fleet.api.topology

import fleet.api.HostId
import fleet.rpc.RemoteApi
import fleet.rpc.client.proxy.ServiceProxy
import kotlin.reflect.KClass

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
        meta = lazy { desc.services[apiKey.descriptor.simpleName] as M },
        connect = lazy {
          // Targets this capability's instance through the provider's route.
          proxy.proxy<A>(apiKey.descriptor.kclass as KClass<A>, description.route, desc.instanceId)
        }
      )
    }
  }
}
