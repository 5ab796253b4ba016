/*
 * Checks the DocumentLocation helpers: the error-highlighting flag kept in meta, and the filename.
 */
package fleet.api.workspace

import fleet.api.FileAddress
import fleet.api.ProtocolPath
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class DocumentLocationTest {
  private val location = DocumentLocation(FileAddress(ProtocolPath(listOf("src", "Main.kt"))), mapOf("k" to "v"))

  @Test
  fun `the error highlighting flag is set on top of the other meta`() {
    assertFalse(location.isWithoutErrorHighlighting())
    val flagged = location.withoutErrorHighlighting()
    assertTrue(flagged.isWithoutErrorHighlighting())
    assertEquals("v", flagged.meta?.get("k"))
    // A null meta still takes the flag.
    assertTrue(location.copy(meta = null).withoutErrorHighlighting().isWithoutErrorHighlighting())
    // Only the value that withoutErrorHighlighting sets counts; the key holding another value,
    // here "yes", reads as unset.
    assertFalse(location.copy(meta = mapOf(WithoutErrorHighlightingKey to "yes")).isWithoutErrorHighlighting())
  }

  @Test
  fun `the filename is the last path component`() {
    // The src component and the meta play no part in the filename.
    assertEquals("Main.kt", location.filename)
  }
}
