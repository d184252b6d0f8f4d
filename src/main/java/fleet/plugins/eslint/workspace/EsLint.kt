package fleet.plugins.eslint.workspace

/**
 * Holds the same identifier the plugin passes as a literal when registering the formatter.
 */
private const val ESLINT_FORMATTER_ID: String = "eslint-format"
