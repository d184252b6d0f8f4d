// Stand-in for the host editor's API.
package fleet.rpc.core

/** A chunk of bytes sent to or read from a process. */
class Blob(val bytes: ByteArray)
