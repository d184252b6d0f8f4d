package fleet.plugins.eslint.workspace

import fleet.plugins.webFormatterUtils.workspace.ProjectRootsAndFormatters
import fleet.plugins.webFormatterUtils.workspace.availableFormatters

import kotlinx.coroutines.flow.Flow

/**
 * Tracks, per project root, the ESLint installations that EsLintFinder locates, logging through
 * the ESLint logger.
 */
internal fun knownRootsAndEsLints(): Flow<ProjectRootsAndFormatters> = availableFormatters(EsLintFinder, eslintLogger)
