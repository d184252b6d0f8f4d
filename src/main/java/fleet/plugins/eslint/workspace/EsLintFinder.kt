/*
 * Locates a project-local ESLint for a project root and confirms that it runs. findFormatter looks
 * under the root's node_modules/eslint through the shared package.json lookup, then launches Node
 * with that path and "--version". It returns the location only when that process exits
 * successfully, and null otherwise.
 */
package fleet.plugins.eslint.workspace

import fleet.api.ExecApi
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.api.child
import fleet.api.exec.processOutput
import fleet.api.isSuccess
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.Host
import fleet.plugins.webFormatterUtils.workspace.FormatterFinder
import fleet.plugins.webFormatterUtils.workspace.findFormatterThroughPackageJson

internal data object EsLintFinder : FormatterFinder {

  /**
   * The folder depends only on the root's address: a root at /proj gives
   * /proj/node_modules/eslint, whether or not that folder exists.
   */
  fun folderToWatch(projectRoot: SharedProjectRootEntity): FileAddress {
    return projectRoot.fileAddress.child("node_modules", "eslint")
  }

  override suspend fun findFormatter(projectRoot: SharedProjectRootEntity, host: Host, nodeJsBinary: ProtocolPath): FileAddress? {
    val supposedFolder = folderToWatch(projectRoot)
    val possibleLocation = findFormatterThroughPackageJson(supposedFolder, "eslint", host)
    val existence = when {
      possibleLocation == null -> null
      formatterPresent(nodeJsBinary, host.exec, possibleLocation.path) -> possibleLocation
      else -> null
    }
    eslintLogger.trace { "Eslint existence for root ${projectRoot.id} is $existence" }
    return existence
  }

  /**
   * Any non-success exit counts as absent, with stderr logged as the reason; stdout is used only
   * to log the version.
   */
  private suspend fun formatterPresent(nodeJsBinary: ProtocolPath, exec: ExecApi, eslintPath: ProtocolPath): Boolean {
    val processOutput = exec.processOutput(nodeJsBinary.joinToString(), arrayOf(eslintPath.joinToString(), "--version"))
    return when {
      processOutput.exitStatus.isSuccess() -> {
        eslintLogger.debug { "Eslint at path ${eslintPath.joinToString()} is found, version is ${processOutput.stdoutString()}" }
        true
      }
      else -> {
        eslintLogger.warn { "Could not invoke Eslint at path ${eslintPath.joinToString()},  reason = ${processOutput.stderrString()}" }
        false
      }
    }
  }
}
