/*
 * Wraps a document file's id string, serialized as the bare string.
 */
package fleet.api.document

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class DocumentFileId(val id: String)
