/*
 * A serializable, immutable record linking a provider's identifier to its owning process and host.
 */
package fleet.api.topology

import fleet.api.HostId
import fleet.util.UID
import kotlinx.serialization.Serializable

/**
 * presentableName may be null, and data-class equality compares all four fields.
 */
@Serializable
data class LegacyProviderDescription(val uid: UID,
                                     val processId: UID,
                                     val hostId: HostId,
                                     val presentableName: String?)
