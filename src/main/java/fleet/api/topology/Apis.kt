/*
 * Serializable wrapper holding a set of API names as strings.
 */
package fleet.api.topology

import kotlinx.serialization.Serializable

@Serializable
data class Apis(
  val apis: Set<String>
)
