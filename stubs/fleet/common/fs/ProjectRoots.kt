// Stand-in for the host editor's API.
package fleet.common.fs

import fleet.api.FileAddress
import kotlinx.coroutines.flow.MutableStateFlow

/** An open project root. */
data class SharedProjectRootEntity(val id: String, val fileAddress: FileAddress)

/** The project roots that the host has open. */
val openProjectRoots: MutableStateFlow<List<SharedProjectRootEntity>> = MutableStateFlow(emptyList())
