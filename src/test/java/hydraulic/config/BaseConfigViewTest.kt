/*
 * Tests the config views by writing app.conf into a fresh temporary directory with loadApp and
 * checking the view that comes back: the defaults under its section, what derive fills in, and the
 * UserError messages for bad input.
 */
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigOrigin
import hydraulic.config.example.AppEnhancer
import hydraulic.utils.error.UserError
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import org.junit.jupiter.api.io.TempDir

/**
 * A view with a null section, so its config is the whole file; it shares AppEnhancer, and the test
 * below expects the fsname rule to work on top-level keys.
 */
class RootView(config: Config, origin: ConfigOrigin) : BaseConfigView(config, null, origin, AppEnhancer())

class BaseConfigViewTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `a view reads its section over its defaults and validates it`() {
        val view = dir.loadApp("app.name = Hello\nother = 1").view
        // The file sets no version, so 1.0 comes from the section's defaults.
        assertEquals("1.0", view.version)
        // The view's config holds only the app section, yet its string form still carries the rest
        // of the file, since other parses back from it.
        assertFalse(view.config.hasPath("other"))
        assertEquals(1, ConfigFactory.parseString(view.toString()).getInt("other"))
        // A file that sets title instead of name is rejected, and the message names only the file.
        assertEquals("There was a problem parsing app.conf.",
                assertFailsWith<UserError> { dir.loadApp("app.title = Hello") }.message)
    }

    @Test
    fun `derive computes a value that the config does not set`() {
        assertEquals("hello-world", dir.loadApp("app.name = Hello World").view.fsname)
        assertEquals("custom", dir.loadApp("app { name = Hello World, fsname = custom }").view.fsname)
        // The name C:\Apps\Say "Hi" is lowercased and its space becomes a dash, which gives
        // c:\apps\say-"hi"; backslashes and quotes pass through unchanged.
        assertEquals("c:\\apps\\say-\"hi\"", dir.loadApp("app.name = \"C:\\\\Apps\\\\Say \\\"Hi\\\"\"").view.fsname)
        val root = VersionedConfigFileLoader.load(::RootView, dir.write("root.conf", "name = Hello World"))
        assertEquals("hello-world", root.config.getString("fsname"))
    }

    @Test
    fun `a value that derive can't resolve is a user error`() {
        // ${missing} has no value, so the name that derive reads can't be resolved.
        val e = assertFailsWith<UserError> { dir.loadApp("app.name = \${missing}") }
        // Only the first three lines are checked: the file, then bullets for the substitution and
        // a hint.
        assertEquals(listOf("app.conf: Default values can't be resolved.", "• Substitution not resolved: \${missing}",
                "• Make sure you've filled out the mandatory fields."), e.message!!.lines().take(3))
    }
}
