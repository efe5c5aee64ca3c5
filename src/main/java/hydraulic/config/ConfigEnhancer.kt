package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigUtil
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.utils.error.UserError
import org.tinylog.kotlin.Logger
import java.util.Locale

/**
 * Helps compute default and derived values from the inputs specified in the base config input. Values that depend on
 * a specific app or stack in the inputs are computed here in Kotlin rather than with HOCON substitutions.
 */
@Suppress("MemberVisibilityCanBePrivate")
abstract class ConfigEnhancer {
    protected val additionalKeys = hashMapOf<String, String>()
    protected val additionalConfig = StringBuilder()
    protected lateinit var config: Config
    lateinit var rootConfig: Config
    var subPath: String? = null

    /**
     * Computes a derived value, if the destination key isn't set in the configuration. If [block] returns null,
     * nothing is stored.
     */
    protected fun derive(src: String, dest: String, block: (String) -> String?) {
        // If src is itself an unresolved substitution, the lookup is retried against the base
        // config layered over the values computed so far. Base entries still win.
        val (configValue, configSnapshotToUse) = try {
            Pair(config.hasPath(src).let { if (it) config.getString(src) else null }, config)
        } catch (e: ConfigException.NotResolved) {
            // We're being asked to derive a value from an entry that itself is defaulted/calculated. That's fine,
            // assuming that whatever we're reading has been assigned previously by the enhancer, which it should have.
            val extendedConfig = config.withFallback(parseAdditionalKeysToConfig()).getPartiallyResolved()
            Pair(extendedConfig.hasPath(src).let { if (it) extendedConfig.getString(src) else null }, extendedConfig)
        }
        val calculatedValue = additionalKeys[src]
        // A value from the config takes priority over one computed earlier in this run.
        val s = configValue ?: calculatedValue

        // Include any calculated config values from this run, since they won't even be in the base config
        if (s != null && !configSnapshotToUse.hasPath(dest) && dest !in additionalKeys) {
            // First writer wins: an explicit dest in the config or an earlier computed value is
            // never overwritten. A null from block stores nothing.
            additionalKeys[dest] = block(s) ?: return
        }
    }

    abstract fun calculateDefaults()

    fun enhance(baseConfig: Config): Config {
        // Resolved partially so that references to values not yet computed don't fail before
        // calculateDefaults runs.
        rootConfig = baseConfig.getPartiallyResolved()
        // Keys in additionalKeys are relative to subPath; they are prefixed with it only when
        // parsed.
        config = if (subPath == null) rootConfig else rootConfig.getObject(subPath!!).toConfig()

        try {
            calculateDefaults()
        } catch (e: ConfigException.NotResolved) {
            Logger.debug(e) { "Error whilst calculating config defaults. Raw config is:\n${baseConfig.json}" }
            throw UserError("Default values can't be resolved.\n" + bulletedList(buildList {
                add("Make sure you've filled out the mandatory fields.")
                add("Check that your inputs list doesn't indirectly depend on a value being calculated from it.")
                add("Try setting auto-calculated values like app.fsname or app.version explicitly.")

                // TODO: It would be great if we could parse the single message more structurally instead of doing the
                //       string substitution. Can also apply for the messages with allowUnresolved were used.
                val unresolvedSubstitutionPrefix = "substitution not resolved: "
                // A null message gives -1, so only the generic hints are shown.
                val substitutionExpressionStart = e.message?.indexOf(unresolvedSubstitutionPrefix) ?: -1
                if (substitutionExpressionStart >= 0) {
                    // For example "...substitution not resolved: ConfigReference(${app.x})"
                    // becomes "Substitution not resolved: ${app.x}".
                    val expr = e.message!!.substring(substitutionExpressionStart)
                            .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
                            .replace("ConfigReference(", "")
                            .removeSuffix(")")
                    // Put first so the specific failing expression heads the list.
                    add(0, expr)
                }
            }))
        } catch (e: Exception) {
            Logger.debug { "Error whilst calculating config defaults. Raw config is:\n${baseConfig.json}" }
            throw e
        }
        try {
            // The result holds only computed values, not the base config; callers layer it
            // themselves.
            return parseAdditionalKeysToConfig().also {
                if (it.entrySet().isNotEmpty()) {
                    Logger.debug { "Computed additional config values:\n${it.renderToFlatProperties()}" }
                }
            }
        } catch (e: ConfigException.UnresolvedSubstitution) {
            throw UserError("Unable to resolve a substitution, make sure the path is absolute not relative: ${e.message!!.substringAfterLast(':').trim()}")
        }
    }

    private fun parseAdditionalKeysToConfig(): Config {
        val prefix = subPath?.let { "$it." } ?: ""
        val lines = additionalKeys.map { (k, v) ->
            // TODO: Check for any value other than a String (want int, list, object etc)
            if ((v.startsWith("[") && v.endsWith("]")) || v == "null" || v == "true" || v == "false" || v.toIntOrNull() != null) {
                "$prefix$k = $v"
            } else {
                "$prefix$k = ${ConfigUtil.quoteString(v)}"
            }
        }
        // Lines are sorted for stable output. additionalConfig comes later, so under HOCON's
        // later-wins rule it overrides keys set here.
        return ConfigFactory.parseString(
                lines.sorted().joinToLines() + "\n\n" + additionalConfig,
                ConfigParseOptions.defaults().setOriginDescription("Calculated defaults")
        )
    }
}
