/*
 * Tests the plug-in against the ESLint installed under src/test/project, and against a fresh empty
 * temporary folder. Each test loads the plug-in through load(), which waits until every root has
 * been checked. It then calls formatDocument or mayFormatDocument while changing the process-wide
 * hostSettings and configuredToolchains. unload clears those maps and cancels the plug-in scope,
 * so no test sees another's settings.
 */
package fleet.plugins.eslint.workspace

import andel.operation.Operation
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
import fleet.plugins.eslint.common.esLint
import fleet.plugins.javascript.common.JAVASCRIPT_CONFIGURATOR_ID
import fleet.protocol.code.formatter.FormattingResult
import fleet.toolchain.common.api.Toolchain
import fleet.toolchain.common.api.configuredToolchains
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class EslintWorkspacePluginTest {
  /**
   * A relative path resolves against the working directory, so the tests must run from the
   * module's folder.
   */
  private val project = File("src/test/project").absoluteFile
  /**
   * The finder is expected to return exactly this script address for the project root.
   */
  private val eslint = Toolchain(Host.local.file("$project/node_modules/eslint/bin/eslint.js"))
  private val contributions = ContributionScope()
  private val pluginScope = PluginScope(CoroutineScope(Dispatchers.Default))
  private val fixable = "var a = 1;\nconsole.log(a);\n"
  /**
   * This is what the project's ESLint makes of fixable: only var becomes const.
   */
  private val fixed = "const a = 1;\nconsole.log(a);\n"

  /**
   * JUnit gives each test a new empty folder with no node_modules, so no ESLint is found there
   * unless a test creates one.
   */
  @TempDir
  lateinit var bare: File

  @AfterTest
  fun unload() {
    pluginScope.cancel()
    hostSettings.clear()
    // With both maps empty, later tests start from Auto mode, the default glob and no configured
    // ESLint.
    configuredToolchains.clear()
  }

  /** Opens [roots], loads the plug-in as the example does and waits until each root is checked. */
  private suspend fun load(vararg roots: File): EsLintFormatter {
    openProjectRoots.value = roots.map { SharedProjectRootEntity(it.name, Host.local.file(it.path)) }
    with(EslintWorkspacePlugin()) { contributions.load(pluginScope) }
    val formatter = contributions.formatters.getValue("eslint-format") as EsLintFormatter
    // Counts entries, not found ESLints: roots mapped to null also end the wait.
    formatter.knownRootsAndEsLints.first { it.formatters.size == roots.size }
    return formatter
  }

  /**
   * Version 7 is a marker that edit() expects back as the result's timestamp.
   */
  private fun document(file: File, text: String = fixable) = DocumentEntity(Text(text), Host.local.file(file.path), null, 7)

  private suspend fun EsLintFormatter.edit(document: DocumentEntity): Operation {
    // Fails the test on CouldNotBeInvoked and returns the smart-cast Success.
    val result = assertIs<FormattingResult.Success>(formatDocument(document)).operation
    assertEquals(7, result.timestamp)
    return result.operation
  }

  @Test
  fun `loading registers the formatter, the toolchain and the settings worker`() = runBlocking {
    load(project)
    assertEquals(listOf(esLint), contributions.toolchains)
    val worker = contributions.settingsWorkers.single()
    // Comparing pairs reports both mismatches in one failure message.
    assertEquals(setOf("eslint.mode", "eslint.glob") to JAVASCRIPT_CONFIGURATOR_ID, worker.keys to worker.configuratorName)
  }

  @Test
  fun `finds the installed ESLint, and none where --version fails`() = runBlocking {
    // A fake ESLint package whose bin script exits with code 1, so the check of this root yields
    // null.
    bare.resolve("node_modules/eslint").apply { mkdirs() }.run {
      resolve("package.json").writeText("""{"bin": {"eslint": "fail.js"}}""")
      resolve("fail.js").writeText("process.exit(1)")
    }
    val found = load(project, bare).knownRootsAndEsLints.value.formatters.mapKeys { it.key.id }
    // Keys are reduced to root ids, which are the folder names.
    assertEquals(mapOf(project.name to eslint.fileAddress, bare.name to null), found)
  }

  @Test
  fun `auto mode gives ESLint's fixes as an edit, and an empty one for a clean document`() = runBlocking {
    val formatter = load(project)
    assertEquals(fixed, formatter.edit(document(project.resolve("a.js"))).applyTo(fixable))
    // An already clean text gives the empty edit, not a retain of the whole text.
    assertEquals(Operation.empty(), formatter.edit(document(project.resolve("a.js"), fixed)))
  }

  @Test
  fun `enabled mode runs the configured ESLint, and is refused without one`() = runBlocking {
    // The bare folder gets a config but no node_modules, so only a configured toolchain can format
    // there.
    project.resolve("eslint.config.js").copyTo(bare.resolve("eslint.config.js"))
    val formatter = load(bare)
    hostSettings[EsLint.modeSettingsKey.name] = ExternalReformatToolMode.Enabled
    // Enabled mode without a configured toolchain refuses both the check and the formatting.
    assertFalse(formatter.mayFormatDocument(document(bare.resolve("a.js"))))
    assertIs<FormattingResult.CouldNotBeInvoked>(formatter.formatDocument(document(bare.resolve("a.js"))))
    // Takes effect without reloading, because the toolchain is looked up when formatting.
    configuredToolchains[EsLint.toolchainKey] = eslint
    assertEquals(fixed, formatter.edit(document(bare.resolve("a.js"))).applyTo(fixable))
  }

  @Test
  fun `disabled mode and files outside the glob are refused`() = runBlocking {
    val formatter = load(project)
    // README.md does not match the default glob.
    assertFalse(formatter.mayFormatDocument(document(project.resolve("README.md"))))
    assertIs<FormattingResult.CouldNotBeInvoked>(formatter.formatDocument(document(project.resolve("README.md"))))
    hostSettings[EsLint.modeSettingsKey.name] = ExternalReformatToolMode.Disabled
    val result = formatter.formatDocument(document(project.resolve("a.js")))
    // Disabled mode answers with this exact reason even for a file inside the glob.
    assertEquals(FormattingResult.CouldNotBeInvoked("EsLint is explicitly disabled for this file"), result)
  }

  @Test
  fun `ESLint's stderr reaches the caller, and a syntax error leaves the text unchanged`() = runBlocking {
    val formatter = load(project, bare)
    // ESLint cannot fix a syntax error, so the result is an empty edit rather than a failure.
    assertEquals(Operation.empty(), formatter.edit(document(project.resolve("a.js"), "var = ;\n")))
    hostSettings[EsLint.modeSettingsKey.name] = ExternalReformatToolMode.Enabled
    configuredToolchains[EsLint.toolchainKey] = eslint
    // This test copies no config into bare, so ESLint reports on stderr and formatDocument throws
    // with that text.
    val error = assertFailsWith<Exception> { formatter.formatDocument(document(bare.resolve("a.js"))) }
    assertContains(error.message.orEmpty(), "couldn't find an eslint.config")
  }
}
