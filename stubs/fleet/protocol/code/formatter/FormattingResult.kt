// Stand-in for the host editor's API.
package fleet.protocol.code.formatter

import fleet.api.workspace.document.VersionedOperation

/** A formatter's answer: an edit, or why it could not run. */
sealed interface FormattingResult {
  data class Success(val operation: VersionedOperation) : FormattingResult
  data class CouldNotBeInvoked(val reason: String) : FormattingResult
}
