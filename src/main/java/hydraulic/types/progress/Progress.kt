package hydraulic.types.progress

/**
 * A report on a labelled task: it has started, or, once [done], it has ended. No fraction of the work is known.
 */
data class Progress(val label: String, val done: Boolean) {
    /**
     * Is told how tasks progress.
     */
    fun interface Consumer {
        /**
         * As a fun interface it can be given as a lambda, as in Progress.Consumer { ... }.
         */
        fun report(progress: Progress)
    }

    /**
     * Something that can report its progress to a [Consumer].
     */
    interface Trackable {
        fun trackProgressWith(consumer: Consumer): Trackable
    }
}
