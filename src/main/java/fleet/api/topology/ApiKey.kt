/*
 * Typed key for a remote API: the companion's build wraps the API class, a name derived from it by
 * ApiFqn.of, and the serializer for its metadata type.
 */
package fleet.api.topology

import fleet.rpc.RemoteApi

import kotlin.reflect.KClass

import kotlinx.serialization.KSerializer

interface ApiKey<out A: RemoteApi<*>> {
  val descriptor: Descriptor

  data class Descriptor(
    val fqn: ApiFqn,
    val kclass: KClass<*>,
    val metaSerializer: KSerializer<*>
  )

  companion object {
    @PublishedApi
    internal fun <A: RemoteApi<M>, M> build(kclass: KClass<A>, serializer: KSerializer<M>): ApiKey<A> =
      object : ApiKey<A> {
        override val descriptor = Descriptor(
          fqn = ApiFqn.of(kclass),
          kclass = kclass,
          metaSerializer = serializer
        )

        // Falls back to the class's own string form when it has no qualified name, as for
        // anonymous or local classes.
        override fun toString(): String = "ApiKey(${kclass.qualifiedName ?: "unqualified $kclass" })"
      }
  }
}
