/*
 * Serializable value pairing a UID with a CodeInsightDocumentId.
 */
package fleet.api.workspace

import fleet.util.UID

import kotlinx.serialization.Serializable

@Serializable
data class CodeInsightEditor(val id: UID, val documentId: CodeInsightDocumentId)
