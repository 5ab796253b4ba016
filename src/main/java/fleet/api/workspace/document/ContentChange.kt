package fleet.api.workspace.document

/**
 * The stored content of a file before a write, none for a new file, and after it.
 */
data class ContentChange(
  val before: ContentStorageApi.BlobObjectHandle?,
  val after: ContentStorageApi.BlobObjectHandle,
)
