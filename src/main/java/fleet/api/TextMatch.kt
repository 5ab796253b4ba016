/*
 * Serializable value holder pairing a ProtocolPath with a line preview, line number, byte offset
 * and index ranges.
 */
package fleet.api

import kotlinx.serialization.Serializable

/**
 * The generated serializer uses property names as keys, so renaming a field changes the encoded
 * form.
 */
@Serializable
data class TextMatch(
  val path : ProtocolPath,
  val linePreview : String,
  val lineNumber : Long,
  val absoluteOffsetInBytes : Long,
  val previewStart : Int,
  val previewEnd : Int,
  val start : Int,
  val end : Int,
)
