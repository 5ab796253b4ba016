/*
 * Describes a detected file charset as Binary, as a named charset, or as Unknown with a fallback
 * name, and holds the byte-order marks that stripBOM and getBom work with.
 */
package fleet.api

import kotlinx.serialization.Serializable

@Serializable
sealed class DetectedCharset {
  @Serializable
  data object Binary : DetectedCharset()

  @Serializable
  data class Charset(val name: String) : DetectedCharset()

  /**
   * CharsetsTest shows toJavaCharsetOrDefault resolving this fallback name.
   */
  @Serializable
  data class Unknown(val fallbackCharset: String) : DetectedCharset()
}

/**
 * The byte-order marks; callers compare against them and must not change them.
 */
object Bom {
  val UTF8_BOM = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
  val UTF16BE_BOM = byteArrayOf(0xFE.toByte(), 0xFF.toByte())
  val UTF16LE_BOM = byteArrayOf(0xFF.toByte(), 0xFE.toByte())
  val UTF32BE_BOM = byteArrayOf(0, 0, 0xFE.toByte(), 0xFF.toByte())
  val UTF32LE_BOM = byteArrayOf(0xFF.toByte(), 0xFE.toByte(), 0, 0)
}
