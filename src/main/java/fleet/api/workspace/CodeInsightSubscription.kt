/*
 * Serializable bundle pairing lists of code-insight documents and editors with a vector clock,
 * keyed by UID to Long counts, and an RPC flow of transactions.
 */
package fleet.api.workspace

import fleet.rpc.core.RpcFlow
import fleet.util.UID
import kotlinx.serialization.Serializable

@Serializable
data class CodeInsightSubscription(val documents : List<CodeInsightDocument>,
                                   val editors: List<CodeInsightEditor>,
                                   val vectorClock: Map<UID, Long>,
                                   val txs : RpcFlow<CodeInsightTransaction>)
