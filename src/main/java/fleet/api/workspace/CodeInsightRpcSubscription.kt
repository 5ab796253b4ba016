/*
 * Serializable wrapper holding a single RPC flow of code-insight events.
 */
package fleet.api.workspace

import fleet.rpc.core.RpcFlow
import kotlinx.serialization.Serializable

@Serializable
data class CodeInsightRpcSubscription(
    val txs: RpcFlow<CodeInsightRpcEvent>
)
