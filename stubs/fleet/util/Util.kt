// Stand-in for the host editor's API.
package fleet.util

/** The UTF-8 bytes of this string. */
fun String.encodeToByteArrayUtf8(): ByteArray = encodeToByteArray()
