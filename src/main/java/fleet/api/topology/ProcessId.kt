/*
 * Defines a process id and a serializer that writes it as a plain string, not an object with an id
 * field, and reads the string back.
 */
package fleet.api.topology

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

data class ProcessId(val id: String)

/**
 * Writes a ProcessId as its id alone.
 */
object ProcessIdSerializer : KSerializer<ProcessId> {
  /**
   * The STRING kind matches encodeString and decodeString below.
   */
  override val descriptor = PrimitiveSerialDescriptor("fleet.api.topology.ProcessId", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: ProcessId) = encoder.encodeString(value.id)

  override fun deserialize(decoder: Decoder): ProcessId = ProcessId(decoder.decodeString())
}
