package fleet.plugins.eslint.workspace

/**
 * The identifier the plugin registers the ESLint formatter under.
 */
internal const val ESLINT_FORMATTER_ID: String = "eslint-format"
