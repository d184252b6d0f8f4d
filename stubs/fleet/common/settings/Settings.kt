// Stand-in for the host editor's API.
package fleet.common.settings

import fleet.api.FileAddress

/** A setting's name and the value it has when the host set none. */
class SettingsKey<T>(val name: String, val default: T)

/** The values that the host set, by setting name. */
val hostSettings: MutableMap<String, Any> = mutableMapOf()

/** The value of [key] for a file: the one the host set, else the key's default. */
@Suppress("UNCHECKED_CAST")
fun <T> querySettings(key: SettingsKey<T>, location: FileAddress?, mediaType: String?): T =
  hostSettings[key.name] as T? ?: key.default
