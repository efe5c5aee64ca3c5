package hydraulic.shell

import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import org.tinylog.kotlin.Logger

/**
 * A shell working in [dir]: it runs command lines there with `sh -c` and waits for them.
 */
class Shell private constructor(private val dir: Path) : AutoCloseable {
    companion object {
        fun at(dir: Path) = Shell(dir)
    }

    fun dir(): Path = dir

    fun path(name: String): Path = dir.resolve(name)

    /**
     * Runs [command] and returns its standard output without the final newline: as a String, or as its list of lines
     * where the call is cast to a List. A trailing `>log:LEVEL` is not handed to sh; it also writes the output to the
     * log at that level.
     */
    inline operator fun <reified T : Any> invoke(command: String): T {
        val output = run(command)
        // Any T other than List gets the String, so a T that is not String fails this cast.
        if (T::class != List::class) return output as T
        // "".lines() would give one empty line, so empty output becomes an empty list.
        return (if (output.isEmpty()) emptyList() else output.lines()) as T
    }

    /**
     * Public so the inline invoke can call it from other modules.
     */
    @PublishedApi
    internal fun run(command: String): String {
        // The level is taken only at the end of the command: "ls >log:debug" runs "ls" and logs at
        // debug.
        val logLevel = Regex("""\s*>log:(\w+)\s*$""").find(command)
        val commandLine = if (logLevel != null) command.substring(0, logLevel.range.first) else command
        val process = ProcessBuilder("sh", "-c", commandLine).directory(dir.toFile()).start()
        // Closing standard input lets a command that reads it see end of input instead of waiting.
        process.outputStream.close()
        // Standard error is read beside standard output, so that neither pipe can fill up and stall the command.
        val errors = CompletableFuture.supplyAsync { process.errorStream.bufferedReader().readText() }
        // Only one trailing newline is removed.
        val output = process.inputStream.bufferedReader().readText().removeSuffix("\n")
        val exitCode = process.waitFor()
        // A failing command logs nothing, and its standard error goes into the exception.
        if (exitCode != 0) throw SubprocessFailed(commandLine, exitCode, errors.get())
        // Any level not named below logs at error.
        when (logLevel?.groupValues?.get(1)?.lowercase()) {
            null -> {}
            "trace" -> Logger.trace { output }
            "debug" -> Logger.debug { output }
            "info" -> Logger.info { output }
            "warn" -> Logger.warn { output }
            else -> Logger.error { output }
        }
        return output
    }

    override fun close() {}
}

/**
 * A command that a [Shell] ran exited with a non-zero [exitCode].
 */
class SubprocessFailed(val command: String, val exitCode: Int, val stderr: String)
    : Exception("'$command' failed with exit code $exitCode: ${stderr.trim()}")
