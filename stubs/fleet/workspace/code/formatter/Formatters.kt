// Stand-in for the host editor's API.
package fleet.workspace.code.formatter

import fleet.common.code.formatter.Formatter
import fleet.kernel.plugins.ContributionScope

/** Registers [formatter] under [id], where the host finds it. */
fun ContributionScope.registerWorkspaceFormatter(id: String, formatter: Formatter) {
  formatters[id] = formatter
}
