// Stand-in for the host editor's API.
package fleet.api.exec

import fleet.api.ExecApi
import fleet.api.ExitStatus
import fleet.api.ProtocolPath
import fleet.api.readAllBytes
import fleet.rpc.core.Blob
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.launch

/** What to start: the arguments after the command, and the folder to start it in. */
class ProcessSpec {
  var args: List<String> = emptyList()
  var workingDirectory: ProtocolPath? = null
}

/** A process of this machine: [stdin] feeds it until closed, [stdout] and [stderr] carry what it prints. */
class Process internal constructor(internal val process: java.lang.Process) : AutoCloseable {
  internal val scope = CoroutineScope(Dispatchers.IO)
  val stdin: SendChannel<Blob> = Channel<Blob>(Channel.UNLIMITED).also { channel ->
    scope.launch { process.outputStream.use { out -> for (blob in channel) out.write(blob.bytes) } }
  }
  val stdout: ReceiveChannel<Blob> = read(process.inputStream)
  val stderr: ReceiveChannel<Blob> = read(process.errorStream)

  @OptIn(ExperimentalCoroutinesApi::class)
  private fun read(stream: InputStream) = scope.produce {
    val buffer = ByteArray(8192)
    while (true) {
      val count = stream.read(buffer)
      if (count < 0) break
      send(Blob(buffer.copyOf(count)))
    }
  }

  override fun close() {
    scope.cancel()
    process.destroy()
  }
}

/** Starts [command] as [configure] sets it up. */
fun ExecApi.process(command: String, configure: ProcessSpec.() -> Unit): Process {
  val spec = ProcessSpec().apply(configure)
  val directory = spec.workingDirectory?.let { File(it.joinToString()) }
  return Process(ProcessBuilder(listOf(command) + spec.args).directory(directory).start())
}

/** How a finished process ended, and what it printed. */
class ProcessOutput(val exitStatus: ExitStatus, private val stdout: ByteArray, private val stderr: ByteArray) {
  fun stdoutString(): String = stdout.decodeToString()
  fun stderrString(): String = stderr.decodeToString()
}

/** Runs [command] with [args] to the end. */
suspend fun ExecApi.processOutput(command: String, args: Array<String>): ProcessOutput =
  process(command) { this.args = args.toList() }.use { process ->
    process.stdin.close()
    val err = process.scope.async { process.stderr.consumeAsFlow().readAllBytes() }
    val out = process.stdout.consumeAsFlow().readAllBytes()
    ProcessOutput(ExitStatus(process.scope.async { process.process.waitFor() }.await()), out, err.await())
  }
