package hydraulic.config

/**
 * The config sets [key], which came in schema version [version], higher than the file's own.
 */
class UsingKeyFromFutureSchemaException(val key: String, val version: Int)
    : Exception("The key $key needs schema version $version or higher.")
