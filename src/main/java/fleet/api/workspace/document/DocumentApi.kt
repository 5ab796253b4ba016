package fleet.api.workspace.document

import fleet.api.FileAddress
import fleet.api.IOError
import fleet.api.OpenMode
import fleet.api.RpcResult
import fleet.api.document.DocumentFileId
import fleet.rpc.RemoteApi
import fleet.util.UID

interface DocumentApi : RemoteApi<Unit> {

  /**
   * Creates & sends changes to the document(s) backing an editor.
   */
  suspend fun openTextFile(fileAddress: FileAddress): RpcResult<UID, IOError>
  /**
   * Like openTextFile, a failure comes back as an IOError inside RpcResult, and success carries a
   * UID.
   */
  suspend fun openBinaryFile(fileAddress: FileAddress): RpcResult<UID, IOError>

  /**
   * For files this will change the name of a file
   * For folders this will change the name of the folder and all files & folders it contains.
   */
  suspend fun move(documentId: DocumentFileId, newAddress: FileAddress, force: Boolean)

  /**
   * Unlike the open calls, move and save take a DocumentFileId rather than a FileAddress.
   */
  suspend fun save(documentId: DocumentFileId, mode: OpenMode, ignoreConflicts : Boolean)

  suspend fun autoSaveAll()
}
