/*
 * Tests VersionedConfigFileLoader with the example's converters: defaults files under the main
 * file, extra keys and redaction, picking a converter by schema version, writing a missing version
 * back, rejecting keys newer than the file's version, and the messages for bad files. The write
 * and loadApp helpers are shared with the other tests in this package.
 */
package hydraulic.config

import com.google.common.jimfs.Configuration
import com.google.common.jimfs.Jimfs
import hydraulic.config.VersionedConfigFileLoader.ConfigFromTheFuture
import hydraulic.config.VersionedConfigFileLoader.InvalidSchemaVersion
import hydraulic.config.VersionedConfigFileLoader.UnsupportedSchemaVersion
import hydraulic.config.example.AppView
import hydraulic.config.example.appConverters
import hydraulic.utils.error.UserError
import java.io.FileNotFoundException
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/**
 * Overwrites any earlier file of that name and returns its path, so the result can go straight to
 * load.
 */
fun Path.write(name: String, text: String): Path = resolve(name).apply { writeText(text) }

/**
 * Loads [text], written to app.conf in this directory, into the example's [AppView].
 */
fun Path.loadApp(text: String, configure: VersionedConfigFileLoader<AppView>.() -> Unit = {}) =
        VersionedConfigFileLoader<AppView>().apply(configure).load(appConverters, write("app.conf", text))

class VersionedConfigFileLoaderTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `loads a file over its defaults files`() {
        // defaults1 is passed before defaults2 and wins on version (1.1 over 2.2), while the main
        // file wins over both on name.
        val defaults1 = dir.write("defaults1.conf", "app { name = D1, version = \"1.1\", token = secret }")
        // path is set through a substitution of env.PATH, which the test expects to hold the
        // process's PATH.
        val defaults2 = dir.write("defaults2.conf", "app { version = \"2.2\", path = \${env.PATH} }")
        val main = dir.write("app.conf", "app { name = Main, fsname = main, build = main }\ntemp.scratch = 1")
        val loader = VersionedConfigFileLoader<AppView>().apply {
            // Extra keys win over the file: fsname becomes extra, although the file sets main.
            extraKeys["app.fsname"] = "extra"
            // The string null removes build from the result, as checked below.
            extraKeys["app.build"] = "null"
            keysToRedact += "app.token"
        }
        val (config, redacted) = loader.load(appConverters, main, defaults1, defaults2)
        assertEquals(listOf("Main", "1.1", "secret", System.getenv("PATH"), "extra"),
                listOf("name", "version", "token", "path", "fsname").map { config.getString("app.$it") })
        assertFalse(config.hasPath("app.build"))
        // Neither env, which only a substitution used, nor temp, which the main file sets, is left
        // in the result.
        assertFalse(config.hasPath("env") || config.hasPath("temp"))
        // Only the redacted copy hides the token; config above still holds secret.
        assertEquals("<redacted>", redacted.getString("app.token"))
        assertEquals("Main", redacted.getString("app.name"))

        // A path on an in-memory file system loads too, and Memory gives the derived fsname
        // memory.
        val memory = Jimfs.newFileSystem(Configuration.unix()).getPath("/app.conf").apply { writeText("app.name = Memory") }
        assertEquals("memory", VersionedConfigFileLoader.load(appConverters, memory).view.fsname)
        // A missing file surfaces as FileNotFoundException rather than as a UserError.
        assertFailsWith<FileNotFoundException> { VersionedConfigFileLoader.load(appConverters, dir.resolve("none.conf")) }
    }

    @Test
    fun `the schema version picks the converter`() {
        // Version 1 picks the first converter, which copies app.title into app.name.
        assertEquals("Old", dir.loadApp("schema-version = 1\napp.title = Old").view.name)
        assertEquals("New", dir.loadApp("schema-version = 2\napp.name = New").view.name)
        // A file without a version is read with the latest converter.
        assertEquals("New", dir.loadApp("app.name = New").view.name)
        // schemaVersionKey moves the version to another key.
        assertEquals("Old", dir.loadApp("version = 1\napp.title = Old") { schemaVersionKey = "version" }.view.name)
        // Version 3 lies beyond the two converters.
        assertFailsWith<ConfigFromTheFuture> { dir.loadApp("schema-version = 3\napp.name = New") }
        // A quoted "2" is invalid, and so is 0 below.
        assertFailsWith<InvalidSchemaVersion> { dir.loadApp("schema-version = \"2\"\napp.name = New") }
        assertFailsWith<InvalidSchemaVersion> { dir.loadApp("schema-version = 0\napp.name = New") }
        val file = dir.write("old.conf", "schema-version = 1\napp.title = Old")
        // A null in the list makes version 1 unsupported.
        assertFailsWith<UnsupportedSchemaVersion> { VersionedConfigFileLoader.load(listOf(null, ::AppView), file) }
    }

    @Test
    fun `a file without a schema version is given the latest`() {
        dir.loadApp("app.name = New") { addMissingSchemaVersion = true }
        // The latest version, 2, is appended after the file's text.
        assertEquals("app.name = New\nschema-version = 2\n", dir.resolve("app.conf").readText())
        dir.loadApp("schema-version = 1\napp.title = Old") { addMissingSchemaVersion = true }
        // A file that sets its version is left as it was.
        assertEquals("schema-version = 1\napp.title = Old", dir.resolve("app.conf").readText())
        val defaults = dir.write("defaults.conf", "schema-version = 1")
        VersionedConfigFileLoader<AppView>().apply { addMissingSchemaVersion = true }
                .load(appConverters, dir.write("app.conf", "app.name = New"), defaults)
        // Version 1 from the defaults file doesn't count: the main file still gets 2.
        assertEquals("app.name = New\nschema-version = 2\n", dir.resolve("app.conf").readText())
    }

    @Test
    fun `a key from a later schema version needs that version`() {
        val newKeys: VersionedConfigFileLoader<AppView>.() -> Unit = {
            checkForNewKeysCallback = { _, _ -> mapOf(2 to setOf("app.{token,icon.{mac,windows}}")) }
        }
        val e = assertFailsWith<UsingKeyFromFutureSchemaException> {
            dir.loadApp("schema-version = 1\napp { title = Old, icon.windows = x }", newKeys)
        }
        // The version-1 file sets app.icon.windows, so the exception names that key and version 2.
        assertEquals("app.icon.windows" to 2, e.key to e.version)
        // At version 2 the same key is accepted.
        assertEquals("x", dir.loadApp("schema-version = 2\napp { name = New, icon.windows = x }", newKeys).config.getString("app.icon.windows"))
    }

    @Test
    fun `config errors name the file`() {
        // An unclosed brace is a parse problem.
        assertEquals("There was a problem parsing app.conf.", assertFailsWith<UserError> { dir.loadApp("app {") }.message)
        // app set to a number instead of an object is a type error.
        assertEquals("There is a type error in app.conf.", assertFailsWith<UserError> { dir.loadApp("app = 5") }.message)
        val incomplete = assertFailsWith<UserError> { dir.loadApp("schema-version = 1") }.message!!
        // With only a version, the required app keys are missing.
        assertTrue(incomplete.startsWith("app.conf is incomplete: "), incomplete)
    }
}
