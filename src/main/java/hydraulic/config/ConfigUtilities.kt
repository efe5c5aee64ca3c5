@file:JvmName("ConfigUtilities")

package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigRenderOptions
import com.typesafe.config.ConfigResolveOptions
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueFactory
import hydraulic.kotlin.utils.text.joinToLines

// Set of utility functions for working with configurations

val Config.json: String
    get() = root().render(ConfigRenderOptions.concise().setFormatted(true))

val Config.jsonOneLine: String
    get() = root().render(ConfigRenderOptions.concise())


/**
 * Resolves the config when there are missing or unresolvable substitutions, producing a config with partially
 * resolved values.
 */
fun Config.getPartiallyResolved(): Config {
    // Unresolved substitutions stay in place instead of throwing. Reading one later raises
    // ConfigException.NotResolved, which derive relies on.
    return resolve(ConfigResolveOptions.defaults().setAllowUnresolved(true))
}

/**
 * Creates a string representation of a `Config` with a single property per line, sorted, with each value rendered
 * in concise form.
 */
fun Config.renderToFlatProperties(): String {
    // entrySet lists only leaf paths, so nested objects flatten to dotted keys. Sorting keeps the
    // log stable.
    return entrySet().map { "${it.key} = ${it.value.render(ConfigRenderOptions.concise())}" }.sorted().joinToLines()
}

/**
 * Renders the comments from a [ConfigValue] into the [StringBuilder]. If the comment is blank we render just a hash
 * symbol followed by a newline, to keep the comment alive on re-parsing.
 */
fun ConfigValue.commentsTo(sb: StringBuilder) {
    origin().comments().forEach {
        sb.append("#")
        // A comment " note " becomes "# note". A blank one becomes a bare "#".
        if (it.isNotBlank()) sb.append(" ").append(it.trim())
        sb.append('\n')
    }
}
/**
 * fromAnyRef converts plain values, maps and lists into config values.
 */
fun Config.withValue(path: String, value: Any): Config = withValue(path, ConfigValueFactory.fromAnyRef(value))
