/*
 * Checks the charset helpers: how a detected charset maps to a Java charset, how a leading
 * byte-order mark is stripped, and which mark a Unicode charset gets.
 */
package fleet.api

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame

class CharsetsTest {
  @Test
  fun `detected charsets give their java charset, and none gives UTF-8`() {
    assertEquals(Charsets.UTF_8, DetectedCharset.Binary.toJavaCharset())
    assertEquals(Charsets.UTF_16LE, DetectedCharset.Charset("UTF-16LE").toJavaCharset())
    assertEquals(Charsets.ISO_8859_1, DetectedCharset.Unknown("ISO-8859-1").toJavaCharsetOrDefault())
    assertEquals(Charsets.UTF_8, (null as DetectedCharset?).toJavaCharsetOrDefault())
  }

  @Test
  fun `stripBOM cuts the whole mark and gives the array back when there is none`() {
    val text = "hi".toByteArray()
    // The UTF-32LE mark begins with the UTF-16LE one, so this checks that stripBOM takes the whole
    // longer mark, even with UTF-8 passed.
    for (bom in listOf(Bom.UTF8_BOM, Bom.UTF32LE_BOM, Bom.UTF16LE_BOM)) {
      val (content, found) = (bom + text).stripBOM(Charsets.UTF_8)
      assertContentEquals(text, content)
      assertContentEquals(bom, found)
    }
    val (content, found) = text.stripBOM(Charsets.UTF_8)
    // With no mark, the same array instance comes back.
    assertSame(text, content)
    assertNull(found)
  }

  @Test
  fun `unicode charsets have a BOM, big-endian when unsuffixed`() {
    // assertSame: getBom returns the Bom arrays themselves, so they must not be changed.
    assertSame(Bom.UTF16BE_BOM, Charsets.UTF_16.getBom())
    assertSame(Bom.UTF16LE_BOM, Charsets.UTF_16LE.getBom())
    assertSame(Bom.UTF32BE_BOM, Charsets.UTF_32.getBom())
    assertSame(Bom.UTF32LE_BOM, Charsets.UTF_32LE.getBom())
    assertNull(Charsets.UTF_8.getBom())
  }
}
