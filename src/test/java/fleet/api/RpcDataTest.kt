/*
 * Round-trips the RPC data classes through kotlinx JSON and compares them with the originals, so
 * each class's equality must cover every field. It covers a provider with its capability map, an
 * endpoint's exact JSON, code insight events, and a subscription carrying a flow. It also checks
 * blob handles, which are ordered by timestamp.
 */
package fleet.api

import fleet.api.topology.ApiFqn
import fleet.api.topology.ApiInstanceDescription
import fleet.api.topology.EndpointDescription
import fleet.api.topology.ProcessId
import fleet.api.topology.Provider
import fleet.api.workspace.CodeInsightDocument
import fleet.api.workspace.CodeInsightDocumentId
import fleet.api.workspace.CodeInsightEditor
import fleet.api.workspace.CodeInsightEvent
import fleet.api.workspace.CodeInsightRpcEvent
import fleet.api.workspace.CodeInsightRpcSubscription
import fleet.api.workspace.DocumentLocation
import fleet.api.workspace.document.ContentStorageApi.BlobObjectHandle
import fleet.rpc.core.Blob
import fleet.rpc.core.InstanceId
import fleet.util.UID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

/** The data that crosses the RPC boundary, as JSON both ways. */
class RpcDataTest {
  /**
   * The reified T picks the serializer, so the static type decides the encoding. Events are passed
   * as CodeInsightRpcEvent so they go through the sealed base and its type discriminator.
   */
  private inline fun <reified T> roundTrip(value: T): T = Json.decodeFromString(Json.encodeToString(value))

  @Test
  fun `a provider keeps its capabilities keyed by api fqn`() {
    val capabilities = mapOf(ApiFqn.of(FsApi::class) to ApiInstanceDescription(InstanceId("fs")))
    // A null second field and a set serving host id both come back equal.
    val provider = Provider(HostId("host"), null, HostId("serving"), UID.random(), capabilities)
    assertEquals(provider, roundTrip(provider))
  }

  @Test
  fun `an endpoint writes its process id alone and may leave its name out`() {
    // The process id is a bare string because ProcessIdSerializer writes the id alone. There is no
    // name key, and re-encoding leaves it out too, so the decoded name must equal its default.
    val json = """{"processId":"p1","runningOnHostId":"host"}"""
    val endpoint = Json.decodeFromString<EndpointDescription>(json)
    assertEquals(EndpointDescription(ProcessId("p1"), HostId("host")), endpoint)
    assertEquals(json, Json.encodeToString(endpoint))
  }

  @Test
  fun `code insight events of each kind, alone and through a subscription`() = runBlocking {
    val document = CodeInsightDocumentId("d")
    val location = DocumentLocation(FileAddress(ProtocolPath(listOf("a.kt"))))
    val events = listOf(
      CodeInsightRpcEvent.CodeInsightRpcReset(
        listOf(CodeInsightDocument(document, location)), listOf(CodeInsightEditor(UID.random(), document)), mapOf(UID.random() to 3L)),
      CodeInsightRpcEvent.CodeInsightRpcTransaction(listOf(CodeInsightEvent(document)), UID.random()),
    )
    for (event in events) assertEquals(event, roundTrip<CodeInsightRpcEvent>(event))
    // Encoding the subscription keeps its flow under an id in RpcFlowSerializer, and decoding
    // takes that flow back once, so the copy yields the same events.
    assertEquals(events, roundTrip(CodeInsightRpcSubscription(flowOf(*events.toTypedArray()))).txs.toList())
  }

  @Test
  fun `blob handles are ordered by their timestamp, which survives the round trip`() {
    val older = BlobObjectHandle(UID.random(), Blob(byteArrayOf(1)), timestamp = 1)
    val newer = BlobObjectHandle(UID.random(), Blob(byteArrayOf(2)), timestamp = 2)
    // The list keeps its order through the trip; only sorted() orders by timestamp, 1 before 2.
    val handles = roundTrip(listOf(newer, older))
    assertEquals(listOf(newer, older), handles)
    assertEquals(listOf(older, newer), handles.sorted())
  }
}
