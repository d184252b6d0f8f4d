/*
 * Wires ESLint into the workspace when the plugin loads. It registers the ESLint toolchain and a
 * settings worker for the mode and glob keys, then starts the root scan as a state flow. Finally
 * it registers EsLintFormatter under ESLINT_FORMATTER_ID, backed by that flow.
 */
package fleet.plugins.eslint.workspace

import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.plugins.eslint.common.esLint
import fleet.plugins.javascript.common.JAVASCRIPT_CONFIGURATOR_ID
import fleet.plugins.javascript.workspace.jsToolToolchain
import fleet.plugins.smartMode.workspace.api.createProjectRootSettingsWorker
import fleet.plugins.webFormatterUtils.workspace.ProjectRootsAndFormatters
import fleet.workspace.code.formatter.registerWorkspaceFormatter

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn

class EslintWorkspacePlugin : Plugin<Unit> {
  override val key: Plugin.Key<Unit> = EslintWorkspacePlugin

  override fun ContributionScope.load(pluginScope: PluginScope) {
    jsToolToolchain(this, esLint)
    createProjectRootSettingsWorker("intellij", setOf(esLint.modeSettingsKeyName, esLint.globSettingsKeyName),
                                    configuratorName = JAVASCRIPT_CONFIGURATOR_ID)
    // Eagerly starts the scan at load in the plugin scope, so the formatter can read its value
    // synchronously. The empty initial value means no local ESLint is known until the first
    // emission.
    val knownRootsAndFormatters = knownRootsAndEsLints()
      .stateIn(pluginScope, started = SharingStarted.Eagerly, initialValue = ProjectRootsAndFormatters())
    registerWorkspaceFormatter(ESLINT_FORMATTER_ID, EsLintFormatter(knownRootsAndFormatters))
  }

  companion object : Plugin.Key<Unit>
}
