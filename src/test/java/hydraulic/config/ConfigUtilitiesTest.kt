/*
 * Checks extensions on Typesafe Config: rendering as indented JSON, one-line JSON and flat
 * properties, re-rendering comments, partial resolution, and setting values from Kotlin maps.
 */
package hydraulic.config

import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ConfigUtilitiesTest {
    @Test
    fun `a config renders as JSON and as flat properties`() {
        val config = ConfigFactory.parseString("b.c = [1, 2]\na = x")
        // Keys come out sorted, with a before b, indented by four spaces and ending in a newline.
        assertEquals("{\n    \"a\" : \"x\",\n    \"b\" : {\n        \"c\" : [\n            1,\n            2\n        ]\n    }\n}\n",
                config.json)
        assertEquals("""{"a":"x","b":{"c":[1,2]}}""", config.jsonOneLine)
        // Nested objects flatten to dotted keys, while lists stay inline.
        assertEquals("a = \"x\"\nb.c = [1,2]", config.renderToFlatProperties())
    }

    @Test
    fun `comments render so that they parse again`() {
        val comments = StringBuilder().also { ConfigFactory.parseString("#  note \n#\na = 1").getValue("a").commentsTo(it) }
        // The extra spaces around note are trimmed, and the empty comment stays a bare #.
        assertEquals("# note\n#\n", comments.toString())
    }

    @Test
    fun `a config resolves partially and takes plain values`() {
        // c resolves through d, while a, whose b is missing, stays unresolved without failing the
        // whole config.
        val config = ConfigFactory.parseString("a = \${b}\nc = \${d}\nd = 1").getPartiallyResolved()
        assertEquals(1, config.getInt("c"))
        assertFailsWith<ConfigException.NotResolved> { config.getString("a") }
        assertEquals(mapOf("x" to 1), config.withValue("e", mapOf("x" to 1)).getObject("e").unwrapped())
    }
}
