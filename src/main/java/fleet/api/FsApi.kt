/*
 * Describes a remote file service whose file content moves as Blob chunks over channels, and adds
 * suspending helpers that turn that channel protocol into one call with one result. The helpers
 * that write bytes start a producer coroutine that feeds a byte channel while the service consumes
 * it. They then wait for exactly one value on a completion channel with capacity 1. The read
 * helpers call the service first and, on success, drain the completion channel into a buffer until
 * the first failed chunk. Other helpers convert between IOError variants and java.nio exceptions,
 * and detect or supply byte-order marks.
 */
package fleet.api

import fleet.rpc.RemoteApi
import fleet.rpc.core.Blob
import fleet.rpc.core.BlobSerializer
import fleet.util.channels.channels
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import java.nio.file.DirectoryNotEmptyException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.FileSystemException
import java.nio.file.NoSuchFileException
import java.nio.file.NotDirectoryException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.consume
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.single

/**
 * The workspace's file service. Content crosses as Blob chunks; a completion channel gets exactly one result and
 * is then closed.
 */
interface FsApi : RemoteApi<Unit> {
  /**
   * bytes may be null; the one-argument createFile helper below passes null and still waits for a
   * single completion result.
   */
  suspend fun createFile(path: ProtocolPath, bytes: ReceiveChannel<Blob>?, completion: SendChannel<RpcResult<Unit, IOError>>)

  /** Completes with the hash of the content written, the one that a later expectedHash is compared with. */
  suspend fun writeFile(path: ProtocolPath, bytes: ReceiveChannel<Blob>, expectedHash: Blob?, openMode: OpenMode, completion: SendChannel<RpcResult<Blob, IOError>>)

  suspend fun fileAttributes(path: ProtocolPath, followSymlinks: Boolean): RpcResult<FileAttributes, IOError>

  /** Returns first; the content then comes on completion as chunks from another coroutine, until it is closed. */
  suspend fun readFile(path: ProtocolPath, completion: SendChannel<RpcResult<Blob, IOError>>): RpcResult<Unit, IOError>

  suspend fun readFileWithAttributes(path: ProtocolPath, completion: SendChannel<RpcResult<Blob, IOError>>): RpcResult<FileAttributes, IOError>

  suspend fun listDirectory(path: ProtocolPath, withAttrs: Boolean, readSymlinks: Boolean = true): RpcResult<List<FileInfo>, IOError>

  suspend fun moveFile(from: ProtocolPath, to: ProtocolPath, openMode: OpenMode): RpcResult<Unit, IOError>
}

val FileInfo.isDirectory get() = fileType == FileType.Directory

val FileInfo.isRegular get() = fileType == FileType.Regular

val FileInfo.isSymlink get() = fileType == FileType.Symlink

/**
 * Returns null only for a symlink whose symlinkTarget is null. A symlink whose target is not a
 * SymlinkTarget.Target, or whose target is not a directory, gives false.
 */
val FileInfo.isDirectoryOrDirectorySymlinkOrNull
  get() = when {
    isDirectory -> true
    isSymlink   -> symlinkTarget?.let { it is SymlinkTarget.Target && it.attributes.isDirectory }

    else        -> false
  }

/**
 * Treats an unknown symlink target as not a directory.
 */
val FileInfo.isDirectoryOrDirectorySymlink get() = isDirectoryOrDirectorySymlinkOrNull ?: false

fun IOError.message(): String = when (this) {
  is IOError.FileNotFound         -> message
  is IOError.DirectoryNotEmpty    -> message
  is IOError.FileAlreadyExists    -> message
  is IOError.FileHashMismatch     -> message
  is IOError.NotDirectory         -> message
  is IOError.InvalidInput         -> message
  is IOError.Other                -> message
  is IOError.PermissionDenied     -> message
}

/**
 * Binary content maps to UTF-8, and Unknown uses its fallbackCharset name. Charset.forName throws
 * for names the JVM does not support.
 */
public fun DetectedCharset.toJavaCharset(): Charset = when (this) {
  is DetectedCharset.Binary  -> Charsets.UTF_8
  is DetectedCharset.Charset -> Charset.forName(this.name)
  is DetectedCharset.Unknown -> Charset.forName(this.fallbackCharset)
}

/**
 * Results: bom-less bytes and optional BOM
 */
public fun ByteArray.stripBOM(charset: Charset): Pair<ByteArray, ByteArray?> {
  // The 3-byte UTF-8 mark is checked first. Both the stripped content and the mark are fresh
  // copies.
  if (size >= 3 && this.copyOfRange(0, 3).contentEquals(Bom.UTF8_BOM)) {
    return this.copyOfRange(3, size) to this.copyOfRange(0, 3)
  }
  // The UTF-32 marks must be tested before the UTF-16 ones, because the UTF-32LE mark FF FE 00 00
  // begins with the UTF-16LE mark FF FE. Otherwise it would be split wrongly.
  if (size >= 4) {
    val bomExpected = this.copyOfRange(0, 4)
    if (bomExpected.contentEquals(Bom.UTF32BE_BOM) || bomExpected.contentEquals(Bom.UTF32LE_BOM)) {
      return this.copyOfRange(4, size) to bomExpected
    }
  }
  if (size >= 2) {
    val bomExpected = this.copyOfRange(0, 2)
    if (bomExpected.contentEquals(Bom.UTF16BE_BOM) || bomExpected.contentEquals(Bom.UTF16LE_BOM)) {
      // For example, 6 bytes starting FF FE give 4 content bytes and the 2-byte mark.
      return this.copyOfRange(2, size) to bomExpected
    }
  }
  // With no mark, the receiver array itself is returned, not a copy.
  return this to null
}

/**
 * UTF_16 and UTF_32 with no stated byte order get the big-endian marks. Any other charset, UTF-8
 * included, gets null.
 */
public fun Charset.getBom(): ByteArray? {
  when (this) {
    Charsets.UTF_16, Charsets.UTF_16BE -> return Bom.UTF16BE_BOM
    Charsets.UTF_16LE -> return Bom.UTF16LE_BOM
    Charsets.UTF_32, Charsets.UTF_32BE -> return Bom.UTF32BE_BOM
    Charsets.UTF_32LE -> return Bom.UTF32LE_BOM
  }
  return null
}

fun DetectedCharset?.toJavaCharsetOrDefault() = this?.toJavaCharset() ?: Charsets.UTF_8

public suspend fun FsApi.createFile(path: ProtocolPath): RpcResult<Unit, IOError> {
  // Capacity 1 lets the service post its single result without waiting for a reader. consume
  // cancels the receiver once the block ends. single() throws if the channel closes with no value
  // or with more than one.
  val (completionSender, completionReceiver) = channels<RpcResult<Unit, IOError>>(capacity = 1)
  return completionReceiver.consume {
    createFile(path, bytes = null, completion = completionSender)
    completionReceiver.consumeAsFlow().single()
  }
}

public suspend fun FsApi.createFile(path: ProtocolPath, bytes: ByteArray): RpcResult<Unit, IOError> {
  val (byteSender, byteReceiver) = channels<Blob>()
  val (completionSender, completionReceiver) = channels<RpcResult<Unit, IOError>>(capacity = 1)
  return completionReceiver.consume {
    // coroutineScope does not return until the launched byte producer has finished. The producer
    // runs alongside createFile, which reads byteReceiver.
    coroutineScope {
      launch {
        byteSender.sendBytes(bytes)
      }
      createFile(path, bytes = byteReceiver, completion = completionSender)
      completionReceiver.consumeAsFlow().single()
    }
  }
}

/**
 * On failure this throws the exception that ioException maps from the IOError.
 */
public suspend fun FsApi.createFileThrowing(path: ProtocolPath, bytes: ByteArray) {
  createFile(path, bytes).unwrap()
}

suspend fun FsApi.writeFile(path: ProtocolPath, content: InputStream, expectedHash: Blob? = null, openMode: OpenMode = OpenMode.Existing): RpcResult<Blob, IOError> {
  val (bytesSender, bytesReceiver) = channels<Blob>()
  val (completionSender, completionReceiver) = channels<RpcResult<Blob, IOError>>(capacity = 1)
  return completionReceiver.consume {
    coroutineScope {
      // The producer runs on Dispatchers.IO because reading the InputStream blocks.
      launch(Dispatchers.IO) {
        bytesSender.sendStream(content)
      }
      writeFile(path, bytes = bytesReceiver, expectedHash, openMode, completionSender)
      completionReceiver.consumeAsFlow().single()
    }
  }
}

public suspend fun FsApi.fileAttributes(path: ProtocolPath): RpcResult<FileAttributes, IOError> {
  return fileAttributes(path, followSymlinks = false)
}

/**
 * Generic form of the write pattern. f gets the byte receiver and the completion sender, and the
 * one value f's callee sends becomes the result.
 */
public suspend fun <T> FsApi.adaptWrite(bytes: ByteArray, f: suspend (ReceiveChannel<Blob>, SendChannel<T>) -> Unit): T {
  val (bytesSender, bytesReceiver) = channels<Blob>()
  val (completionSender, completionReceiver) = channels<T>(capacity = 1)
  return completionReceiver.consume {
    coroutineScope {
      launch {
        bytesSender.sendBytes(bytes)
      }
      f(bytesReceiver, completionSender)
      completionReceiver.consumeAsFlow().single()
    }
  }
}

public suspend fun FsApi.writeFileAndUnwrap(path: ProtocolPath, bytes: ByteArray, expectedHash: Blob? = null, openMode: OpenMode = OpenMode.Existing): Blob {
  return writeFile(path, bytes, expectedHash, openMode).unwrap()
}

public suspend fun FsApi.writeFile(path: ProtocolPath, bytes: ByteArray, expectedHash: Blob? = null, openMode: OpenMode = OpenMode.Existing): RpcResult<Blob, IOError> = adaptWrite(bytes) { byteStream, completion ->
  writeFile(path, byteStream, expectedHash, openMode, completion)
}

suspend fun FsApi.readFileAndUnwrap(path: ProtocolPath): ByteArray {
  return readFile(path).unwrap()
}

suspend fun FsApi.readFile(path: ProtocolPath): RpcResult<ByteArray, IOError> {
  // readFile yields Unit on success, so only the byte half of the pair is kept.
  return readingBlob { fsApi, completion -> fsApi.readFile(path, completion) }.map { it.first }
}

suspend fun FsApi.readFileWithAttributes(path: ProtocolPath): RpcResult<Pair<ByteArray, FileAttributes>, IOError>  {
  return readingBlob { fsApi, completion -> fsApi.readFileWithAttributes(path, completion) }
}

private suspend fun <T> FsApi.readingBlob(body: suspend (api: FsApi, completion: SendChannel<RpcResult<Blob, IOError>>) -> RpcResult<T, IOError>): RpcResult<Pair<ByteArray, T>, IOError> {
  // This channel has no buffer, so each chunk waits until the collection below takes it.
  val channel = Channel<RpcResult<Blob, IOError>>()
  val response = body(this, channel)
  // The response's error is wrapped again so that the failure carries the Pair value type.
  if (response !is RpcResult.Success) {
    return RpcResult.failure((response as RpcResult.Failure).error)
  }
  val result = response.value
  val buffer = ByteArrayOutputStream()
  // collects chunks until the first failed one, which is reported as the error
  val error = channel.consumeAsFlow().firstOrNull { chunk ->
    if (chunk is RpcResult.Success) {
      // Returning false keeps the collection going; the first non-success chunk stops it, and
      // stopping cancels the channel.
      buffer.writeBytes(chunk.value.bytes)
      false
    }
    else {
      true
    }
  }
  // For example, chunks of 3 and 2 bytes followed by close give 5 bytes plus the body's value. A
  // failed chunk after them discards the buffered bytes and returns that chunk's error.
  return if (error != null) RpcResult.failure(error.errorOrNull()!!) else RpcResult.success(buffer.toByteArray() to result)
}

/** Best effort, IO errors of any kind result in null */
public suspend fun FsApi.listDirectoryOrNull(path: ProtocolPath, withAttrs: Boolean, readSymlinks: Boolean = true): List<FileInfo>? {
  // Every IOError variant becomes null here.
  return listDirectory(path, withAttrs, readSymlinks).getOrNull()
}

/** Best effort, IO errors of any kind result in null */
public suspend fun FsApi.fileAttributesOrNull(path: ProtocolPath, followSymlinks: Boolean = false): FileAttributes? {
  // unwrap throws only IOException or its subclasses, FileSystemException included, so every
  // failure result becomes null.
  return try {
    fileAttributes(path, followSymlinks).unwrap()
  }
  catch (e: IOException) {
    null
  }
}

/**
 * Symlinks are followed by default here, whereas the one-argument fileAttributes passes false.
 */
public suspend fun FsApi.exists(path: ProtocolPath, followSymlinks: Boolean = true): Boolean {
  return fileAttributesOrNull(path, followSymlinks) != null
}
public suspend fun FsApi.rename(path: ProtocolPath, newName: String, openMode: OpenMode) {
  // Replaces only the last path component. For example, a, b, old.txt with newName new.txt gives
  // a, b, new.txt; empty components give just newName.
  val newPath = path.copy(components = path.components.dropLast(1) + newName)
  moveFile(path, newPath, openMode).unwrap()
}

public fun <T> RpcResult<T, IOError>.unwrap(): T = when (this) {
  is RpcResult.Success -> value
  is RpcResult.Failure -> throw error.ioException()
}

/**
 * PermissionDenied, InvalidInput and Other all become a plain IOException, so ioError maps them
 * back to Other. The mismatch's actual hash, serialized by BlobSerializer, goes into the
 * exception's reason.
 */
public fun IOError.ioException(): IOException = when(this) {
  is IOError.FileNotFound -> NoSuchFileException(message)
  is IOError.PermissionDenied -> IOException(message)
  is IOError.NotDirectory -> NotDirectoryException(message)
  is IOError.FileAlreadyExists -> FileAlreadyExistsException(message)
  is IOError.FileHashMismatch -> FileSystemException(message, null, BlobSerializer.toData(actualHash))
  is IOError.DirectoryNotEmpty -> DirectoryNotEmptyException(message)

  is IOError.InvalidInput -> IOException(message)
  is IOError.Other -> IOException(message)
}

/**
 * Only the four listed nio exception types keep their kind; every other throwable becomes Other. A
 * missing message becomes an empty string.
 */
public fun Throwable.ioError(): IOError {
  val message = message ?: ""
  return when (this) {
    is NoSuchFileException -> IOError.FileNotFound(message)
    is NotDirectoryException -> IOError.NotDirectory(message)
    is FileAlreadyExistsException -> IOError.FileAlreadyExists(message)
    is DirectoryNotEmptyException -> IOError.DirectoryNotEmpty(message)
    else -> IOError.Other(message)
  }
}

suspend fun FileAddress.firstChildOrNull(fsService: FsApi, filter: (FileInfo) -> Boolean): FileAddress? {
  // A listing error and a directory with no matching child both give null.
  val children = fsService.listDirectory(this.path, withAttrs = true).getOrNull() ?: return null
  val suitableCandidate = children.firstOrNull(filter) ?: return null
  return child(suitableCandidate.name)
}

/**
 * Because the function is inline, body may call suspend functions when the caller is itself
 * suspending. Only IOException is turned into a failure; any other throwable propagates.
 */
public inline fun <T> io(body: () -> T): RpcResult<T, IOError> {
  return try {
    body().toRpcResult()
  }
  catch (ex: IOException) {
    RpcResult.failure(ex.ioError())
  }
}
