package fleet.api

import fleet.rpc.core.Blob

/**
 * A file-system error as data, so that it can cross the RPC boundary; ioException() turns it into an exception.
 */
sealed class IOError {
  abstract val message: String

  data class FileNotFound(override val message: String) : IOError()
  data class DirectoryNotEmpty(override val message: String) : IOError()
  data class FileAlreadyExists(override val message: String) : IOError()
  data class FileHashMismatch(override val message: String, val actualHash: Blob) : IOError()
  data class NotDirectory(override val message: String) : IOError()
  data class InvalidInput(override val message: String) : IOError()
  data class Other(override val message: String) : IOError()
  data class PermissionDenied(override val message: String) : IOError()
}
