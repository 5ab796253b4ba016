package fleet.api

import fleet.rpc.core.Blob
import java.io.InputStream
import kotlinx.coroutines.channels.SendChannel

private const val ChunkSize = 64 * 1024

suspend fun SendChannel<Blob>.sendBytes(bytes: ByteArray) = sendStream(bytes.inputStream())

/**
 * Sends the stream's content as Blob chunks, then closes the channel, with the failure if reading failed,
 * so that the reader, which collects until the channel is closed, never takes part of the content for all of it.
 */
suspend fun SendChannel<Blob>.sendStream(stream: InputStream) {
  val failure = runCatching { stream.forEachChunk { send(Blob(it)) } }.exceptionOrNull()
  close(failure)
}

/**
 * Reads the stream to its end in chunks of at most ChunkSize bytes, then closes it.
 */
internal inline fun InputStream.forEachChunk(action: (ByteArray) -> Unit) = use {
  while (true) {
    val chunk = it.readNBytes(ChunkSize)
    if (chunk.isEmpty()) break
    action(chunk)
  }
}
