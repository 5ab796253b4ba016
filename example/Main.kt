// Example: serves a directory with the stand-in file service, then reaches it as a caller does, by its ApiKey.
package example

import fleet.api.FsApi
import fleet.api.HostId
import fleet.api.IOError
import fleet.api.OpenMode
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.api.createFile
import fleet.api.io
import fleet.api.map
import fleet.api.readFile
import fleet.api.rename
import fleet.api.topology.ApiFqn
import fleet.api.topology.ApiInstanceDescription
import fleet.api.topology.ApiKey
import fleet.api.topology.Provider
import fleet.api.topology.ProviderId
import fleet.api.topology.TopologyApi
import fleet.api.topology.TopologyClientImpl
import fleet.api.topology.TopologyUpdate
import fleet.api.writeFile
import fleet.rpc.client.proxy.ServiceProxy
import fleet.rpc.core.InstanceId
import fleet.util.UID
import java.nio.file.Path
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import workspace.server.LocalFsApi

/**
 * Host and caller share one blocking coroutine; client.run() applies the subscribed updates, and
 * since this flow holds one update, the provider is known once run returns.
 */
fun main(args: Array<String>) = runBlocking {
  val dir = Path.of(args.singleOrNull() ?: error("pass the directory to work in"))

  // The host's part: serve the directory and report its provider.
  val route = UID.random()
  // The same instance id goes to register and to the capability, so the proxy's lookup by route
  // and instance finds LocalFsApi.
  val instance = InstanceId("files")
  val proxy = ServiceProxy().apply { register(route, instance, LocalFsApi(dir)) }
  // ApiKey<FsApi>() must give this same qualified name, or services finds no capability to match.
  val provider = Provider(HostId("local"), "local files", null, route, mapOf(ApiFqn.of(FsApi::class) to ApiInstanceDescription(instance)))
  val topology = object : TopologyApi {
    override suspend fun subscribe() = flowOf(TopologyUpdate.ProviderAdded(ProviderId("local"), provider))
  }
  val client = TopologyClientImpl(topology, proxy)
  client.run()

  // The caller's part.
  val fs = client.services(ApiKey<FsApi>()).first().api
  // The empty path is the served directory itself.
  report("list", fs.listDirectory(ProtocolPath(emptyList()), withAttrs = false).map { entries -> entries.map { "${it.name} (${it.fileType})" } })
  val file = ProtocolPath(listOf("example.txt"))
  // Creating over an existing example.txt fails with FileAlreadyExists, so a second run reports
  // that failure instead of ok.
  report("create", fs.createFile(file, "first".toByteArray()))
  // Success carries the new content's hash, so the report prints that value.
  report("write", fs.writeFile(file, "second".toByteArray()))
  report("read", fs.readFile(file).map { String(it) })
  // rename throws on failure, so io turns a case such as an already taken renamed.txt under New
  // into a Failure.
  report("rename", io { fs.rename(file, "renamed.txt", OpenMode.New) })
}

/**
 * Unit prints as ok; other values and errors print through their toString.
 */
private fun report(job: String, result: RpcResult<Any?, IOError>) = println(
  "$job: " + when (result) {
    is RpcResult.Success -> if (result.value == Unit) "ok" else result.value
    is RpcResult.Failure -> result.error
  }
)
