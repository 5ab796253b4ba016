package fleet.api.workspace.document

import fleet.api.DetectedCharset
import fleet.api.FileAddress
import fleet.rpc.RemoteApi
import fleet.rpc.core.Blob
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

/**
 * A git-like commit history of file contents: blobs hold file content, commits are made from lists of file entries
 * pointing to those blobs, and the history of a single file can be read back.
 */
interface ContentStorageApi : RemoteApi<Unit> {
  // blob-object will appear later in a folders-object as the content of a file

  suspend fun createBlob(blob: Blob, charset: DetectedCharset? = null): BlobObjectHandle
  suspend fun readBlob(handle: BlobObjectHandle): String  // fails if CharsetNotDetected
  /**
   * Returns raw bytes, so it does not depend on a detected charset.
   */
  suspend fun readBlobB(handle: BlobObjectHandle): Blob
  suspend fun readBlobCharset(handle: BlobObjectHandle): DetectedCharset

  /**
   * From a list of file-entries, create a commit for all the files in the list; all the files in their entries
   * can later be retrieved again.
   *
   * the lists of files must point to blobs, and they must all exist
   */
  suspend fun createFileList(files: Collection<FileListEntry>): CommitObjectHandle // commit-id

  data class FileListEntry(
    val fileAddress: FileAddress,
    val blob: BlobObjectHandle,
    val documentVersion: Long?
  )
  suspend fun readFileHistory(file : FileAddress) : Flow<FileListEntry>


  /**
   * timestamp is private, but as a constructor property it is still serialized, so the ordering
   * survives crossing the RPC boundary.
   */
  @Serializable
  data class BlobObjectHandle(val id: UID, val fileHash: Blob, private val timestamp: Long) :
    Comparable<BlobObjectHandle> {
    /**
     * Ordering uses only timestamp, so it does not match equals: handles that differ in id or
     * fileHash but share a timestamp compare as 0.
     */
    override fun compareTo(other: BlobObjectHandle): Int {
      return timestamp.compareTo(other.timestamp)
    }
  }
  data class CommitObjectHandle(
    val id: UID,
  )
}
