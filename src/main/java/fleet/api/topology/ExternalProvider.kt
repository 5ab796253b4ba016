/*
 * Serializable pairing of a LegacyProviderDescription with its Apis.
 */
package fleet.api.topology

import kotlinx.serialization.Serializable

@Serializable
data class ExternalProvider(val description: LegacyProviderDescription, val apis: Apis)
