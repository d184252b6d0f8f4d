// Stand-in for the host editor's API.
package fleet.plugins.javascript.common.node

import fleet.api.ProtocolPath
import fleet.common.topology.Host
import java.io.File

/** The first `node` on this host's PATH, or null. */
fun Host.findNodeExecutable(): ProtocolPath? =
  System.getenv("PATH").orEmpty().split(File.pathSeparator).map { File(it, "node") }
    .firstOrNull { it.isFile && it.canExecute() }?.let { ProtocolPath(it.path) }
