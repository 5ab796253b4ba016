/*
 * Drives TopologyClientImpl with a scripted subscription and an in-process ServiceProxy, checking
 * what services returns after each update. The checks run inside the flow between emits, because
 * the flow resumes only after the client applies each update. The last update removes the files
 * provider, and that is checked after run returns.
 */
package fleet.api.topology

import fleet.api.FsApi
import fleet.api.HostId
import fleet.api.ProtocolPath
import fleet.api.readFileAndUnwrap
import fleet.rpc.client.proxy.ServiceProxy
import fleet.rpc.core.InstanceId
import fleet.util.UID
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.io.TempDir
import workspace.server.LocalFsApi

class TopologyClientTest {
  @TempDir
  lateinit var root: Path

  @Test
  fun `a caller reaches an api through the providers that offer it, while they are there`() = runBlocking<Unit> {
    root.resolve("hello.txt").writeText("hi")
    val files = Provider(HostId("host"), "files", null, UID.random(), mapOf(ApiFqn.of(FsApi::class) to ApiInstanceDescription(InstanceId("fs"))))
    // Only the files provider is registered with the proxy; named is never connected, and only its
    // meta is read.
    val named = Provider(HostId("host"), "named", null, UID.random(), mapOf(ApiFqn.of(NamedApi::class) to ApiInstanceDescription(InstanceId("n"), JsonPrimitive("meta"))))
    val proxy = ServiceProxy().apply { register(files.route, InstanceId("fs"), LocalFsApi(root)) }
    // lateinit because the flow refers to the client that it is handed to, and client is set
    // before run collects.
    lateinit var client: TopologyClientImpl
    val topology = object : TopologyApi {
      override suspend fun subscribe() = flow {
        emit(TopologyUpdate.ProviderAdded(ProviderId("files"), files))
        emit(TopologyUpdate.ProviderAdded(ProviderId("named"), named))
        // emit returns once the client has applied the update
        val service = client.services(ApiKey<FsApi>()).single()
        assertEquals(ProviderId("files"), service.provider.providerId)
        // An FsApi service whose description gives no meta has Unit as its meta.
        assertEquals(Unit, service.meta)
        assertEquals("hi", String(service.api.readFileAndUnwrap(ProtocolPath(listOf("hello.txt")))))
        // The JSON meta is decoded with the key's String serializer.
        assertEquals("meta", client.services(ApiKey<NamedApi, String>(String.serializer())).single().meta)
        emit(TopologyUpdate.ProviderRemoved(ProviderId("files")))
      }
    }
    client = TopologyClientImpl(topology, proxy)
    client.run()
    assertEquals(emptyList(), client.services(ApiKey<FsApi>()))
    assertEquals(ProviderId("named"), client.services(ApiKey<NamedApi, String>(String.serializer())).single().provider.providerId)
  }
}
