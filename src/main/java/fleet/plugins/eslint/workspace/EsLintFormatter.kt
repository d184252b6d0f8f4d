package fleet.plugins.eslint.workspace

import fleet.util.logging.KLoggers

/**
 * Shared by the finder, the roots flow and the plugin so all ESLint logging goes to one logger.
 */
internal val eslintLogger = KLoggers.logger(fleet.plugins.eslint.workspace.EsLintFormatter::class)
