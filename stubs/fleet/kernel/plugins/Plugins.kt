// Stand-in for the host editor's API.
package fleet.kernel.plugins

import fleet.common.code.formatter.Formatter
import fleet.plugins.javascript.common.JsTool
import fleet.plugins.smartMode.workspace.api.ProjectRootSettingsWorker
import kotlinx.coroutines.CoroutineScope

/** A plug-in that the host loads. */
interface Plugin<T> {
  val key: Key<T>

  fun ContributionScope.load(pluginScope: PluginScope)

  interface Key<T>
}

/** Records what a plug-in registers while it loads. */
class ContributionScope {
  val formatters: MutableMap<String, Formatter> = mutableMapOf()
  val toolchains: MutableList<JsTool> = mutableListOf()
  val settingsWorkers: MutableList<ProjectRootSettingsWorker> = mutableListOf()
}

/** Where a plug-in's work runs while it is loaded. */
class PluginScope(scope: CoroutineScope) : CoroutineScope by scope
