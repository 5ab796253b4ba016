// Stand-in for the RPC library's Blob and its serializer, which no registry serves.
package fleet.rpc.core

import java.util.Base64
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Bytes that cross the RPC boundary; two blobs are equal when their bytes are.
 */
@Serializable(with = BlobSerializer::class)
class Blob(val bytes: ByteArray) {
  override fun equals(other: Any?): Boolean = other is Blob && bytes.contentEquals(other.bytes)

  override fun hashCode(): Int = bytes.contentHashCode()

  override fun toString(): String = "Blob(${BlobSerializer.toData(this)})"
}

/**
 * Writes a Blob as the Base64 text of its bytes.
 */
object BlobSerializer : KSerializer<Blob> {
  override val descriptor = PrimitiveSerialDescriptor("fleet.rpc.core.Blob", PrimitiveKind.STRING)

  fun toData(blob: Blob): String = Base64.getEncoder().encodeToString(blob.bytes)

  override fun serialize(encoder: Encoder, value: Blob) = encoder.encodeString(toData(value))

  override fun deserialize(decoder: Decoder): Blob = Blob(Base64.getDecoder().decode(decoder.decodeString()))
}
