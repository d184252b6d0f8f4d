// Stand-in for the host editor's API.
package fleet.kernel

/** Runs [body] while [entities] are read. */
suspend fun <T> withEntities(vararg entities: Any, body: suspend () -> T): T = body()
