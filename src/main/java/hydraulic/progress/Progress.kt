package hydraulic.progress

import hydraulic.types.progress.Progress

/**
 * A consumer that drops what it is told.
 */
object IgnoreProgress : Progress.Consumer {
    override fun report(progress: Progress) {}
}

/**
 * Runs [block] as the task [label], whose progress can't be measured: the consumer is told that it started and that
 * it ended, also when the block throws.
 */
fun <T> Progress.Consumer.indeterminate(label: String, block: () -> T): T {
    report(Progress(label, done = false))
    try {
        return block()
    } finally {
        // Reported in finally, so the end is reported before an exception from the block goes on.
        report(Progress(label, done = true))
    }
}
