// Stand-in for the host editor's API.
package fleet.common.code.formatter

import fleet.common.document.DocumentEntity
import fleet.protocol.code.formatter.FormattingResult

/** Formats documents for the host. */
interface Formatter {
  suspend fun formatDocument(document: DocumentEntity): FormattingResult
  fun requiresSmartMode(document: DocumentEntity): Boolean
  suspend fun mayFormatDocument(document: DocumentEntity): Boolean
}

/** When an external formatting tool runs: found in the project, as configured, or never. */
enum class ExternalReformatToolMode { Auto, Enabled, Disabled }
