// Stand-in for the workspace server's file service: an FsApi over a local root directory, in-process.
package workspace.server

import fleet.api.FileAttributes
import fleet.api.FileInfo
import fleet.api.FileType
import fleet.api.FsApi
import fleet.api.IOError
import fleet.api.OpenMode
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.api.SymlinkTarget
import fleet.api.errorOrNull
import fleet.api.forEachChunk
import fleet.api.getOrNull
import fleet.api.io
import fleet.api.map
import fleet.rpc.core.Blob
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import kotlin.io.path.name
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch

/**
 * Serves the files under [root]; a ProtocolPath's components are resolved one by one under it.
 */
class LocalFsApi(private val root: Path) : FsApi {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  private fun resolve(path: ProtocolPath): Path = path.components.fold(root, Path::resolve)

  override suspend fun createFile(path: ProtocolPath, bytes: ReceiveChannel<Blob>?, completion: SendChannel<RpcResult<Unit, IOError>>) {
    val content = bytes?.readAll() ?: ByteArray(0)
    completion.complete(io { Files.write(resolve(path), content, StandardOpenOption.CREATE_NEW); Unit })
  }

  override suspend fun writeFile(path: ProtocolPath, bytes: ReceiveChannel<Blob>, expectedHash: Blob?, openMode: OpenMode, completion: SendChannel<RpcResult<Blob, IOError>>) {
    val content = bytes.readAll()
    completion.complete(write(resolve(path), content, expectedHash, openMode))
  }

  private fun write(file: Path, content: ByteArray, expectedHash: Blob?, openMode: OpenMode): RpcResult<Blob, IOError> {
    if (expectedHash != null) {
      val actualHash = when (val current = io { hash(Files.readAllBytes(file)) }) {
        is RpcResult.Failure -> return current
        is RpcResult.Success -> current.value
      }
      if (actualHash != expectedHash) return RpcResult.failure(IOError.FileHashMismatch("$file has changed", actualHash))
    }
    val option = if (openMode == OpenMode.Existing) StandardOpenOption.TRUNCATE_EXISTING else StandardOpenOption.CREATE_NEW
    return io { Files.write(file, content, option); hash(content) }
  }

  override suspend fun fileAttributes(path: ProtocolPath, followSymlinks: Boolean): RpcResult<FileAttributes, IOError> =
    io { attributes(resolve(path), followSymlinks) }

  override suspend fun readFile(path: ProtocolPath, completion: SendChannel<RpcResult<Blob, IOError>>): RpcResult<Unit, IOError> =
    readFileWithAttributes(path, completion).map { }

  override suspend fun readFileWithAttributes(path: ProtocolPath, completion: SendChannel<RpcResult<Blob, IOError>>): RpcResult<FileAttributes, IOError> {
    val file = resolve(path)
    return io { attributes(file, followSymlinks = true) to Files.newInputStream(file) }.map { (attributes, stream) ->
      scope.launch { completion.sendChunks(stream) }
      attributes
    }
  }

  override suspend fun listDirectory(path: ProtocolPath, withAttrs: Boolean, readSymlinks: Boolean): RpcResult<List<FileInfo>, IOError> = io {
    Files.list(resolve(path)).use { entries ->
      entries.sorted().toList().map { entry ->
        val attributes = attributes(entry, followSymlinks = false)
        val target = if (readSymlinks && attributes.fileType == FileType.Symlink) {
          io { SymlinkTarget.Target(attributes(entry, followSymlinks = true)) }.getOrNull() ?: SymlinkTarget.Unresolved
        }
        else null
        FileInfo(entry.name, attributes.fileType, attributes.takeIf { withAttrs }, target)
      }
    }
  }

  override suspend fun moveFile(from: ProtocolPath, to: ProtocolPath, openMode: OpenMode): RpcResult<Unit, IOError> = io {
    val target = resolve(to)
    if (openMode == OpenMode.Existing) {
      if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) throw NoSuchFileException(target.toString())
      Files.move(resolve(from), target, StandardCopyOption.REPLACE_EXISTING)
    }
    else Files.move(resolve(from), target)
    Unit
  }

  private fun attributes(file: Path, followSymlinks: Boolean): FileAttributes {
    val options = if (followSymlinks) emptyArray() else arrayOf(LinkOption.NOFOLLOW_LINKS)
    val attributes = Files.readAttributes(file, BasicFileAttributes::class.java, *options)
    val type = when {
      attributes.isSymbolicLink -> FileType.Symlink
      attributes.isDirectory -> FileType.Directory
      else -> FileType.Regular
    }
    return FileAttributes(type, attributes.size())
  }

  private fun hash(content: ByteArray) = Blob(MessageDigest.getInstance("SHA-256").digest(content))

  private suspend fun ReceiveChannel<Blob>.readAll(): ByteArray {
    val buffer = ByteArrayOutputStream()
    for (blob in this) buffer.writeBytes(blob.bytes)
    return buffer.toByteArray()
  }

  private suspend fun <T> SendChannel<RpcResult<T, IOError>>.complete(result: RpcResult<T, IOError>) {
    send(result)
    close()
  }

  /** Sends the content as chunks, then a failure if reading failed, and closes. */
  private suspend fun SendChannel<RpcResult<Blob, IOError>>.sendChunks(stream: InputStream) {
    val result = io { stream.forEachChunk { send(RpcResult.success(Blob(it))) } }
    result.errorOrNull()?.let { send(RpcResult.failure(it)) }
    close()
  }
}
