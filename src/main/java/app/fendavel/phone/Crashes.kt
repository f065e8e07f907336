/*
 * Keeps a crash report across the death of the process that crashed. install wraps the default
 * uncaught-exception handler so that a dying thread first writes a header and stack trace to a
 * file in app storage, then passes the exception on. A later call to take reads and deletes that
 * file. From API 30, take also looks at the system's recorded process exits newer than a stored
 * timestamp, counting crashes, native crashes and ANRs. header and describe build the text both
 * paths share. Deleting the file and moving the timestamp forward keep a report from being
 * returned twice.
 */
package app.fendavel.phone

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.util.Date

/** A crash log that outlives the process that wrote it. */
object Crashes {

    private const val FILE = "last-crash.txt"
    private const val PREFS = "crashes"
    private const val SEEN = "seen"

    /**
     * Only these three exit reasons count as reports. Below API 30 the set is empty and the
     * ApplicationExitInfo constants are never read.
     */
    private val REASONS = if (Build.VERSION.SDK_INT >= 30)
        setOf(
            ApplicationExitInfo.REASON_CRASH,
            ApplicationExitInfo.REASON_CRASH_NATIVE,
            ApplicationExitInfo.REASON_ANR,
        )
    else emptySet()

    fun install(ctx: Context) {
        // The handler holds the application context for the rest of the process, so an Activity
        // passed in is not kept alive.
        val app = ctx.applicationContext
        // The earlier handler is saved and called after the write, so whatever handling existed
        // before still runs.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                // This replaces any older report. All failures are swallowed so the handler never
                // throws before passing the exception on.
                File(app.filesDir, FILE).writeText(header(app) + "Thread: ${t.name}\n\n" + Log.getStackTraceString(e))
            } catch (_: Throwable) {}
            previous?.uncaughtException(t, e)
            Unit
        }
    }

    fun take(ctx: Context): String? {
        val file = File(ctx.filesDir, FILE)
        // A missing or unreadable file gives null.
        val inApp = try { if (file.exists()) file.readText() else null } catch (_: Exception) { null }
        // The file is deleted whether or not it could be read, so a report is handed out once.
        file.delete()
        if (Build.VERSION.SDK_INT >= 30) {
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // seen is the newest exit timestamp already handled. It is 0 at first, so every
            // matching record qualifies then.
            val seen = prefs.getLong(SEEN, 0L)
            val exitInfo = try {
                ctx.getSystemService(ActivityManager::class.java)
                    ?.getHistoricalProcessExitReasons(null, 0, 10) ?: emptyList()
            } catch (_: Exception) { emptyList() }
            // The list comes newest first, so this picks the latest unseen crash. Example:
            // seen=1000 with records at 3000 (not a crash) and 2000 (crash) picks 2000.
            val newest = exitInfo.firstOrNull { it.timestamp > seen && it.reason in REASONS }
            // A report written by the crash handler wins over the system's record.
            val report = inApp ?: newest?.let { header(ctx) + describe(it) }
            // seen moves to the newest timestamp in the list even when that record was not a crash
            // or the file report won. maxOf stops it going backward. In the example above it saves
            // 3000.
            exitInfo.maxOfOrNull { it.timestamp }?.let { prefs.edit().putLong(SEEN, maxOf(it, seen)).apply() }
            return report
        }
        return inApp
    }

    private fun describe(e: ApplicationExitInfo): String {
        // This guard keeps the ApplicationExitInfo calls below from running on older versions.
        if (Build.VERSION.SDK_INT < 30) return ""
        val how = when (e.reason) {
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "native crash"
            ApplicationExitInfo.REASON_ANR -> "not responding (ANR)"
            else -> "crash"
        }
        // Date prints the exit time in the device's local time zone.
        val out = StringBuilder("Ended by: ${how}, ${Date(e.timestamp)}\nProcess: ${e.processName}\n")
        e.description?.let { out.append("Description: ").append(it).append('\n') }
        // From Android 12 on, a native crash comes with its tombstone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && e.reason == ApplicationExitInfo.REASON_CRASH_NATIVE) {
            try {
                // The trace stream may be null. Only a non-null result from Tombstone.describe is
                // appended, and any failure leaves the tombstone out.
                e.traceInputStream?.use { stream ->
                    Tombstone.describe(stream.readBytes())?.let { out.append('\n').append(it) }
                }
            } catch (_: Exception) {}
        }
        if (e.reason == ApplicationExitInfo.REASON_ANR)
            // An ANR trace is read as text and cut to its first 20,000 characters to keep the
            // report bounded.
            try { e.traceInputStream?.bufferedReader()?.use { out.append('\n').append(it.readText().take(20_000)) } } catch (_: Exception) {}
        return out.toString()
    }

    private fun header(ctx: Context): String {
        // The version shows as "?" when the package lookup throws.
        val v = try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName } catch (_: Exception) { "?" }
        return "VI Translator $v (play)\n" +
            "Phone: ${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE}), Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n" +
            "ABIs: ${Build.SUPPORTED_ABIS.joinToString()}\n"
    }
}
