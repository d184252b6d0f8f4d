// Stand-in for the host editor's API.
package fleet.util.logging

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.reflect.KClass

/** Gives loggers named after classes. */
object KLoggers {
  fun logger(owner: KClass<*>): KLogger = KotlinLogging.logger(owner.qualifiedName!!)
}
