/*
 * Checks that IOError values and java.nio exceptions convert both ways, and that io and unwrap
 * move between thrown exceptions and RpcResult.
 */
package fleet.api

import fleet.rpc.core.Blob
import fleet.rpc.core.BlobSerializer
import java.io.IOException
import java.nio.file.DirectoryNotEmptyException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.FileSystemException
import java.nio.file.NoSuchFileException
import java.nio.file.NotDirectoryException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class IOErrorTest {
  @Test
  fun `each error becomes its exception, and the file errors come back from it`() {
    // These four errors each have their own exception type and come back as the same IOError.
    val kept = mapOf(
      IOError.FileNotFound("f") to NoSuchFileException::class,
      IOError.NotDirectory("f") to NotDirectoryException::class,
      IOError.FileAlreadyExists("f") to FileAlreadyExistsException::class,
      IOError.DirectoryNotEmpty("f") to DirectoryNotEmptyException::class,
    )
    for ((error, type) in kept) {
      val exception = error.ioException()
      assertEquals(type, exception::class)
      assertEquals(error, exception.ioError())
    }
    // These become a plain IOException with the message, so converting back loses the kind:
    // PermissionDenied("f") returns as Other("f").
    for (error in listOf(IOError.InvalidInput("f"), IOError.Other("f"), IOError.PermissionDenied("f"))) {
      assertEquals(IOException::class, error.ioException()::class)
      assertEquals("f", error.ioException().message)
      assertEquals(IOError.Other("f"), error.ioException().ioError())
    }
    // An exception with no message maps to Other with an empty message.
    assertEquals(IOError.Other(""), IOException().ioError())
  }

  @Test
  fun `a hash mismatch carries the actual hash in the reason`() {
    val hash = Blob(byteArrayOf(1, 2, 3))
    val error = IOError.FileHashMismatch("changed", hash)
    // The mismatch becomes a FileSystemException whose file is the message and whose reason is the
    // hash's Base64 text.
    val exception = error.ioException() as FileSystemException
    assertEquals("changed", error.message())
    assertEquals("changed", exception.file)
    assertEquals(BlobSerializer.toData(hash), exception.reason)
  }

  @Test
  fun `io turns an IOException into a failure, and unwrap throws it again`() {
    assertEquals(RpcResult.success(2), io { 1 + 1 })
    // io catches the IOException and returns it as a Failure; unwrap on that Failure throws the
    // matching exception again with the same file.
    val failure = io { throw NoSuchFileException("gone") }
    assertEquals(RpcResult.failure(IOError.FileNotFound("gone")), failure)
    assertEquals(2, io { 1 + 1 }.unwrap())
    assertEquals("gone", assertFailsWith<NoSuchFileException> { failure.unwrap() }.file)
  }
}
