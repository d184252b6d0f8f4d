package fleet.plugins.eslint.common

import fleet.common.code.formatter.ExternalReformatToolMode
import fleet.common.settings.SettingsKey
import fleet.plugins.javascript.common.JsTool
import fleet.toolchain.common.api.ToolchainKey

/**
 * Describes ESLint as a JavaScript tool, with the names of its mode and glob settings.
 */
val esLint: JsTool = JsTool("eslint", modeSettingsKeyName = "eslint.mode", globSettingsKeyName = "eslint.glob")

/**
 * The settings and the toolchain that choose when and which ESLint formats a file.
 */
object EsLint {
  // Auto is the default, which the tests treat as running the ESLint installed in the project.
  val modeSettingsKey: SettingsKey<ExternalReformatToolMode> =
    SettingsKey(esLint.modeSettingsKeyName, ExternalReformatToolMode.Auto)
  // The default glob covers JavaScript, TypeScript and Vue sources, so a file such as README.md is
  // refused.
  val globSettingsKey: SettingsKey<String> =
    SettingsKey(esLint.globSettingsKeyName, "**/*.{js,jsx,mjs,cjs,ts,tsx,mts,cts,vue}")
  val toolchainKey: ToolchainKey = ToolchainKey(esLint.name)
}
