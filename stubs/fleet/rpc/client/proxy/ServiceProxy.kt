// Stand-in for the RPC client's ServiceProxy, which no registry serves. It works in-process only.
package fleet.rpc.client.proxy

import fleet.rpc.RemoteApi
import fleet.rpc.core.InstanceId
import fleet.util.UID
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/**
 * Hands back the implementation that the host registered under a provider's route and a service instance.
 */
class ServiceProxy {
  private val services = ConcurrentHashMap<Pair<UID, InstanceId>, RemoteApi<*>>()

  fun register(route: UID, instanceId: InstanceId, service: RemoteApi<*>) {
    services[route to instanceId] = service
  }

  fun <A : Any> proxy(kclass: KClass<A>, route: UID, instanceId: InstanceId): A {
    val service = services[route to instanceId] ?: error("no service $instanceId is registered on route $route")
    return kclass.java.cast(service)
  }
}
