// Stand-in for the host editor's API.
package fleet.api

import fleet.rpc.core.Blob
import java.io.ByteArrayOutputStream
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow

/** An absolute path on a host, as its components. */
data class ProtocolPath(val components: List<String>) {
  constructor(path: String) : this(Path.of(path).toAbsolutePath().normalize().map { it.toString() })

  fun joinToString(): String = components.joinToString("/", prefix = "/")
}

/** A file or folder on the host with the given id. */
data class FileAddress(val hostId: String, val path: ProtocolPath)

/** The address of a file below this folder. */
fun FileAddress.child(vararg names: String): FileAddress = copy(path = ProtocolPath(path.components + names))

/** How a process ended: its exit code. */
data class ExitStatus(val code: Int)

/** True when the process exited with code 0. */
fun ExitStatus.isSuccess(): Boolean = code == 0

/** Runs processes on a host; see `fleet.api.exec`. This stand-in has one host, this machine. */
object ExecApi

/** Collects all the bytes that the flow carries. */
suspend fun Flow<Blob>.readAllBytes(): ByteArray {
  val bytes = ByteArrayOutputStream()
  collect { bytes.write(it.bytes) }
  return bytes.toByteArray()
}
