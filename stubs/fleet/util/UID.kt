// Stand-in for the utility library's UID, which no registry serves.
package fleet.util

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * A unique id.
 */
@Serializable
@JvmInline
value class UID(val id: String) {
  companion object {
    fun random(): UID = UID(UUID.randomUUID().toString())
  }
}
