/*
 * Defines the code insight data sent as JSON: documents with their location, per-document change
 * events, and transactions grouping those events with a client UID.
 */
package fleet.api.workspace

import fleet.util.UID
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class CodeInsightDocumentId(val id: String)

@Serializable
data class CodeInsightDocument(val id: CodeInsightDocumentId, val location: DocumentLocation)

/**
 * A change made to one document.
 */
@Serializable
data class CodeInsightEvent(val documentId: CodeInsightDocumentId)

@Serializable
data class CodeInsightTransaction(val events: List<CodeInsightEvent>, val clientId: UID)
