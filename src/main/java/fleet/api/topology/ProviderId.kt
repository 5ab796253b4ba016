/*
 * Names a provider in topology updates, serialized as the bare string.
 */
package fleet.api.topology

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class ProviderId(val id: String)
