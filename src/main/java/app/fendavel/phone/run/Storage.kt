/*
 * Keeps the app's on-disk footprint within one user-chosen budget stored in shared preferences.
 * budget and audioCap turn the stored megabytes into byte limits, and used sums the app's own
 * folders minus downloaded map folders. trim spends the gap by deleting APKs, then the oldest
 * audio, then the web caches, then more audio. trim is synchronized, so two cleanups through this
 * object never interleave.
 */
package app.fendavel.phone.run

import android.app.DownloadManager
import android.content.Context
import android.os.Environment
import android.util.Log
import app.fendavel.phone.ui.About
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/** Storage accounting and cleanup against one budget. */
object Storage {

    private const val TAG = "Storage"

    /** Budget choices in MB. */
    val CHOICES = listOf(100, 200, 300, 500, 1000)

    const val DEFAULT_MB = 100

    /**
     * Clamps rather than snaps: a stored 50 reads back as 100 and a stored 250 stays 250, since
     * only the ends of CHOICES bound it.
     */
    fun budgetMb(ctx: Context): Int =
        ctx.getSharedPreferences("gamefa", Context.MODE_PRIVATE).getInt("cache_mb", DEFAULT_MB)
            .coerceIn(CHOICES.first(), CHOICES.last())

    /**
     * The same clamp as budgetMb keeps the write and read paths in agreement; apply() commits to
     * disk asynchronously.
     */
    fun setBudgetMb(ctx: Context, mb: Int) =
        ctx.getSharedPreferences("gamefa", Context.MODE_PRIVATE).edit()
            .putInt("cache_mb", mb.coerceIn(CHOICES.first(), CHOICES.last())).apply()

    /**
     * Megabytes to bytes by a 20-bit shift: 100 MB gives 104,857,600 bytes.
     */
    fun budget(ctx: Context): Long = budgetMb(ctx).toLong() shl 20

    /** Audio's share of the budget: the most audio can grow to. */
    fun audioCap(ctx: Context): Long = budget(ctx) * 58 / 100

    /** Last [bytes] of [f] as lines, in bounded memory. When the seek lands mid-line, the fragment
     *  is skipped. */
    @Throws(IOException::class)
    fun tail(f: File, bytes: Int): List<String> = RandomAccessFile(f, "r").use { raf ->
        val start = maxOf(0L, raf.length() - bytes)
        // A request longer than the file starts at offset 0, so a 10-byte tail of a 4-byte file is
        // the whole file and no line is dropped.
        raf.seek(start)
        // The buffer spans only start to end, so memory stays within [bytes] whatever the file
        // size.
        val buf = ByteArray((raf.length() - start).toInt())
        raf.readFully(buf)
        val lines = String(buf, Charsets.UTF_8).lines().let { if (start > 0) it.drop(1) else it }
        // Trailing empty lines are dropped.
        lines.subList(0, lines.indexOfLast { it.isNotEmpty() } + 1).takeIf { it.isNotEmpty() } ?: emptyList()
    }

    /**
     * Recursive byte count; a missing path, or a folder whose listFiles() is null, counts as 0.
     */
    fun size(f: File): Long = when {
        !f.exists() -> 0
        f.isFile -> f.length()
        else -> f.listFiles()?.sumOf(::size) ?: 0
    }

    /** WebView's HTTP cache, code cache, GPU cache, service-worker CacheStorage, and the app's
     *  cacheDir. */
    private fun webCaches(ctx: Context): List<File> {
        val data = File(ctx.applicationInfo.dataDir)
        return listOf(
            File(data, "app_webview/Default/HTTP Cache"),
            File(data, "app_webview/Default/Code Cache"),
            File(data, "app_webview/Default/GPUCache"),
            File(data, "app_webview/Default/Service Worker/CacheStorage"),
            ctx.cacheDir,
        )
    }

    /** Downloaded map folders (map/t/<dl-key>/) with a recorded download; kept out of cleanup
     *  and out of the used count. */
    private fun keptMaps(ctx: Context): List<File> {
        // A map folder is kept when the preference map_dl_got_<folder name> is above 0; plain
        // files in map/t and folders without that key remain cleanup targets.
        val sp = ctx.getSharedPreferences("gamefa", Context.MODE_PRIVATE)
        return File(ctx.cacheDir, "map/t")
            .listFiles()?.filter { it.isDirectory && sp.getInt("map_dl_got_${it.name}", 0) > 0 }
            ?: emptyList()
    }

    /**
     * Kept map folders sit inside cacheDir and were counted there, so they are subtracted once.
     * trim compares this total against budget.
     */
    fun used(ctx: Context): Long = size(ctx.filesDir) + size(ctx.cacheDir) - keptMaps(ctx).sumOf(::size) +
        size(File(ctx.applicationInfo.dataDir, "app_webview")) +
        (ctx.getExternalFilesDir(null)?.let(::size) ?: 0)

    /** Strict "a is newer than b" over dotted versions; missing or non-numeric parts count as 0. */
    private fun newer(a: String, b: String): Boolean {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            // Shorter lists pad with 0: "1.10" vs "1.9" gives 10 - 9 > 0, so true, while "1.2" vs
            // "1.2.0" has no differing part and gives false.
            val d = (x.getOrElse(i) { 0 }) - (y.getOrElse(i) { 0 })
            if (d != 0) return d > 0
        }
        return false
    }

    /** APKs: our own finished or failed downloads of a version not newer than ours, and the
     *  matching APK files (and .part leftovers) in the app's Downloads dir. [all] removes them
     *  whatever the version. */
    fun cleanApks(ctx: Context, all: Boolean = false) {
        // Any failure is logged and stops the cleanup where it stood, so some downloads or files
        // may already be gone.
        try {
            val cur = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
            val dm = ctx.getSystemService(DownloadManager::class.java) ?: return
            val ids = ArrayList<Long>()
            // Only successful or failed rows whose title matches Gamefa-<version>.apk are
            // collected, so pending or running downloads are never removed here.
            dm.query(DownloadManager.Query())?.use { c ->
                while (c.moveToNext()) {
                    val id = c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))
                    val title = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE)) ?: ""
                    val state = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    val v = Regex("^Gamefa-([0-9.]+)\\.apk$").find(title)?.groupValues?.get(1)
                    if (v != null && (state == DownloadManager.STATUS_SUCCESSFUL ||
                            state == DownloadManager.STATUS_FAILED) && (all || !newer(v, cur))) ids.add(id)
                }
            }
            if (ids.isNotEmpty()) dm.remove(*ids.toLongArray())
            // Every file here is a candidate: a name matching neither pattern has a null v, so
            // keepThis is false and it is deleted. Names for which About.inUse returns true are
            // skipped first.
            ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.listFiles()?.forEach { f ->
                if (About.inUse(f.name)) return@forEach
                // Gamefa-x.y.apk / testgamefa-x.y.apk, optional build suffix -bN, optional .part.
                val name = Regex("^(?:Gamefa|testgamefa)-([0-9.]+)(-b([0-9]+))?\\.apk(\\.part)?$").find(f.name)
                val v = name?.groupValues?.get(1)
                val build = name?.groupValues?.get(3)?.toIntOrNull()
                // Only a final (no -bN) version newer than ours is kept, unless [all].
                val keepThis = v != null && build == null && newer(v, cur)
                // With current version 2.3, Gamefa-2.4.apk is kept, while Gamefa-2.4-b7.apk and
                // Gamefa-2.3.apk.part are deleted; with [all] all three go.
                if (all || !keepThis) f.delete()
            }
        } catch (e: Exception) { Log.w(TAG, "apks", e) }
    }

    /** Audio files in eviction order, first to go first. */
    private fun audioFiles(ctx: Context): List<File> =
        File(ctx.filesDir, "audio").listFiles()?.filter { it.isFile }?.sortedBy { it.lastModified() }
            ?: emptyList()

    /**
     * Empties the folder but leaves the folder itself.
     */
    private fun clear(f: File) {
        if (!f.exists()) return
        f.listFiles()?.forEach { if (it.isDirectory) it.deleteRecursively() else it.delete() }
    }

    /** clear(), but the paths in [keep] and the folders leading to them survive. */
    @Throws(IOException::class)
    private fun clearBut(f: File, keep: Set<String>) {
        // keep holds canonical paths, so children are compared by canonicalPath, whose IOException
        // reaches trim's catch.
        f.listFiles()?.forEach { child ->
            val path = child.canonicalPath
            if (path !in keep) {
                // An ancestor of a kept path is walked, not deleted: with keep
                // {.../cache/map/t/a}, cache/map and map/t are descended, map/t/a survives and its
                // sibling map/t/b is deleted.
                if (child.isDirectory && keep.any { it.startsWith("$path/") }) clearBut(child, keep)
                else if (child.isDirectory) child.deleteRecursively() else child.delete()
            }
        }
    }

    /** Brings used ≤ budget. [webToo] = full cleanup: all own APKs and the web caches go;
     *  otherwise the web caches go only when usage is over budget. Audio is capped at its
     *  share first and trimmed further if still over budget. */
    @Synchronized
    fun trim(ctx: Context, webToo: Boolean = false) {
        cleanApks(ctx, webToo)
        try {
            // The first pass measures audio alone against audioCap, oldest first: with a 100 MB
            // budget the cap is about 58 MB, so 70 MB of audio loses old files until at most that
            // remains.
            audioFiles(ctx).let { var over = it.sumOf(File::length)
                for (a in it) { if (over <= audioCap(ctx)) break; over -= a.length(); a.delete() } }
            // Web caches are cleared after the audio pass, so they survive whenever capping audio
            // already brought used within budget.
            if (webToo || used(ctx) > budget(ctx)) {
                // Downloaded maps in cacheDir are kept.
                val keep = keptMaps(ctx).map(File::getCanonicalPath).toSet()
                webCaches(ctx).forEach {
                    // cacheDir is found by File equality with ctx.cacheDir and gets the selective
                    // clearBut only when maps are kept.
                    if (it == ctx.cacheDir && keep.isNotEmpty()) clearBut(it, keep) else clear(it)
                }
            }
            // Recomputes used after everything above and deletes more audio, oldest first, until
            // the overshoot is covered or audio runs out; nothing else is deleted here, so used
            // can stay over budget.
            var over = used(ctx) - budget(ctx)
            for (a in audioFiles(ctx)) { if (over <= 0) break; over -= a.length(); a.delete() }
        } catch (e: Exception) { Log.w(TAG, "trim", e) }
    }
}
