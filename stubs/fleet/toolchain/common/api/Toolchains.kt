// Stand-in for the host editor's API.
package fleet.toolchain.common.api

import fleet.api.FileAddress

/** Names a kind of toolchain. */
class ToolchainKey(val name: String)

/** A configured tool, at [fileAddress]. */
class Toolchain(val fileAddress: FileAddress)

/** The toolchains that the host configured. */
val configuredToolchains: MutableMap<ToolchainKey, Toolchain> = mutableMapOf()

/** The toolchain configured for [key], or null. */
fun get(key: ToolchainKey, location: FileAddress): Toolchain? = configuredToolchains[key]
