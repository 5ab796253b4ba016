/*
 * Serializable description of an endpoint: a process, the host it runs on, and an optional
 * presentableName that defaults to null.
 */
package fleet.api.topology

import fleet.api.HostId
import kotlinx.serialization.Serializable

/**
 * processId is encoded with ProcessIdSerializer.
 */
@Serializable
data class EndpointDescription(
  @Serializable(with = ProcessIdSerializer::class)
  val processId: ProcessId,
  val runningOnHostId: HostId,
  val presentableName: String? = null,
)
