// Stand-in for the RPC library's InstanceId, which no registry serves.
package fleet.rpc.core

import kotlinx.serialization.Serializable

/**
 * Identifies one instance of a service behind a provider's route.
 */
@Serializable
@JvmInline
value class InstanceId(val id: String)
