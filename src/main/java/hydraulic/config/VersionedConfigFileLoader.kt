package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigOriginFactory
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigRenderOptions
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueFactory
import com.typesafe.config.ConfigValueType
import hydraulic.kotlin.utils.text.braceExpand
import hydraulic.types.progress.Progress
import java.io.FileNotFoundException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.Duration
import kotlin.io.path.readText
import org.tinylog.kotlin.Logger

/**
 * Loads config files, performs type verification and translates it into the object [C].
 *
 * Config files may set a schema version key which picks the converter used to read them: version N uses the
 * N-th converter. Files without that key are read with the last converter.
 */
@Suppress("EXPERIMENTAL_API_USAGE", "MemberVisibilityCanBePrivate")
class VersionedConfigFileLoader<C : BaseConfigView> {

    /**
     * These are shortcuts that use a fresh loader with default settings: no extra keys, no
     * redaction, trusted includes.
     */
    companion object {
        fun <C : BaseConfigView> load(
                converters: List<((Config, ConfigOrigin) -> C)?>,
                path: Path,
                vararg morePaths: Path
        ): Result<C> =
                VersionedConfigFileLoader<C>().load(converters, path, *morePaths)

        fun <C : BaseConfigView> load(converter: (Config, ConfigOrigin) -> C, path: Path, vararg morePaths: Path): Result<C> =
                load(listOf(converter), path, *morePaths)
    }

    /**
     * When true, blocks the config from including the output of processes.
     */
    var untrusted = false

    /**
     * Keys to be injected into the config programmatically. The string "null" stands for a null value.
     */
    val extraKeys = mutableMapOf<String, Any?>()

    /**
     * Progress consumer handed to the includer, if any.
     */
    var tracker: Progress.Consumer? = null

    /**
     * If the main config file doesn't have the [schemaVersionKey] key, append it with the latest schema version
     * (the number of converters).
     */
    var addMissingSchemaVersion = false

    /**
     * The key holding the schema version of a config file.
     */
    var schemaVersionKey = "schema-version"

    /**
     * Configuration keys dropped from the returned configs.
     */
    val unimportantKeys: MutableSet<String> = mutableSetOf(
            "env", "temp"
    )

    /**
     * Paths to keys whose values are replaced by "<redacted>" in the redacted config, which is the one logged.
     */
    val keysToRedact: MutableSet<String> = mutableSetOf()

    /**
     * Maps schema versions to the keys introduced in them. If the config uses a key introduced in a schema version
     * higher than its own, [UsingKeyFromFutureSchemaException] is thrown.
     */
    var checkForNewKeysCallback: (Config, Int) -> Map<Int, Set<String>> = { _, _ -> emptyMap() }

    /**
     * Exception hierarchy for schema version failures.
     */
    sealed class SchemaException(message: String, val config: Path) : Exception(message)

    /**
     * Requested config file's schema version was too high.
     */
    class ConfigFromTheFuture(config: Path, val maxKnownSchemaVersion: Int, val version: Int)
        : SchemaException("" +
            "${config.fileName} has a schema version of $version which is too new for this app to recognize " +
            "(we know up to version $maxKnownSchemaVersion).", config)

    /**
     * Requested config file's schema version was too old and support for it has been removed.
     */
    class UnsupportedSchemaVersion(
            config: Path,
            val version: Int
    ) : SchemaException("" +
            "${config.fileName} has a schema version of $version which is too old for this app; " +
            "support for that version has been removed.", config)

    /**
     * Requested config file had an invalid (too low or non-integer) schema version.
     */
    class InvalidSchemaVersion(
            config: Path,
            val version: ConfigValue
    ) : SchemaException("" +
            "${config.fileName} has an invalid schema version (must be >= 1, was $version)", config)

    fun load(converter: (Config, ConfigOrigin) -> C, path: Path, vararg defaultsPaths: Path): Result<C> =
            load(listOf(converter), path, *defaultsPaths)

    /**
     * Loads [path] with [defaultsPaths] as fallbacks and converts it with the converter matching its schema version.
     */
    @Throws(ConfigFromTheFuture::class, UnsupportedSchemaVersion::class, NoSuchFileException::class)
    fun load(converters: List<((Config, ConfigOrigin) -> C)?>, path: Path, vararg defaultsPaths: Path): Result<C> {
        /**
         * There must be at least one converter, because an absent version key selects the last
         * one.
         */
        require(converters.isNotEmpty())
        // The converter for the latest schema version must exist.
        requireNotNull(converters.last())

        /**
         * This is checked up front so a missing main file is reported by its own path rather than
         * by the generic "none readable" error further down.
         */
        if (!Files.isReadable(path))
            throw FileNotFoundException(path.toString())

        /**
         * The timing trace wraps the whole load, so it is logged even when loading throws.
         */
        val loadingTask = "Loading configuration from $path"
        Logger.trace { "$loadingTask [starting]" }
        val loadingStart = System.nanoTime()
        try {
            val paths = listOf(path, *defaultsPaths)
            return BaseConfigView.rethrowErrors(path.fileName.toString()) {
                val parsingTask = "Parsing HOCON"
                Logger.trace { "$parsingTask [starting]" }
                val parsingStart = System.nanoTime()
                val (rawConfig, origin, mainFileConfig) = try {
                    parseAndMergeSources(paths, extraKeys, untrusted, tracker)
                } finally {
                    val finished = "$parsingTask [finished, took " +
                            "${Duration.ofNanos(System.nanoTime() - parsingStart).toMillis()} msec]"
                    Logger.trace { finished }
                }

                val (hasSchemaVersion, converterIndex) = getConverterIndex(path, mainFileConfig, converters)
                // This is the one-based schema version. With no key it equals converters.size,
                // e.g. 3 for three converters.
                val initialSchemaVersion = converterIndex + 1
                val result: C = try {
                    // Only a file with no version key is stamped, and it is stamped with the
                    // newest version, because such files were already read with the last
                    // converter.
                    if (!hasSchemaVersion && addMissingSchemaVersion) {
                        val latestSchemaVersion = converters.size
                        Logger.debug { "$path has no schema version, setting it to $latestSchemaVersion" }

                        // This appends to the user's main file before conversion runs. The file
                        // therefore keeps the new key even if conversion then fails. Only [path]
                        // is changed, never the defaults files.
                        Files.newOutputStream(path, StandardOpenOption.APPEND).bufferedWriter().use {
                            it.appendLine()
                            it.appendLine("$schemaVersionKey = $latestSchemaVersion")
                        }
                    }

                    val conversionTask = "Config validation and type conversion"
                    Logger.trace { "$conversionTask [starting]" }
                    val conversionStart = System.nanoTime()
                    try {
                        // A null slot marks a version whose support was removed. An index past the
                        // list can't reach here, because getConverterIndex already rejects it.
                        converters.getOrNull(converterIndex)?.invoke(rawConfig, origin)
                            ?: throw UnsupportedSchemaVersion(path, initialSchemaVersion)
                    } finally {
                        val finished = "$conversionTask [finished, took " +
                                "${Duration.ofNanos(System.nanoTime() - conversionStart).toMillis()} msec]"
                        Logger.trace { finished }
                    }
                } catch (originalException: Exception) {
                    // Rendering the config for the log can fail on its own. In that case only the
                    // message is logged, and the original exception is rethrown in both cases.
                    try {
                        Logger.error {
                            "Failed to load config: ${originalException.message}${System.lineSeparator()}" +
                                    dropAndRedact(rawConfig).second.root().render(
                                            ConfigRenderOptions.defaults().setOriginComments(false).setJson(false)
                                    )
                        }
                    } catch (e: Exception) {
                        Logger.error { "Failed to load config: ${originalException.message}" }
                    }

                    throw originalException
                }

                // The raw merged config is resolved against the view's resolved config, so
                // substitutions take the values the converter settled on.
                val resolved = rawConfig.resolveWith(result.resolved)

                // The callback receives the resolved config and the file's one-based version, and
                // returns the keys introduced by each version.
                checkForNewKeysCallback(resolved, initialSchemaVersion).apply {
                    checkForKeysFromFutureSchemaVersions(
                            initialSchemaVersion,
                            this,
                            resolved
                    )
                }

                Logger.trace { "Dropping keys $unimportantKeys and redacting keys $keysToRedact" }

                val (configWithDropped, configRedacted) = dropAndRedact(result.outerConfig)
                // Resolution happens after dropping, so substitutions that point at dropped keys
                // must resolve elsewhere or fail here.
                val resolvedConfigWithDropped = configWithDropped.resolve()
                val resolvedConfigRedacted = configRedacted.resolve()

                Logger.debug {
                    "Loaded config from $path${System.lineSeparator()}" +
                            configRedacted.root().render(
                                    ConfigRenderOptions.defaults().setOriginComments(false).setJson(false)
                            )
                }

                Result(result, resolvedConfigWithDropped, resolvedConfigRedacted)
            }
        } finally {
            val finished = "$loadingTask [finished, took " +
                    "${Duration.ofNanos(System.nanoTime() - loadingStart).toMillis()} msec]"
            Logger.trace { finished }
        }
    }

    /**
     * The first config only drops the unimportant keys. The second one also replaces the redacted
     * keys, and it is the only one meant for logging.
     */
    internal fun dropAndRedact(config: Config): Pair<Config, Config> {
        var configWithDropped = config

        unimportantKeys.forEach {
            configWithDropped = configWithDropped.withoutPath(it)
        }

        var configRedacted = config

        keysToRedact.forEach {
            // Only keys that are present are replaced, because withValue would otherwise add a
            // "<redacted>" entry that wasn't in the config.
            if (configRedacted.hasPath(it))
                configRedacted = configRedacted.withValue(it, ConfigValueFactory.fromAnyRef("<redacted>"))
        }

        // The drop runs after redaction, so a key in both sets ends up absent rather than
        // redacted.
        unimportantKeys.forEach {
            configRedacted = configRedacted.withoutPath(it)
        }
        return Pair(configWithDropped, configRedacted)
    }

    private fun getConverterIndex(
            file: Path,
            config: Config,
            converters: List<((Config, ConfigOrigin) -> C)?>
    ): Pair<Boolean, Int> {
        val hasSchemaVersion = config.hasPath(schemaVersionKey)

        val zeroBasedSchemaVersion: Int

        if (hasSchemaVersion) {
            val value = config.getValue(schemaVersionKey)
            // The type is checked before getInt, so a quoted string such as "2" is rejected as
            // invalid instead of being converted.
            if (value.valueType() != ConfigValueType.NUMBER)
                throw InvalidSchemaVersion(file, value)

            val initialSchemaVersion = config.getInt(schemaVersionKey)
            // Zero and negative versions would give a negative index, so they are rejected here.
            if (initialSchemaVersion < 1)
                throw InvalidSchemaVersion(file, value)

            zeroBasedSchemaVersion = initialSchemaVersion - 1

            // With 3 converters (lastIndex 2), version 4 gives index 3 and is rejected, reporting
            // 3 as the highest known version.
            if (converters.lastIndex < zeroBasedSchemaVersion) {
                throw ConfigFromTheFuture(file, converters.size, initialSchemaVersion)
            }
        } else {
            // A file without a version is read with the newest converter.
            zeroBasedSchemaVersion = converters.lastIndex
        }
        return Pair(hasSchemaVersion, zeroBasedSchemaVersion)
    }

    private data class ParsedAndMerged(
            val config: Config,
            val origin: ConfigOrigin,
            val mainFileConfig: Config
    )

    private fun parseAndMergeSources(
            paths: List<Path>,
            extraKeys: Map<String, Any?>,
            untrustedBuildFile: Boolean,
            tracker: Progress.Consumer?
    ): ParsedAndMerged {
        val options = parseOptions(untrustedBuildFile, tracker)

        /**
         * Defaults paths that aren't readable regular files are skipped silently.
         */
        val existingPaths = paths.filter { Files.isRegularFile(it) && Files.isReadable(it) }
        require(existingPaths.isNotEmpty()) { "None of the provided files are readable." }

        val configs = mutableListOf<Config>()

        // env & extra keys are treated as more important than parsed files, but the files shadow each-other in the order
        // from paths list.
        configs.add(ConfigFactory.systemEnvironment().atKey("env"))
        val extraValues = LinkedHashMap<String, Any?>()
        // The string "null" becomes a real null value.
        extraKeys.mapValuesTo(extraValues) { e -> if (e.value == "null") null else e.value }
        configs.add(ConfigFactory.parseMap(extraValues, "<extra keys>"))
        var origin: ConfigOrigin? = null

        for (path in existingPaths) {
            pathToConfig(path, options).let { (config, thisOrigin) ->
                configs.add(config)
                // The origin comes from the first file that exists, so later defaults never
                // replace it.
                if (origin == null) origin = thisOrigin
            }
        }

        /**
         * The fold keeps earlier entries ahead of later ones. The environment wins over the extra
         * keys, the extra keys win over the files, and each file wins over the files after it.
         */
        val config = configs.reduce { acc, config -> acc.withFallback(config) }
        /**
         * Only the first three sources (environment, extra keys, main file) are merged here, so
         * default files stay out of this view.
         */
        val configForLogging =
                configs.take(3).reduce { acc, config -> acc.withFallback(config) }

        /**
         * Key-by-key difference against the first parsed file. Index 0 is the environment and
         * index 1 is the extra keys, so configs[2] is always the main file. Every merged key that
         * file doesn't set is removed, so defaults and environment entries drop out. If this
         * throws a ConfigException, the code falls back to the env + extra + main-file merge.
         */
        val configWithoutDefaults: Config = try {
            // configs[2] is the first parsed file, after the env and extra keys.
            val mainFileKeys = configs[2].entrySet().map { it.key }
            config.entrySet().map { it.key }
                    // drop every key that the first file doesn't set
                    .filterNot { it in mainFileKeys }
                    .fold(config) { acc, k -> acc.withoutPath(k) }
        } catch (e: ConfigException) {
            Logger.warn(e, "Couldn't produce config for logging")
            configForLogging
        }

        /**
         * This can't be null, since existingPaths is non-empty and each one sets an origin on the
         * first pass.
         */
        return ParsedAndMerged(config, origin!!, configWithoutDefaults)
    }

    private fun pathToConfig(path: Path, parseOptions: ConfigParseOptions): Pair<Config, ConfigOrigin> =
            if (path.toUri().scheme == "jimfs") {
                // In-memory jimfs paths can't be turned into a File, so the text is parsed directly.
                ConfigFactory.parseString(path.readText(), parseOptions) to
                        ConfigOriginFactory.newURL(path.toUri().toURL())
            } else {
                ConfigFactory.parseFile(path.toAbsolutePath().toFile(), parseOptions).let {
                    it to it.origin()
                }
            }

    private fun parseOptions(untrustedBuildFile: Boolean, tracker: Progress.Consumer?): ConfigParseOptions =
            ConfigParseOptions.defaults().setAllowMissing(false).run {
                // An untrusted file gets the includer in DISABLED mode, so it can't pull in
                // process output.
                ExecIncluder(ExecIncluder.Mode.PROCESS.takeIf { !untrustedBuildFile } ?: ExecIncluder.Mode.DISABLED)
                        .apply { if (tracker != null) trackProgressWith(tracker) }
                        .let { setIncluder(it) }
            }

    private fun checkForKeysFromFutureSchemaVersions(
            schemaVersion: Int,
            schemaVersionsToNewKeys: Map<Int, Set<String>>,
            initialConfigResolved: Config
    ) {
        // Each key pattern is brace-expanded into concrete paths, and every path is paired with
        // the version that introduced it.
        val keysWithSchemaVersions = schemaVersionsToNewKeys.flatMap { (keySchemaVersion, keys) ->
            keys.flatMap { braceExpand(it) }.map { it to keySchemaVersion }
        }
        // Only a use of a future-version key stops loading. Any other failure during the check is
        // logged and ignored.
        try {
            keysWithSchemaVersions.forEach { (key, keySchemaVersion) ->
                if (initialConfigResolved.hasPath(key) && keySchemaVersion > schemaVersion) {
                    throw UsingKeyFromFutureSchemaException(key, keySchemaVersion)
                }
            }
        } catch (e: UsingKeyFromFutureSchemaException) {
            // Propagate Exceptions related to upgrades
            throw e
        } catch (e: Exception) {
            Logger.warn(e, "Failed to check for high enough schema version.")
        }
    }

    /**
     * Returned value from [VersionedConfigFileLoader.load]; it wraps the config view [view] with
     * intermediate data structures produced during parsing.
     */
    class Result<C>(
            val view: C,
            /**
             * The resolved config without the unimportant keys.
             */
            val config: Config,

            /**
             * Like [config], but with the values of the keys to redact replaced, so it can be logged.
             */
            val redactedConfig: Config
    ) {
        /**
         * Unlike component1 and component2, this isn't an operator, so destructuring starts at
         * config.
         */
        fun component0() = view

        operator fun component1() = config

        operator fun component2() = redactedConfig
    }
}
