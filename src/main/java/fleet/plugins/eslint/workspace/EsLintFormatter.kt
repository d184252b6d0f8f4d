/*
 * Formats a document by piping its text through ESLint's autofix and turning the fixed text into
 * an edit. formatDocument reads the mode setting, checks eligibility, and picks the ESLint binary:
 * project-local for Auto, toolchain-configured for Enabled. It then finds Node on that binary's
 * host and hands off to formatDocumentWithEslint. That method starts the process,
 * interactWithEsLint exchanges the text over stdin and stdout, and parseJsonOutputIntoOperation
 * builds the operation. The local binary comes from the knownRootsAndEsLints state flow, read at
 * call time.
 */
package fleet.plugins.eslint.workspace

import andel.operation.Operation
import andel.text.charSequence
import fleet.api.FileAddress
import fleet.api.exec.Process
import fleet.api.exec.process
import fleet.api.readAllBytes
import fleet.api.workspace.document.VersionedOperation
import fleet.common.code.formatter.ExternalReformatToolMode
import fleet.common.code.formatter.Formatter
import fleet.common.document.DocumentEntity
import fleet.common.document.locationFileAddress
import fleet.common.document.mediaType
import fleet.common.document.timestamp
import fleet.common.settings.querySettings
import fleet.common.topology.Host
import fleet.kernel.withEntities
import fleet.plugins.eslint.common.EsLint
import fleet.plugins.javascript.common.node.findNodeExecutable
import fleet.plugins.webFormatterUtils.workspace.ProjectRootsAndFormatters
import fleet.plugins.webFormatterUtils.workspace.conformsToGlob
import fleet.plugins.webFormatterUtils.workspace.createOperation
import fleet.plugins.webFormatterUtils.workspace.dummyFileName
import fleet.plugins.webFormatterUtils.workspace.localFormatterBinaryPathForDocument
import fleet.plugins.webFormatterUtils.workspace.verifyFileExistsOrNull
import fleet.plugins.webFormatterUtils.workspace.workingDirForDocument
import fleet.protocol.code.formatter.FormattingResult
import fleet.rpc.core.Blob
import fleet.toolchain.common.api.get
import fleet.util.encodeToByteArrayUtf8
import fleet.util.logging.KLoggers
import kotlin.time.TimeSource
import kotlin.time.measureTime
import kotlin.time.measureTimedValue
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Also used by EsLintFinder and knownRootsAndEsLints.
 */
internal val eslintLogger = KLoggers.logger(EsLintFormatter::class)

class EsLintFormatter(val knownRootsAndEsLints: StateFlow<ProjectRootsAndFormatters>) : Formatter {
    override suspend fun formatDocument(document: DocumentEntity): FormattingResult {
        val mode: ExternalReformatToolMode =
            querySettings(
                EsLint.modeSettingsKey,
                document.locationFileAddress,
                document.mediaType
            )

        // Disabled returns before the eligibility check, so the message names the explicit setting
        // instead of the generic failure.
        if (mode == ExternalReformatToolMode.Disabled) {
            return FormattingResult.CouldNotBeInvoked("EsLint is explicitly disabled for this file")
        }

        if (!fileEligible(document)) {
            return FormattingResult.CouldNotBeInvoked("File is not eligible, or could not find eslint instance for that project root")
        }

        // Auto uses the ESLint found under the document's project root, and Enabled uses the path
        // from the toolchain settings. Disabled cannot reach this point because of the early
        // return above.
        val preliminaryBinaryPath =
            when (mode) {
                ExternalReformatToolMode.Auto -> localEsLintForDocument(document)
                ExternalReformatToolMode.Enabled -> globalEsLintForDocument(document)
                ExternalReformatToolMode.Disabled -> throw IllegalArgumentException("Unreachable branch")
            }

        // Null here means the chosen path could not be confirmed as an existing file, which gets
        // the same generic failure message.
        val verifiedEsLint = verifyFileExistsOrNull(preliminaryBinaryPath)

        if(verifiedEsLint == null) {
            eslintLogger.warn { "could not find eslint by path $preliminaryBinaryPath with mode $mode" }
            return FormattingResult.CouldNotBeInvoked("File is not eligible, or could not find eslint instance for that project root")
        }

        // Node is looked up on the host that holds the ESLint binary, and the result is wrapped as
        // an address on that same host.
        val nodeJsBinary =
            Host.lookup(verifiedEsLint.hostId)!!.findNodeExecutable()
                ?.let { FileAddress(verifiedEsLint.hostId, it) }

        return if (nodeJsBinary != null) {
            val workingDir = workingDirForDocument(document)
            formatDocumentWithEslint(document, nodeJsBinary, verifiedEsLint, workingDir)
        }
        else {
            eslintLogger.warn { "could not find nodeJs executable on host ${verifiedEsLint.hostId}" }
            FormattingResult.CouldNotBeInvoked("File is not eligible, or could not find eslint instance for that project root")
        }
    }

    // Runs eslint through node, feeding the document on stdin and reading the fixed result as JSON.
    private suspend fun formatDocumentWithEslint(
        document: DocumentEntity,
        nodeJsBinary: FileAddress,
        esLintBinary: FileAddress,
        workingDir: FileAddress?,
    ): FormattingResult {
        // Text and timestamp are read together inside the entity scope, so the returned operation
        // is tied to the version of the text that ESLint actually received.
        return withEntities(document) {
            val host = Host.lookup(
                esLintBinary.hostId
            )!!

            val documentContents = document.text.view().charSequence().toString()

            val sentDocumentTimestamp = document.timestamp

            val mark = TimeSource.Monotonic.markNow()

            // --fix-dry-run computes fixes without writing to disk, and -f json makes the result
            // machine-readable. --stdin with --stdin-filename lints the piped text as if it were
            // that file name, so configuration that matches on file names still applies.
            host.exec.process(nodeJsBinary.path.joinToString()) {
                args = listOf(
                    esLintBinary.path.joinToString(), "--fix-dry-run", "--no-color",
                    "-f", "json", "--stdin", "--stdin-filename", document.dummyFileName()
                )
                workingDirectory = workingDir?.path
            }.use { process ->
                val processCreationTime = mark.elapsedNow()

                eslintLogger.trace { "time to createProcess=$processCreationTime}" }

                // use closes the process once the exchange is done, including when
                // interactWithEsLint throws.
                val result = interactWithEsLint(documentContents, process)

                FormattingResult.Success(VersionedOperation(sentDocumentTimestamp, result))
            }
        }

    }

    @Suppress("TooGenericExceptionThrown")
    private suspend fun interactWithEsLint(documentContents: String, process: Process): Operation {
        data class ReceivedOutput(val out: String, val err: String)

        // Closing stdin after the send marks the end of input; without it ESLint would keep
        // waiting for more text.
        val sentDataTime = measureTime {
            process.stdin.send(Blob(documentContents.encodeToByteArrayUtf8()))
            process.stdin.close()
        }

        val out = process.stdout.consumeAsFlow()
        val err = process.stderr.consumeAsFlow()

        val (output, dataReceivedTime) = measureTimedValue {
            // Both streams are drained concurrently, so neither is left unread while waiting on
            // the other.
            coroutineScope {
                val outStr = async { out.readAllBytes().decodeToString() }
                val errStr = async { err.readAllBytes().decodeToString() }

                ReceivedOutput(outStr.await(), errStr.await())
            }
        }

        val (operation, operationBuildTime) = measureTimedValue {
            // Empty stdout means ESLint produced no JSON, so stderr becomes the exception message.
            // Non-empty stdout is parsed even when stderr has text, which is only logged.
            if (output.out.isNotEmpty()) {
                if (output.err.isNotBlank()) {
                    eslintLogger.warn { "EsLint invocation also produced a warning: ${output.err}" }
                }

                parseJsonOutputIntoOperation(documentContents, output.out)
            }
            else throw Exception(output.err)
        }

        eslintLogger.trace {
            "times to sendData=$sentDataTime, receiveData=$dataReceivedTime, buildOperation=$operationBuildTime"
        }

        return operation
    }

    private fun parseJsonOutputIntoOperation(
        documentContents: String,
        toolOutput: String
    ): Operation {
        // The JSON formatter prints an array of per-file results, and with one piped file the
        // first entry is the document. Its "output" field holds the fixed text and is absent when
        // nothing changed, which gives an empty operation. An empty array makes first() throw.
        val entireResponse = Json.parseToJsonElement(toolOutput)

        return entireResponse.jsonArray.first().jsonObject["output"]?.jsonPrimitive?.let { outputAsLiteral ->
            documentContents.createOperation(outputAsLiteral.content)
        } ?: Operation.empty()
    }

    override fun requiresSmartMode(document: DocumentEntity): Boolean {
        return false
    }

    // Applies the same rules as formatDocument's eligibility check, so callers can ask before
    // invoking it.
    override suspend fun mayFormatDocument(document: DocumentEntity): Boolean {
        return fileEligible(document)
    }


    // The mode is queried here as well because mayFormatDocument calls this on its own. For
    // example, Auto with a matching glob but no ESLint under the root gives false.
    private fun fileEligible(document: DocumentEntity): Boolean {
        val mode: ExternalReformatToolMode = querySettings(
            EsLint.modeSettingsKey,
            document.locationFileAddress,
            document.mediaType
        )

        return when (mode) {
            ExternalReformatToolMode.Auto -> conformsToGlobSettings(document) && localEsLintPresentForDocument(document)
            ExternalReformatToolMode.Enabled -> conformsToGlobSettings(document) && specificEsLintIsNotDefault(document)
            ExternalReformatToolMode.Disabled -> false
        }
    }

    private fun conformsToGlobSettings(document: DocumentEntity): Boolean {
        return conformsToGlob(
            document,
            querySettings(EsLint.globSettingsKey, document.locationFileAddress, document.mediaType)
        )
    }

    private fun localEsLintPresentForDocument(document: DocumentEntity): Boolean {
        return localEsLintForDocument(document) != null
    }

    // Requires the configured path to have at least one component; a missing toolchain entry or an
    // empty path yields false.
    private fun specificEsLintIsNotDefault(document: DocumentEntity): Boolean {
        return globalEsLintForDocument(document)?.let { configuredEsLint -> configuredEsLint.path.components.isNotEmpty() } ?: false
    }

    // Looks up the ESLint toolchain for the document's location; a document without a location
    // gets null.
    private fun globalEsLintForDocument(document: DocumentEntity): FileAddress? {
        return document.locationFileAddress?.let { get(EsLint.toolchainKey, it) }?.fileAddress
    }

    // Reads the flow's current value, so the result reflects the latest root scan; before any scan
    // emits, the plugin's empty initial value applies.
    private fun localEsLintForDocument(document: DocumentEntity): FileAddress? {
        return localFormatterBinaryPathForDocument(document, knownRootsAndEsLints.value)
    }
}
