package fleet.api.topology

import fleet.api.HostId
import fleet.rpc.RemoteApi
import fleet.rpc.core.InstanceId

/**
 * How a caller reaches a remote API by its ApiKey: the Services of the providers that offer it.
 */
interface TopologyClient {
  fun <A : RemoteApi<M>, M> services(apiKey: ApiKey<A>): List<Service<A, M>>

  interface Provider {
    val providerId: ProviderId
    val servingHostId: HostId?

    fun <A : RemoteApi<M>, M> service(apiKey: ApiKey<A>): Service<A, M>?
  }

  /**
   * One provider's instance of an API: its meta value and the connected API, each made on first use.
   */
  class Service<A : RemoteApi<M>, M>(val serviceId: InstanceId, val provider: Provider, meta: Lazy<M>, connect: Lazy<A>) {
    val meta: M by meta
    val api: A by connect
  }
}
