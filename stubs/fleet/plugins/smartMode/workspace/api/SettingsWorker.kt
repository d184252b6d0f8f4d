// Stand-in for the host editor's API.
package fleet.plugins.smartMode.workspace.api

import fleet.kernel.plugins.ContributionScope

/** Hands the settings named [keys] of each project root to [configuratorName]. */
data class ProjectRootSettingsWorker(val name: String, val keys: Set<String>, val configuratorName: String)

/** Registers a [ProjectRootSettingsWorker]. */
fun ContributionScope.createProjectRootSettingsWorker(name: String, keys: Set<String>, configuratorName: String) {
  settingsWorkers += ProjectRootSettingsWorker(name, keys, configuratorName)
}
