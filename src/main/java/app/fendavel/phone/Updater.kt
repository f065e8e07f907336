package app.fendavel.phone

import android.app.Activity
import android.content.Context
import app.fendavel.phone.ui.About
import app.fendavel.phone.ui.Api
import app.fendavel.phone.ui.Host

/**
 * The header's version and update bar. check reads the app's own update feed (Gtr.url plus
 * About.updateFile(), as Shell and About do); install hands the update to About's download, which
 * resumes, checks the SHA-256 and opens the system installer.
 */
object Updater {
    enum class State { IDLE, DOWNLOADING, INSTALLING, FAILED }

    /** A newer version the feed offers. */
    class Update(val version: String)

    @Volatile var available: Update? = null
        private set
    @Volatile var state = State.IDLE
        private set

    /** This build's version name, or "dev" when the package has none. */
    fun current(ctx: Context): String =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "dev"

    /** Asks the feed for a newer version, then calls done on the main thread. An unanswered check
     *  keeps what the last one found. */
    fun check(ctx: Context, done: () -> Unit) {
        Api.get(Gtr.url + About.updateFile()) { j ->
            if (j != null) available = if (j.optString("url").isNotEmpty() && About.isNewer(j)) Update(About.version(j)) else null
            done()
        }
    }

    /** Downloads the update through About and opens the installer; changed runs on every state change. */
    fun install(act: Activity, u: Update, changed: () -> Unit) {
        fun set(s: State) { state = s; changed() }
        val about = About(act, (act as Host).k)
        about.ready = { set(State.INSTALLING); about.installReady() }
        about.failed = { set(State.FAILED) }
        // A verified file already waiting is installed at once.
        set(if (about.isReady) State.INSTALLING else State.DOWNLOADING)
        about.downloadNow()
    }
}
