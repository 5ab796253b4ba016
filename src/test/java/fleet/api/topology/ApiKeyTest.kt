/*
 * Checks that each ApiKey's descriptor names the API by its qualified class name, holds its class,
 * and carries the meta serializer, which is Unit when no meta type is given.
 */
package fleet.api.topology

import fleet.api.FsApi
import fleet.api.workspace.CodeInsightGateway
import fleet.api.workspace.LogCollector
import fleet.rpc.RemoteApi
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.builtins.serializer

/**
 * A test API whose meta is a String, so its key needs String.serializer().
 */
interface NamedApi : RemoteApi<String>

class ApiKeyTest {
  @Test
  fun `an api key gives the api's fqn, class and meta serializer`() {
    val keys = listOf(
      ApiKey<FsApi>() to ApiKey.Descriptor(ApiFqn("fleet.api.FsApi"), FsApi::class, Unit.serializer()),
      ApiKey<NamedApi, String>(String.serializer()) to
        ApiKey.Descriptor(ApiFqn("fleet.api.topology.NamedApi"), NamedApi::class, String.serializer()),
      CodeInsightGateway to
        ApiKey.Descriptor(ApiFqn("fleet.api.workspace.CodeInsightGateway"), CodeInsightGateway::class, Unit.serializer()),
      LogCollector to ApiKey.Descriptor(ApiFqn("fleet.api.workspace.LogCollector"), LogCollector::class, Unit.serializer()),
    )
    for ((key, descriptor) in keys) assertEquals(descriptor, key.descriptor)
  }
}
