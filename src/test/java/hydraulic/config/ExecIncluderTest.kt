/*
 * Tests includes whose name starts with #!: the rest runs as a command in the including file's
 * directory, and its output is parsed as config or, after #!=key, becomes that key's value. Each
 * command is reported to the loader's tracker as a started and then an ended Progress.
 */
package hydraulic.config

import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import hydraulic.shell.SubprocessFailed
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class ExecIncluderTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `an include runs a command and parses its output`() {
        // Scripts in the including file's directory are run before the programs of those names on the PATH.
        dir.write("date", "#!/bin/sh\necho \"app.name = $(basename \"$(pwd)\")\"\n").toFile().setExecutable(true)
        dir.write("mvnw", "#!/bin/sh\necho 2.0\n").toFile().setExecutable(true)
        dir.write("other.conf", "app.token = t")
        val reports = mutableListOf<Progress>()
        val view = dir.loadApp("""
            include "#!date"
            include "other.conf"
            include "#!=app.version mvnw -q"
            include "#!=app.tags[] seq 2"
        """) { tracker = Progress.Consumer { reports += it } }.view
        // The date script prints the base name of its working directory, so a match with dir's
        // name shows that it ran there.
        assertEquals(dir.fileName.toString(), view.name)
        assertEquals("2.0", view.version)
        // token comes from other.conf, a plain file include between the commands.
        assertEquals("t", view.config.getString("token"))
        // After a key ending in [], each line of the output of seq 2 becomes one list element.
        assertEquals(listOf("1", "2"), view.config.getStringList("tags"))
        // A #! include is labelled with the command, and a #!= include with its key and program;
        // mvnw is named Maven, and the file include reports nothing.
        val tasks = listOf("Including config from date", "Setting app.version to the output of Maven",
                "Setting app.tags[] to the output of seq")
        assertEquals(tasks.flatMap { listOf(Progress(it, false), Progress(it, true)) }, reports)
    }

    @Test
    fun `a command that fails or is missing is a user error`() {
        val reports = mutableListOf<Progress>()
        val failed = assertFailsWith<UserError> {
            dir.loadApp("include \"#!false\"") { tracker = Progress.Consumer { reports += it } }
        }
        // false exits non-zero, and the message names the file and the command.
        assertEquals("app.conf: Hashbang inclusion 'false' didn't work.", failed.message)
        assertTrue(failed.cause is SubprocessFailed)
        // The task is still reported as ended after the command fails.
        assertEquals(Progress("Including config from false", true), reports.last())
        // An include of a bare #! has no command to run and fails before anything is started.
        assertEquals("app.conf: A #! inclusion requires a command but none was specified.",
                assertFailsWith<UserError> { dir.loadApp("include \"#!\"") }.message)
    }

    @Test
    fun `commands run only where they are allowed`() {
        // An untrusted loader throws Disabled instead of running echo.
        assertFailsWith<ExecIncluder.Disabled> { dir.loadApp("include \"#!=app.name echo Hi\"") { untrusted = true } }
        val ignored = ConfigParseOptions.defaults().setIncluder(ExecIncluder(ExecIncluder.Mode.IGNORE))
        // In IGNORE mode the include is dropped, leaving a config equal to one that never had it.
        assertEquals(ConfigFactory.parseString("a = 1"), ConfigFactory.parseString("a = 1\ninclude \"#!echo b = 2\"", ignored))
    }
}
