package fleet.api

import kotlinx.serialization.Serializable

/**
 * A path on the workspace's file system, as its components from the root.
 */
@Serializable
data class ProtocolPath(val components: List<String>) {
  val name: String get() = components.last()
}

@Serializable
data class FileAddress(val path: ProtocolPath) {
  fun child(name: String): FileAddress = FileAddress(ProtocolPath(path.components + name))
}

@Serializable
enum class FileType { Regular, Directory, Symlink }

@Serializable
data class FileAttributes(val fileType: FileType, val size: Long) {
  val isDirectory: Boolean get() = fileType == FileType.Directory
}

/**
 * A directory entry; attributes only when listed with them, symlinkTarget null where the target is unknown.
 */
@Serializable
data class FileInfo(
  val name: String,
  val fileType: FileType,
  val attributes: FileAttributes? = null,
  val symlinkTarget: SymlinkTarget? = null,
)

@Serializable
sealed class SymlinkTarget {
  @Serializable
  data class Target(val attributes: FileAttributes) : SymlinkTarget()

  /** The link's target does not resolve. */
  @Serializable
  data object Unresolved : SymlinkTarget()
}

/**
 * How a write or a move treats its target: Existing needs it to exist and replaces it, New needs it not to exist yet.
 */
@Serializable
enum class OpenMode { Existing, New }

@Serializable
@JvmInline
value class HostId(val id: String)
