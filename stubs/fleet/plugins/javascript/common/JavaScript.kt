// Stand-in for the host editor's API.
package fleet.plugins.javascript.common

/** The id of the JavaScript settings configurator. */
const val JAVASCRIPT_CONFIGURATOR_ID: String = "javascript"

/** A JavaScript tool, with the names of its mode and glob settings. */
class JsTool(val name: String, val modeSettingsKeyName: String, val globSettingsKeyName: String)
