/*
 * Lets Typesafe Config includes that start with "#!" run a shell command and use its output as
 * configuration, while any other include string goes to the fallback includer. The mode decides
 * whether such an include runs, throws Disabled or yields an empty object. A command runs in the
 * directory of the including document and is reported to the progress tracker as indeterminate
 * work. Plain output is parsed as HOCON with this same includer, while a "#!=key" include stores
 * the output as a value under that key.
 */
package hydraulic.config

import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigIncludeContext
import com.typesafe.config.ConfigIncluder
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigValueFactory
import hydraulic.kotlin.utils.text.splitQuoted
import hydraulic.progress.IgnoreProgress
import hydraulic.progress.indeterminate
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.exists
import org.tinylog.Logger

/**
 * Interprets shell commands given as includes.
 *
 * Typesafe config includes are already a fairly obscure feature - only files
 * and URLs and resources are supported by default. This includer will run a
 * shell command and parse the output as HOCON.
 *
 * All program names are resolved relative to the directory containing the HOCON
 * in which the include is written.
 *
 * Shell commands are prefixed with a shebang, analogous to UNIX usage.
 */
class ExecIncluder private constructor(
    var mode: Mode,
    private val fallback: ConfigIncluder?,
    private var progressTracker: Progress.Consumer
) : ConfigIncluder, Progress.Trackable {
    enum class Mode {
        PROCESS,
        DISABLED,
        IGNORE
    }

    /**
     * Starts with no fallback and with progress discarded; withFallback and trackProgressWith
     * supply both later.
     */
    constructor(mode: Mode = Mode.PROCESS) : this(mode, null, IgnoreProgress)

    override fun trackProgressWith(consumer: Progress.Consumer) = apply {
        progressTracker = consumer
    }

    /**
     * Returns this for an equal fallback; otherwise it builds a copy with the same mode and
     * tracker, chaining the new fallback behind any existing one.
     */
    override fun withFallback(fallback: ConfigIncluder): ConfigIncluder {
        return if (this.fallback == fallback) this
        else ExecIncluder(
            mode,
            this.fallback?.withFallback(fallback) ?: fallback,
            IgnoreProgress
        ).trackProgressWith(progressTracker)
    }

    override fun include(context: ConfigIncludeContext, what: String): ConfigObject {
        if (!what.startsWith("#!")) return fallback!!.include(context, what)
        if (mode == Mode.DISABLED) throw Disabled(what)
        if (mode == Mode.IGNORE) return ConfigFactory.empty().root()
        check(mode == Mode.PROCESS)
        // Resolving "." against the include context gives an origin whose URL, when present,
        // becomes the absolute working directory of the shell.
        val where = context.relativeTo(".").origin()
        var dir = where.url()?.toURI()?.let { Paths.get(it).toAbsolutePath().normalize() }
        if (dir == null) {
            // the include comes from a raw string.
            dir = Path.of(".")
        }

        return Shell.at(dir).use { shell ->
            var command = what.substring(2).trim()
            UserError.verify(command.isNotBlank(), "A #! inclusion requires a command but none was specified.")
            var outputKey: String? = null
            // For "#!=version git describe", outputKey becomes "version" and command becomes "git
            // describe".
            if (command[0] == '=') {
                outputKey = command.substringBefore(' ').drop(1)
                UserError.verify(outputKey.isNotBlank(), "You must specify a key name with a #!= include.")
                command = command.substringAfter(' ', "")
                UserError.verify(command.isNotBlank(), "A #!= inclusion requires a command but none was specified.")
            }
            // Leading option tokens are skipped, so "-q ./gradlew props" yields programFile
            // "gradlew" and the label name "Gradle".
            val programFile = command.splitQuoted().map {
                it.trim()
            }.dropWhile {
                it.startsWith("-")
            }.first().let { Path.of(it).fileName.toString() }
            val program = programFile
                .let {
                    when (it) {
                        "gradlew", "gradle" -> "Gradle"
                        "mvn", "mvnw" -> "Maven"
                        else -> it
                    }
                }

            Logger.trace {
                "Including output of command in directory ${shell.dir()}: $command"
            }

            val errorMessage = "Hashbang inclusion '$command' didn't work."
            val label = outputKey?.let { "Setting $it to the output of $program" }
                ?: "Including config from $program"
            return@use try {
                progressTracker.indeterminate(label) {
                    val originDescription = "Output of $program"
                    val executable = shell.path(programFile)
                    // If the program exists in the shell's directory, the command gets a "./"
                    // prefix so the local script runs instead of one found elsewhere.
                    val finalCommand = if (executable.exists()) "./$command" else command
                    if (outputKey != null) {
                        // A key ending in "[]" takes the output as lines: one line becomes a
                        // scalar, several become a list, and the suffix is removed from the key
                        // name.
                        val value = if (outputKey.endsWith("[]")) {
                            // Special case for lists inside a key.
                            val valueList = shell("$finalCommand >log:trace") as List<String>
                            valueList.singleOrNull()?.let { ConfigValueFactory.fromAnyRef(it) }
                                ?: ConfigValueFactory.fromIterable(valueList)
                        } else {
                            val value = shell("$finalCommand >log:trace") as String
                            ConfigValueFactory.fromAnyRef(value)
                        }
                        // The value keeps the origin of the including document, while the new
                        // object is described as the program's output.
                        ConfigFactory.empty(originDescription)
                            .withValue(outputKey.removeSuffix("[]"), value.withOrigin(where))
                            .root()
                    } else {
                        val newHocon = shell("$finalCommand >log:trace") as String
                        // Passing this includer lets "#!" includes inside the command's output run
                        // in turn.
                        ConfigFactory.parseString(
                            newHocon, ConfigParseOptions.defaults()
                                .setIncluder(this)
                                .setOriginDescription(originDescription)
                        ).root()
                    }
                }
            } catch (t: Throwable) {
                // A UserError passes through unchanged, a failed subprocess becomes a UserError
                // naming the command, and any other error propagates as it is.
                when (t) {
                    is UserError -> throw t
                    is SubprocessFailed -> throw UserError(errorMessage, t)
                    else -> throw t
                }
            }
        }
    }

    /**
     * Holds the include text that was refused, which also appears in the message.
     */
    class Disabled(val command: String) : Exception("Includes that execute external programs are disabled.\n$command")
}
