/*
 * Counts reconnect attempts: the caller marks streaming when a connection reaches the stream and
 * asks shouldRetry when one ends. A stream that lasted at least a minute clears the count, so only
 * quick successive drops use up the three tries.
 */
package app.fendavel.phone.run

/**
 * Reconnect policy: after a connection dropped while streaming, try again up to
 * [TRIES] times; a stream that held up for [STABLE_AFTER_MS] clears the count.
 */
class Reconnect {
    /** Reconnects attempted since the count was last cleared. */
    var used = 0
        private set
    private var streamingSince: Long? = null

    /** The attempt made it all the way through setup and into the stream. */
    fun streaming(now: Long) { streamingSince = now }

    /**
     * A connection dropped at [now]; returns whether to reconnect. A connection
     * that never streamed is only retried while a retry series is already running.
     */
    fun shouldRetry(dropped: Boolean, wasStreaming: Boolean, now: Long): Boolean {
        // E.g. streaming from 0 to 60000 clears used, but ending at 59999 keeps it.
        if (streamingSince?.let { now - it >= STABLE_AFTER_MS } == true) used = 0
        streamingSince = null
        // A connection that never streamed is retried only when used is already above zero.
        if (!dropped || !wasStreaming && used == 0) return false
        // The fourth quick drop in a row gets false.
        if (used >= TRIES) return false
        used += 1
        return true
    }

    /** Forget the count. */
    fun reset() {
        used = 0
        streamingSince = null
    }

    companion object {
        const val TRIES = 3
        const val DELAY_MS = 3_000L
        /** Streaming this long clears the retry count. */
        const val STABLE_AFTER_MS = 60_000L
    }
}
