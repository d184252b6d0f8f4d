/*
 * Runs the ESLint plug-in on the command line and prints what it makes of each file. The system
 * properties go into the shared hostSettings and configuredToolchains maps, which the formatter
 * reads when it formats. The first argument is published through openProjectRoots before the
 * plug-in loads. The formatter is then fetched by its registered id, and main waits on
 * knownRootsAndEsLints until that root has been checked. Each further file is formatted in turn,
 * and an error is printed without stopping the loop.
 */
package example

import andel.text.Text
import fleet.common.code.formatter.ExternalReformatToolMode
import fleet.common.document.DocumentEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.openProjectRoots
import fleet.common.settings.hostSettings
import fleet.common.topology.Host
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.plugins.eslint.common.EsLint
import fleet.plugins.eslint.workspace.EsLintFormatter
import fleet.plugins.eslint.workspace.EslintWorkspacePlugin
import fleet.protocol.code.formatter.FormattingResult
import fleet.toolchain.common.api.Toolchain
import fleet.toolchain.common.api.configuredToolchains
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Does the host's part: takes the ESLint settings from the system properties `eslint.mode`,
 * `eslint.glob` and `eslint.path`, opens the project root given first, loads the plug-in, and
 * prints each further file as ESLint formats it.
 */
fun main(args: Array<String>): Unit = runBlocking {
  // valueOf takes only the exact names Auto, Enabled or Disabled; any other value, such as
  // lowercase "auto", throws before anything loads.
  System.getProperty("eslint.mode")?.let { hostSettings[EsLint.modeSettingsKey.name] = ExternalReformatToolMode.valueOf(it) }
  System.getProperty("eslint.glob")?.let { hostSettings[EsLint.globSettingsKey.name] = it }
  // The path given here is used as the ESLint script and is registered under the key the formatter
  // looks up.
  System.getProperty("eslint.path")?.let { configuredToolchains[EsLint.toolchainKey] = Toolchain(Host.local.file(it)) }
  // Without a first argument this throws; the root's id is the path string itself.
  val root = SharedProjectRootEntity(args[0], Host.local.file(args[0]))
  openProjectRoots.value = listOf(root)

  val contributions = ContributionScope()
  val pluginScope = PluginScope(CoroutineScope(Dispatchers.Default))
  with(EslintWorkspacePlugin()) { contributions.load(pluginScope) }
  val formatter = contributions.formatters.getValue("eslint-format") as EsLintFormatter
  // Suspends until a checked set holds this root. The root's value may be null when no ESLint was
  // found there, and the wait still ends.
  formatter.knownRootsAndEsLints.first { root in it.formatters }

  for (path in args.drop(1)) {
    val text = File(path).readText()
    // The file's modification time becomes the document's version, and a Success result carries it
    // back as its timestamp.
    val document = DocumentEntity(Text(text), Host.local.file(path), null, File(path).lastModified())
    // Catching here keeps one failing file, for example one where ESLint writes to stderr, from
    // ending the loop.
    val shown = try {
      when (val result = formatter.formatDocument(document)) {
        is FormattingResult.Success -> result.operation.operation.applyTo(text)
        is FormattingResult.CouldNotBeInvoked -> "Could not be invoked: ${result.reason}\n"
      }
    } catch (e: Exception) {
      "ESLint failed: ${e.message}\n"
    }
    print("=== $path\n$shown")
  }
  // The plug-in's scope runs on Dispatchers.Default, outside runBlocking, so it is cancelled
  // explicitly.
  pluginScope.cancel()
}
