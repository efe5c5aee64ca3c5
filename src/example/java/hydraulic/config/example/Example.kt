package hydraulic.config.example

import com.typesafe.config.Config
import com.typesafe.config.ConfigOrigin
import hydraulic.config.BaseConfigView
import hydraulic.config.ConfigEnhancer
import hydraulic.config.VersionedConfigFileLoader
import hydraulic.config.json
import java.nio.file.Path

/**
 * The "app" section of a config file, over the defaults in AppView.defaults.conf and checked against
 * AppView.validation.conf.
 */
class AppView(config: Config, origin: ConfigOrigin = config.origin())
    : BaseConfigView(config, "app", origin, AppEnhancer()) {
    val name: String = this.config.getString("name")
    val fsname: String = this.config.getString("fsname")
    val version: String = this.config.getString("version")
}

/**
 * Derives the app's file system name from its name, unless the config sets one.
 */
class AppEnhancer : ConfigEnhancer() {
    /**
     * Only spaces are replaced, so "Hello World" gives "hello-world" and other characters are kept
     * as they are.
     */
    override fun calculateDefaults() = derive("name", "fsname") { it.lowercase().replace(' ', '-') }
}

/**
 * One converter a schema version: version 1 called the app's name its title.
 */
val appConverters = listOf<(Config, ConfigOrigin) -> AppView>(
        { config, origin -> AppView(config.withValue("app.name", config.getValue("app.title")), origin) },
        ::AppView
)

/**
 * Loads the config file named on the command line, then prints the app's view and the whole config as it may be
 * logged.
 */
fun main(args: Array<String>) {
    val loader = VersionedConfigFileLoader<AppView>()
    // Only redactedConfig has this value replaced; result.view still holds the real token.
    loader.keysToRedact += "app.token"
    // The first argument is the config file; with no argument this throws.
    val result = loader.load(appConverters, Path.of(args[0]))
    println("${result.view.name} (${result.view.fsname}) ${result.view.version}:")
    println(result.view.config.json)
    println("Redacted config:")
    println(result.redactedConfig.json)
}
