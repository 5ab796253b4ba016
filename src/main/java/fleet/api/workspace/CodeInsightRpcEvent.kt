/*
 * Serializable code insight RPC messages: a reset carrying documents, editors and a per-UID
 * counter map, or a transaction carrying events tagged with a client UID.
 */
package fleet.api.workspace

import fleet.util.UID
import kotlinx.serialization.Serializable

@Serializable
sealed class CodeInsightRpcEvent {
  @Serializable
  data class CodeInsightRpcReset(
    val documents: List<CodeInsightDocument>,
    val editors: List<CodeInsightEditor>,
    val vectorClock: Map<UID, Long>,
  ) : CodeInsightRpcEvent()

  @Serializable
  data class CodeInsightRpcTransaction(
    val events: List<CodeInsightEvent>,
    val clientId: UID,
  ) : CodeInsightRpcEvent()
}
