package hydraulic.utils.error

/**
 * An error whose message is meant for the user, telling what is wrong with their input rather than where the code
 * failed.
 */
class UserError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    companion object {
        /**
         * Throws a [UserError] with [message] when [condition] is false.
         */
        fun verify(condition: Boolean, message: String) {
            // The error has no cause; construct a UserError directly to keep one.
            if (!condition) throw UserError(message)
        }
    }
}
