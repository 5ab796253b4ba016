/*
 * Defines a remote API that yields code insight subscriptions, keyed by an ApiKey built with a
 * Unit serializer, plus DocumentLocation helpers that set and test a meta flag for skipping error
 * highlighting.
 */
package fleet.api.workspace

import fleet.api.topology.ApiKey
import fleet.rpc.RemoteApi

import kotlinx.serialization.builtins.serializer

interface CodeInsightGateway : RemoteApi<Unit> {
  @Deprecated("use subscription()")
  suspend fun subscribe(): CodeInsightSubscription
  suspend fun subscription(): CodeInsightRpcSubscription
  companion object : ApiKey<CodeInsightGateway> by ApiKey.build(CodeInsightGateway::class, Unit.serializer())
}

const val WithoutErrorHighlightingKey = "withoutHighlighting"

fun DocumentLocation.withoutErrorHighlighting(): DocumentLocation {
  // A null meta counts as empty; other entries are kept, and the flag replaces any earlier value
  // under that key.
  val meta = meta ?: mapOf()
  return copy(meta = meta + mapOf(WithoutErrorHighlightingKey to "true"))
}
fun DocumentLocation.isWithoutErrorHighlighting(): Boolean = meta?.get(WithoutErrorHighlightingKey) == "true"
val DocumentLocation.filename: String
  get() = fileAddress.path.name
