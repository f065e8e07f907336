/*
 * Collects crash and hang evidence and posts it to a report server, either on the next launch or
 * when the user asks. install runs first, from Application.onCreate: it records this process's
 * PID, starts a watchdog thread and hooks the uncaught-exception handler, and the last two write
 * into crash.txt. onStart later reads that file together with the system's exit records and passes
 * what qualifies to send, which also attaches logcat and chiaki.log. manual builds a live-state
 * snapshot instead and returns the server's id to a main-thread callback. The SharedPreferences
 * keys "pids" and "exit_seen" carry state between launches.
 */
package app.fendavel.phone.ui

import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import app.fendavel.phone.App
import app.fendavel.phone.Gtr
import app.fendavel.phone.Prefs
import app.fendavel.phone.Tls
import app.fendavel.phone.run.DevKey
import app.fendavel.phone.run.Dub
import app.fendavel.phone.run.Live
import app.fendavel.phone.run.Offline
import app.fendavel.phone.run.Storage
import app.fendavel.phone.run.TranslateService
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

// Bug reporting.
//
//   * Crashes survive process death. An uncaught Java exception writes its stack trace to
//     crash.txt; a main-thread watchdog does the same for hangs that never throw. Both embed
//     the app version, so entries written by another build are left out of the report.
//   * A native crash cannot be caught in-process. Android records it instead:
//     getHistoricalProcessExitReasons returns it, and it is read and sent on the next launch.
//     Only entries newer than the install are sent.
//   * A manual report sends the phone's own logs and current state.
object Reports {

    private fun crashFile(ctx: Context) = File(ctx.filesDir, "crash.txt")

    // Remembers the PIDs of the last 20 process starts of this app.
    private fun markStarted(ctx: Application) {
        // The list is kept as a comma-joined string; blank pieces come from the empty default and
        // are dropped.
        val p = ctx.getSharedPreferences("gamefa", Context.MODE_PRIVATE)
        // Keeping the last 19 and adding the current PID caps the list at 20. For example, 25
        // stored PIDs become the newest 19 plus this one.
        val pids = (p.getString("pids", "") ?: "").split(',').filter { it.isNotBlank() }
            .takeLast(19) + android.os.Process.myPid().toString()
        p.edit().putString("pids", pids.joinToString(",")).apply()
    }

    // Call from Application.onCreate.
    fun install(app: Application) {
        // The PID is recorded before anything else, so a process that dies early can still have
        // its ANR record matched in pending.
        markStarted(app)
        watchdog(app)
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        // appendText keeps any earlier hang entries in the file, as the watchdog does. The
        // version tag in the header line is what pending filters on.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                crashFile(app).appendText("Java crash in thread ${t.name} at ${Date()} (v0.6.10)\n${Log.getStackTraceString(e)}")
            } catch (_: Exception) {
            }
            // The previous handler is called afterwards so the platform's usual crash handling
            // still runs after the trace is written.
            prev?.uncaughtException(t, e)
        }
    }

    // Detect a main-thread hang. A worker posts a heartbeat to the main looper once a second;
    // while the heartbeat stays unrun the waiting time adds up, and past 5 s the main thread's
    // stack is captured once per hang. A sleep that itself took over 3 s (device asleep) or a
    // heartbeat that did run resets the count.
    private fun watchdog(app: Application) {
        val main = Handler(Looper.getMainLooper())
        val beat = AtomicInteger(0)
        val watchdog = Thread {
            var sequence = 0
            var sent = 0
            var streak = 0L
            while (true) {
                sequence++
                val posted = sequence
                // Each beat stores its own sequence number. A late-running older beat leaves beat
                // below the current sequence, so the thread still counts as stuck.
                main.post { beat.set(posted) }   // the runnable runs only if the UI thread is free
                val slept = SystemClock.uptimeMillis()
                try { Thread.sleep(1000) } catch (_: InterruptedException) { return@Thread }
                // Uptime does not advance in deep sleep, so a large gap here means the sleep
                // itself was delayed, not that the UI was blocked.
                val elapsed = SystemClock.uptimeMillis() - slept
                if (elapsed > 3000 || beat.get() >= sequence) { streak = 0; sent = 0; continue }
                streak += elapsed
                // At one-second steps, streak is about 1000 after the first missed beat and passes
                // 5000 on the sixth, so a hang is logged after roughly six seconds. sent stops
                // repeat entries until a beat runs again.
                if (streak > 5000 && sent == 0) {
                    try {
                        // Only the top 40 frames are kept, and every frame after the first is
                        // prefixed so the block reads like a stack trace.
                        val stack = Looper.getMainLooper().thread.stackTrace
                            .take(40).joinToString("\n\tat ")
                        crashFile(app).appendText("Main thread stuck ${streak / 1000} s at ${Date()} (v0.6.10):\n\tat $stack\n\n")
                    } catch (_: Exception) {
                    }
                    sent = 1
                }
            }
        }
        // As a daemon the thread does not keep the process alive, and it exits only if
        // interrupted.
        watchdog.isDaemon = true
        watchdog.name = "gfa-watchdog"
        watchdog.start()
    }

    // Call on launch: send any pending crash / hang / abnormal exit.
    fun onStart(ctx: Context) {
        Thread {
            try {
                // This runs on a background thread because pending reads files and performs a
                // network call. Any exception is only logged.
                pending(ctx)
            } catch (e: Exception) {
                Log.w("Reports", "pending", e)
            }
        }.start()
    }

    // Build the pending report. Two tests keep a previous build's crashes out of it:
    //   • a crash only counts while it carries the current app version,
    //   • an ANR exit only counts when its PID is one this app recorded at start.
    // crash.txt is cleared only once the server has taken the report.
    private fun pending(ctx: Context) {
        val out = StringBuilder()

        val f = crashFile(ctx)
        if (f.exists()) {
            // The lookahead split cuts before each entry header without consuming it, so every
            // chunk still starts with its own header line and can be checked for the version tag.
            val fresh = f.readText().split(Regex("(?m)^(?=Main thread stuck |Java crash in thread )"))
                .filter { it.isNotBlank() }.filter { it.lineSequence().first().contains("(v0.6.10)") }
            // Only the first 40 000 characters of the matching entries are kept.
            if (fresh.isNotEmpty()) out.append(fresh.joinToString("").take(40_000)).append("\n\n")
        }

        // Time of this install or update; exit records older than it are not sent.
        val installed = try {
            // If this fails, installed is 0, so no exit record is excluded by age.
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).lastUpdateTime
        } catch (_: Exception) {
            0L
        }
        val prefs = ctx.getSharedPreferences("gamefa", Context.MODE_PRIVATE)
        var seen = prefs.getLong("exit_seen", 0)   // newest record already inspected

        if (Build.VERSION.SDK_INT >= 30) {
            val am = ctx.getSystemService(ActivityManager::class.java)
            // 4/5/6/7 = crash / native crash / ANR / initialization failure.
            val death = setOf(ApplicationExitInfo.REASON_CRASH, ApplicationExitInfo.REASON_CRASH_NATIVE, ApplicationExitInfo.REASON_ANR, ApplicationExitInfo.REASON_INITIALIZATION_FAILURE)
            // An ANR is sent only for a PID recorded by markStarted.
            val ours = (prefs.getString("pids", "") ?: "").split(',').toSet()
            // A pid of 0 asks for records of any process of the package, and at most 5 are
            // returned.
            val exits = am?.getHistoricalProcessExitReasons(ctx.packageName, 0, 5) ?: emptyList()
            // Sorting oldest first lets seen rise step by step, so each record is inspected only
            // once across launches.
            for (e in exits.sortedBy { it.timestamp }) {
                if (e.timestamp <= seen) continue
                // seen advances even for records skipped below, so a non-fatal or old exit is
                // never looked at again.
                seen = maxOf(seen, e.timestamp)
                if (e.reason !in death || e.timestamp < installed) continue
                // A crash, native crash or initialization failure newer than the install is sent
                // whatever its PID. Only ANRs must match a PID stored in "pids".
                if (e.reason == ApplicationExitInfo.REASON_ANR && e.pid.toString() !in ours) continue
                out.append("Exit: reason=${e.reason} status=${e.status} at ${Date(e.timestamp)} process=${e.processName}\n${e.description ?: ""}\n")
                if (Build.VERSION.SDK_INT >= 31) {
                    // Attach the trace Android kept for this exit, if any.
                    try {
                        // The trace is cut to 40 000 bytes before decoding, so a multi-byte
                        // character at the cut may be garbled.
                        e.traceInputStream?.use { it.readBytes().take(40_000).toByteArray().let { b -> out.append(String(b)).append("\n") } }
                    } catch (_: Exception) {
                    }
                }
            }
            // seen is stored whether or not the upload below succeeds.
            prefs.edit().putLong("exit_seen", seen).apply()
        }

        // With nothing to send, crash.txt is still deleted, which also discards entries from other
        // builds that were filtered out above.
        if (out.isEmpty()) { f.delete(); return }
        // Only after the server has the report is it cleared, so a failed upload keeps the trace.
        if (send(ctx, "crash", out.toString()) != null) f.delete()
    }

    // Result dialog after a report was sent; shows the server's tracking code on success.
    fun sentDialog(ctx: Context, id: String?) {
        // Any exception while building or showing the dialog is swallowed. The title and message
        // depend only on whether id is null.
        try {
            AlertDialog.Builder(ctx)
                .setTitle(if (id != null) "✓ ارسال شد" else "ارسال نشد")
                .setMessage(
                    if (id != null) "پیام شما با موفقیت به پشتیبانی نوآپ ارسال شد.\nجواب در «پیام به پشتیبانی» › «تاریخچهٔ جواب‌های پشتیبانی» می‌آید.\n\nکد پیگیری: $id"
                    else "پیام ارسال نشد. اینترنت را بررسی کنید و دوباره «ارسال به پشتیبانی» را بزنید."
                )
                .setPositiveButton("باشه", null).show()
        } catch (_: Exception) {
        }
    }

    // Manual report: send the phone's logcat + logs + current config. kind: "manual", or
    // "support" when the user wrote a non-empty `message`.
    // done(id) receives the server's tracking code (null = failed) on the main thread,
    // so the caller can show a dialog directly.
    fun manual(ctx: Context, note: String, message: String = "", done: (String?) -> Unit) {
        // The handler is created on the calling thread's side but always targets the main looper,
        // so done runs on the UI thread wherever manual was called from.
        val main = Handler(Looper.getMainLooper())
        Thread {
            // Snapshot of the core's live state.
            val snapshot = StringBuilder().apply {
                append("Note: ").append(note).append('\n')
                append("Live: ").append(Live.state).append(' ').append(Live.detail ?: "").append('\n')
                append("Core status: ").append(Gamefa.coreStatus ?: "").append('\n')
                Setup.checks(ctx).forEach { append(if (it.ok) "OK   " else "FAIL ").append(it.title).append('\n') }
                append("Offline mode: ").append(Offline.isOffline(ctx)).append('\n')
                try {
                    append("Core perf: ").append(App.core.perfJson().take(3000)).append('\n')
                    // The libre key is never copied into the report. Only whether it is non-empty
                    // is recorded.
                    val c = JSONObject(App.core.configJson())
                    append("Core: profile=").append(c.optString("profile"))
                        .append(" lang=").append(c.optString("target_lang"))
                        .append(" engine=").append(c.optString("engine"))
                        .append(" url=").append(c.optString("libre_url"))
                        .append(" key=").append(if (c.optString("libre_key").isNotEmpty()) "set" else "none").append('\n')
                    val areas = c.optJSONArray("areas")
                    append("Areas: ").append(
                        (0 until (areas?.length() ?: 0)).mapNotNull { areas?.optJSONObject(it) }
                            .joinToString(" ") { "${it.optString("id")}${if (it.optBoolean("enabled")) "+" else "-"}@${it.optDouble("x")},${it.optDouble("y")},${it.optDouble("w")},${it.optDouble("h")}" }
                    ).append('\n')
                } catch (e: Exception) { append("Core: ? ").append(e.javaClass.simpleName).append(' ').append(e.message?.take(200)).append('\n') }
                append("Phone key: ").append(DevKey.problem.ifEmpty { "ok/none" }).append('\n')
                append("Console: ").append(Prefs(ctx).console)
                    .append(if (Prefs(ctx).xboxWebPlayer) " (xbox web)" else " (xbox own)")
                    .append("\nTLS: ").append(Tls.state)
                    .append("\nPS5 search: ").append(TranslateService.searchLog)
                    .append("\nDub: ").append(Dub.status())
                    .append('\n')
                // Recent asks recorded by Offline.
                Offline.lastAsks.forEach { append("Ask: ").append(it).append('\n') }
                try {
                    val tvs = App.core.pairedTvs()
                    append("TVs: ").append(tvs.size).append(if (tvShowing) " (showing)" else "").append('\n')
                    tvs.forEach {
                        append("TV: ").append(it.name).append(
                            when (it.online) {
                                true -> " online"
                                false -> " offline"
                                null -> ""
                            }
                        ).append('\n')
                    }
                } catch (e: Exception) { append("TVs: ? ").append(e.javaClass.simpleName).append('\n') }
            }.toString()
            val result = try {
                // A non-empty message turns the kind into "support". A failure in send or in the
                // snapshot upload yields null for done.
                send(ctx, if (message.isNotEmpty()) "support" else "manual", snapshot, message)
            } catch (_: Exception) {
                null
            }
            main.post { done(result) }
        }.start()
    }

    // Recent logcat with noisy system tags silenced; only the tail is kept.
    private fun logcat(): String = try {
        // -d dumps the buffer and exits, -t 1500 limits it to the last 1500 lines, and each tag:S
        // silences that tag while *:V keeps everything else. The output is then cut to its final
        // 90 000 characters.
        Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-t", "1500", "-v", "time",
            "InsetsSource:S", "InsetsController:S", "MIUIInput:S", "ViewRootImplStubImpl:S",
            "VRI[MainActivity]:S", "ViewRootImpl:S", "DecorViewImmersiveImpl:S",
            "ForceDarkHelperStubImpl:S", "BLASTBufferQueue:S", "BufferQueueConsumer:S",
            "SpannableStringBuilder:S", "OpenGLRenderer:S", "MiResource:S",
            "FilePhenotypeFlags:S", "*:V"))
            .inputStream.bufferedReader().use { it.readText() }.takeLast(90_000)
    } catch (e: Exception) {
        "(logcat: ${e.message})"
    }

    // The last 250 lines of chiaki.log from the cache directory.
    private fun chiakiLog(ctx: Context): String = try {
        val f = File(ctx.cacheDir, "chiaki.log")
        // Only the last 250 entries returned by Storage.tail are joined, one per line.
        if (f.exists()) Storage.tail(f, 60_000).takeLast(250).joinToString("\n") else "(no chiaki.log)"
    } catch (e: Exception) {
        "(chiaki.log: ${e.message})"
    }

    // Extra device details for the model name: a 32-bit marker and the total RAM.
    fun phoneKind(ctx: Context): String {
        // A device with no 64-bit ABIs gets the marker; otherwise this part is empty.
        val bits = if (Build.SUPPORTED_64_BIT_ABIS.isEmpty()) " · 32 بیتی" else ""
        val gb = try {
            val m = ActivityManager.MemoryInfo()
            (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(m)
            ""  + " · " + java.lang.String.format(Locale.US, "%.1f", m.totalMem / 1_073_741_824.0) + " GB"
        } catch (_: Exception) {
            ""
        }
        return bits + gb
    }

    // Returns the server's "id" (the report's tracking code) on success, null on failure.
    private fun send(ctx: Context, kind: String, text: String, message: String = ""): String? {
        // Both log sources are read here, inside send, so every crash report and manual report
        // carries them.
        val body = JSONObject()
            .put("kind", kind)
            .put("v", "0.6.10")
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}" + phoneKind(ctx))
            .put("android", Build.VERSION.SDK_INT)
            .put("key", Gamefa.token(ctx))
            .put("text", text)
            .put("message", message)
            .put("logcat", logcat())
            .put("chiaki", chiakiLog(ctx))
        // The connection is disconnected in the finally block on every path, including a non-200
        // return.
        val c = URL(Gtr.url + "/report").openConnection() as HttpURLConnection
        try {
            // The timeouts are 10 s to connect and 15 s to read. On timeout an exception is
            // thrown, which pending's and manual's callers catch.
            c.requestMethod = "POST"; c.doOutput = true; c.connectTimeout = 10000; c.readTimeout = 15000
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
            if (c.responseCode != 200) return null
            val reply = c.inputStream.bufferedReader().use { it.readText() }
            // With org.json, optString returns "" when there is no id field. A 200 reply without
            // an id therefore still returns non-null, and pending deletes crash.txt.
            return JSONObject(reply).optString("id")
        } finally { c.disconnect() }
    }
}
