/*
 * Picks the base address for data requests, preferring the main server and falling back to the
 * backup for an hour when only the backup answers. start runs a daemon thread that probes every
 * ten minutes, and failed triggers an extra probe at most once a minute. Both paths go through
 * look, which is synchronized so probes never overlap. The volatile fields let request threads see
 * the latest choice through url and swap, and a set test address overrides both servers.
 */
package app.fendavel.phone

import java.net.HttpURLConnection
import java.net.URL

/** Where the data comes from: the main server, or the backup when the main one cannot be reached. */
object Gtr {

    const val MAIN = "https://app.primary.example"
    const val BACKUP = "https://app.backup.example"

    /** A test site; when set, it is used instead of both servers. */
    @Volatile var test: String? = null

    /**
     * 0 means use the main server. A backup answer at time t sets this to t + 3,600,000, and url
     * returns BACKUP until then even without another probe.
     */
    @Volatile private var backupUntil = 0L   // on the backup until this time, then the main again
    @Volatile private var lastLook = 0L

    /** Clears the test site; [on] is not used. */
    fun useTest(on: Boolean) { test = null }

    /** Where the data comes from right now. */
    val url: String
        get() = test ?: if (System.currentTimeMillis() < backupUntil) BACKUP else MAIN

    /** While on the backup, points main links at the backup; otherwise points backup links at the main. */
    fun swap(u: String): String =
        if (url == BACKUP) u.replace(MAIN, BACKUP) else u.replace(BACKUP, MAIN)

    @Volatile private var started = false

    /** Checks the servers every ten minutes in the background. */
    fun start() {
        if (started) return
        started = true
        // The loop never ends, but as a daemon thread it does not keep the process alive. Its
        // forced checks ignore the one-minute limit.
        Thread {
            while (true) { look(force = true); Thread.sleep(10 * 60_000L) }
        }.apply { isDaemon = true; start() }
    }

    /** After a failed request: checks again, unless it checked within the last minute. */
    fun failed() {
        // A new thread keeps the network probe off the caller's thread. look's one-minute check
        // makes repeated failures cheap.
        Thread { look(force = false) }.apply { isDaemon = true; start() }
    }

    @Synchronized
    private fun look(force: Boolean) {
        val now = System.currentTimeMillis()
        // Example: failed at t and again at t+30 s, so the second call returns here.
        if (!force && now - lastLook < 60_000L) return
        lastLook = now
        when {
            // Once the main server answers, it is used again at once, even inside a backup hour.
            answers(MAIN) -> backupUntil = 0L
            // The time is taken after both probes, so the hour counts from when the backup
            // answered.
            answers(BACKUP) -> backupUntil = System.currentTimeMillis() + 60 * 60_000L
            // neither answers: keep the current choice
        }
    }

    // Whether the site answers with a status from 200 to 499.
    private fun answers(base: String): Boolean {
        return try {
            (URL("$base/dl/min.json").openConnection() as HttpURLConnection).run {
                try {
                    // Each probe is bounded by 8 s to connect and 8 s to read.
                    connectTimeout = 8000; readTimeout = 8000
                    val code = responseCode
                    // Any status from 200 to 499, 404 included, means the server is reachable. 5xx
                    // statuses and exceptions count as down.
                    code in 200..499
                } finally {
                    disconnect()
                }
            }
        } catch (_: Exception) { false }
    }
}
