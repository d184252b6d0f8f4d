// Stand-in for the host editor's API.
package fleet.plugins.webFormatterUtils.workspace

import andel.operation.Operation
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.api.child
import fleet.common.document.DocumentEntity
import fleet.common.document.locationFileAddress
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.openProjectRoots
import fleet.common.topology.Host
import fleet.plugins.javascript.common.node.findNodeExecutable
import io.github.oshai.kotlinlogging.KLogger
import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Finds a formatter in a project root. */
interface FormatterFinder {
  suspend fun findFormatter(projectRoot: SharedProjectRootEntity, host: Host, nodeJsBinary: ProtocolPath): FileAddress?
}

/** Each project root checked so far, with the formatter found there or null. */
data class ProjectRootsAndFormatters(val formatters: Map<SharedProjectRootEntity, FileAddress?> = emptyMap())

/** Asks [finder] in every open root, with the node of the root's host; again when the roots change. */
fun availableFormatters(finder: FormatterFinder, logger: KLogger): Flow<ProjectRootsAndFormatters> =
  openProjectRoots.map { roots ->
    ProjectRootsAndFormatters(roots.associateWith { root ->
      val host = Host.lookup(root.fileAddress.hostId)!!
      val node = host.findNodeExecutable()
      if (node == null) logger.warn { "No node on host ${host.id} for root ${root.id}" }
      node?.let { finder.findFormatter(root, host, it) }
    })
  }

/** The script that `folder/package.json` names in `bin` for [name], or null. */
fun findFormatterThroughPackageJson(folder: FileAddress, name: String, host: Host): FileAddress? {
  val packageJson = File(folder.child("package.json").path.joinToString())
  if (!packageJson.isFile) return null
  val bin = Json.parseToJsonElement(packageJson.readText()).jsonObject["bin"] ?: return null
  val script = (if (bin is JsonObject) bin[name] ?: return null else bin).jsonPrimitive.content
  return host.file(File(packageJson.parentFile, script).path)
}

/** The formatter found for the innermost known root that holds [document]. */
fun localFormatterBinaryPathForDocument(document: DocumentEntity, known: ProjectRootsAndFormatters): FileAddress? {
  val file = document.locationFileAddress ?: return null
  return known.formatters.entries
    .filter { (root, _) -> root.fileAddress.hostId == file.hostId && file.path.startsWith(root.fileAddress.path) }
    .maxByOrNull { (root, _) -> root.fileAddress.path.components.size }?.value
}

private fun ProtocolPath.startsWith(folder: ProtocolPath) = components.take(folder.components.size) == folder.components

/** [address] when it names an existing file, else null. */
fun verifyFileExistsOrNull(address: FileAddress?): FileAddress? = address?.takeIf { File(it.path.joinToString()).isFile }

/** True when the document's path matches [glob]. */
fun conformsToGlob(document: DocumentEntity, glob: String): Boolean {
  val path = document.locationFileAddress?.path ?: return false
  return FileSystems.getDefault().getPathMatcher("glob:$glob").matches(Path.of(path.joinToString()))
}

/** The document's folder, where the tool resolves the config that it uses for the file on disk. */
fun workingDirForDocument(document: DocumentEntity): FileAddress? =
  document.locationFileAddress?.let { it.copy(path = ProtocolPath(it.path.components.dropLast(1))) }

/** The name to give the tool for the document's text: the file's own, in [workingDirForDocument]. */
fun DocumentEntity.dummyFileName(): String = locationFileAddress!!.path.components.last()

/** The edit that turns this text into [newText]: the changed middle is replaced. */
fun String.createOperation(newText: String): Operation {
  if (this == newText) return Operation.empty()
  val prefix = commonPrefixWith(newText).length
  val suffix = substring(prefix).commonSuffixWith(newText.substring(prefix)).length
  return Operation(listOf(
    Operation.Retain(prefix),
    Operation.Delete(substring(prefix, length - suffix)),
    Operation.Insert(newText.substring(prefix, newText.length - suffix)),
  ))
}
