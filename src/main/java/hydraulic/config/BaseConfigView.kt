package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigParseOptions
import hydraulic.utils.error.UserError
import java.io.FileNotFoundException
import java.time.Duration
import org.tinylog.Logger

/**
 * Base class for views that deal with unresolved sub-Configs.
 *
 * @param initialConfig the user's Hydraulic config, but unchecked against a reference or resolved against config defaults.
 * @param subPath the sub config within the initialConfig to process.
 * @param initialOrigin the origin of the config, default to be that of the configuration, but for subclasses where the
 *                      config changes as it is checked and resolved you should pass in the original origin. Only used
 *                      for error messages.
 * @param enhancer added to provide calculated defaults to config views in an orderly, layered fashion.
 */
abstract class BaseConfigView(initialConfig: Config,
                              private val subPath: String? = null,
                              protected val initialOrigin: ConfigOrigin = initialConfig.origin(),
                              private val enhancer: ConfigEnhancer? = null) {
    /**
     * Each subclass loads its own resource pair named after its simple class name, e.g.
     * "FooView.defaults.conf" and "FooView.validation.conf".
     */
    private val staticDefaults = load("defaults")
    private val validationReference = load("validation").resolve()
    /**
     * Extra configuration that was generated programmatically based on the user's initial configuration and this class's default
     * configuration. This extra config is used for calculating other parts of the percompile configuration.
     */
    private val extras: Config = if (enhancer != null) {
        // The sub path must be set before enhance runs, because enhance reads the partially
        // resolved config.
        enhancer.subPath = subPath
        // Extras are computed against user config over static defaults, but before extras exist,
        // so they cannot depend on themselves.
        val config = initialConfig.withFallback(staticDefaults)
        enhancer.enhance(config.getPartiallyResolved())
    } else {
        ConfigFactory.empty()
    }
    /**
     * The whole resolved configuration object: the user's config with the generated extra config taking priority, then
     * the statically defined defaults, all resolved.
     */
    val resolved: Config = postResolve(initialConfig.withFallback(extras).withFallback(staticDefaults).resolve())

    init {
        // Runs after postResolve, so subclass changes must still match the validation reference.
        resolved.checkValid(validationReference)
    }

    /**
     * [resolved] but restricted to the portion of the config tagged by the subpath. This will always be resolved, so the
     * extras can be used to reference other config nodes.
     */
    val config: Config = if (subPath != null) resolved.getConfig(subPath) else resolved

    /**
     * The initial config with the portion at the subpath replaced by [config], resolved.
     */
    val outerConfig: Config = if (subPath != null) initialConfig.withValue(subPath, config.root()).resolve() else config

    companion object {
        inline fun <T : Any?> rethrowErrors(fileName: String, function: () -> T): T {
            try {
                return function()
            } catch (e: UserError) {
                // Prefix the file name so the user knows which config file the error came from,
                // keeping the original cause.
                throw UserError(fileName + ": " + e.message, e.cause)
            } catch (e: ConfigException) {
                org.tinylog.kotlin.Logger.debug(e, "Config exception whilst parsing")
                var cause: Throwable = e
                // Walk down the chain only while the causes are ConfigExceptions, so the innermost
                // config error picks the branch below while the message still comes from the outer
                // exception.
                while (cause.cause is ConfigException) {
                    cause = cause.cause!!
                }
                // The outer message repeats the origin description as a prefix; it is stripped so
                // the user sees only the problem text.
                val errorMessage = e.message!!.removePrefix(e.origin()?.description() + ": ")
                val realCause = Exception(errorMessage, e)
                when (cause) {
                    is ConfigException.NotResolved -> throw cause
                    is ConfigException.Missing -> throw UserError(fileName + " is incomplete: " + errorMessage)
                    is ConfigException.BadValue -> if (cause.cause is UserError) {
                        // A UserError wrapped in BadValue already carries a user-facing message,
                        // so it is rethrown as is.
                        throw cause.cause!!
                    } else {
                        throw UserError(errorMessage)
                    }
                    is ConfigException.WrongType -> if (e.message!!.contains("has type list of LIST rather than list of STRING"))
                //noinspection ThrowInsideCatchBlockWhichIgnoresCaughtException
                        throw UserError("String list incorrectly contains another list: make sure to write `key += value` not `key += [value]`.", realCause)
                    else throw UserError("There is a type error in " + fileName + ".", e)
                    is ConfigException.IO ->
                        if (cause.cause !is FileNotFoundException) throw UserError("Could not load a config file: " + cause.cause!!.message)
                        else throw cause.cause!!
                    else -> throw UserError("There was a problem parsing " + fileName + ".", e)
                }
            }
        }
    }

    private fun load(suffix: String): Config {
        val fileName = javaClass.simpleName + "." + suffix + ".conf"
        val timedText = "Loading HOCON from $fileName"
        Logger.trace { "$timedText [starting]" }
        val now = System.nanoTime()
        try {
            // The origin is described as "Defaults" so errors from these files point there rather
            // than at a resource path.
            return ConfigFactory.parseResources(javaClass,
                    fileName,
                    ConfigParseOptions.defaults().setOriginDescription("Defaults"))
        } finally {
            Logger.trace { "$timedText [finished, took ${Duration.ofNanos(System.nanoTime() - now).toMillis()} msec]" }
        }
    }

    /**
     * Perform any post-resolving processing of the config. The default implementation simply returns the config unchanged.
     */
    protected open fun postResolve(config: Config): Config = config

    /**
     * Prints the whole outer config as JSON, not just the sub path.
     */
    override fun toString(): String {
        return outerConfig.json
    }
}
