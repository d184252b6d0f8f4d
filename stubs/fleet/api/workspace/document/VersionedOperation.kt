// Stand-in for the host editor's API.
package fleet.api.workspace.document

import andel.operation.Operation

/** [operation], computed against the document as it was at [timestamp]. */
data class VersionedOperation(val timestamp: Long, val operation: Operation)
