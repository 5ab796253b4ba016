package fleet.api.workspace

import fleet.api.FileAddress
import kotlinx.serialization.Serializable

/**
 * Where a document lives, with meta flags such as WithoutErrorHighlightingKey.
 */
@Serializable
data class DocumentLocation(val fileAddress: FileAddress, val meta: Map<String, String>? = null)
