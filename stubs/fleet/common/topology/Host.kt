// Stand-in for the host editor's API.
package fleet.common.topology

import fleet.api.ExecApi
import fleet.api.FileAddress
import fleet.api.ProtocolPath

/** A machine that holds files and runs processes through [exec]. */
class Host(val id: String, val exec: ExecApi) {
  /** The address of [path] on this host. */
  fun file(path: String): FileAddress = FileAddress(id, ProtocolPath(path))

  companion object {
    val local = Host("local", ExecApi)

    fun lookup(id: String): Host? = local.takeIf { it.id == id }
  }
}
