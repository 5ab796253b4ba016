/*
 * Declares suspend file operations whose results carry content-store blob handles or an IOError;
 * the directory delete and the streaming write report through channels the caller supplies instead
 * of return values.
 */
package fleet.api.workspace.document

import fleet.api.IOError
import fleet.api.OpenMode
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.rpc.core.Blob
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/**
 * File-system operations that also keep the written and deleted content in the content store.
 */
interface FsApiWithHistory {
  suspend fun readFileStoreContent(path: ProtocolPath): RpcResult<ContentStorageApi.BlobObjectHandle, IOError>
  suspend fun deleteFileStoreContent(path: ProtocolPath): RpcResult<ContentStorageApi.BlobObjectHandle, IOError>
  /**
   * Nothing is returned; each result, a path paired with its blob handle or an IOError, is sent on
   * progress.
   */
  suspend fun deleteDirectoryStoreContent(deletionRoot: ProtocolPath,
                                          progress: SendChannel<RpcResult<Pair<ProtocolPath, ContentStorageApi.BlobObjectHandle>, IOError>>)
  /**
   * Content arrives as Blob chunks on byteStream, and the outcome, a ContentChange or IOError, is
   * sent on completion.
   */
  suspend fun writeFileStoreContents(path: ProtocolPath, byteStream: ReceiveChannel<Blob>, expectedHash: Blob? = null, openMode: OpenMode = OpenMode.Existing, completion: SendChannel<RpcResult<ContentChange, IOError>>)

  /**
   * Writes the content of the given blob to the file at [path].
   * */
  suspend fun writeFile(path: ProtocolPath, content: ContentStorageApi.BlobObjectHandle, expectedHash: Blob? = null, openMode: OpenMode = OpenMode.Existing): RpcResult<Blob, IOError>

  suspend fun isTooLargeToStoreContents(path: ProtocolPath): Boolean

  suspend fun createDirectoryAll(path: ProtocolPath): RpcResult<List<ProtocolPath>, IOError>
}
