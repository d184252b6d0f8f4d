// Stand-in for the host editor's API.
package fleet.plugins.javascript.workspace

import fleet.kernel.plugins.ContributionScope
import fleet.plugins.javascript.common.JsTool

/** Registers [tool] as a toolchain that users may configure. */
fun jsToolToolchain(scope: ContributionScope, tool: JsTool) {
  scope.toolchains += tool
}
