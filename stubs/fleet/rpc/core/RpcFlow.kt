// Stand-in for the RPC library's RpcFlow, which no registry serves. It works in-process only.
package fleet.rpc.core

import fleet.util.UID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A flow held by a serializable class. Serializing it keeps the flow under a new id and writes the id;
 * deserializing takes the flow back by that id, once.
 */
typealias RpcFlow<T> = @Serializable(with = RpcFlowSerializer::class) Flow<T>

class RpcFlowSerializer<T>(@Suppress("unused") private val elementSerializer: KSerializer<T>) : KSerializer<Flow<T>> {
  override val descriptor = PrimitiveSerialDescriptor("fleet.rpc.core.RpcFlow", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: Flow<T>) {
    val id = UID.random().id
    flows[id] = value
    encoder.encodeString(id)
  }

  @Suppress("UNCHECKED_CAST")
  override fun deserialize(decoder: Decoder): Flow<T> {
    val id = decoder.decodeString()
    return flows.remove(id) as Flow<T>? ?: error("no flow is kept under $id")
  }

  private companion object {
    val flows = ConcurrentHashMap<String, Flow<*>>()
  }
}
