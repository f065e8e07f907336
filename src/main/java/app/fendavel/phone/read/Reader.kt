/*
 * Paces captured frames into one background reader and feeds them to Core. offer checks a due time
 * and a busy flag, then copies the frame. deliver runs Core.processFrame on the reader thread and
 * sets the next due time from the reported cost and the thermal status. The busy flag is claimed
 * in offer and released only when the read ends or the copy fails, so one frame is in flight at a
 * time. Previews come either from offerPreview, with its own pacing and sequence ordering, or as
 * downscaled copies of read frames while livePreview is off.
 */
package app.fendavel.phone.read

import android.graphics.Bitmap
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import app.fendavel.phone.core.Core
import app.fendavel.phone.ps.VideoOut
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

/**
 * Off-thread consumer of captured frames. A [Frame] offered to it is copied
 * into a [Snapshot] and handed to one background thread, which feeds [Core].
 *
 * **One frame in flight: frames offered while a read is running, or before
 * the next read is due, are dropped.**
 *
 * [noPicture] is safe to call from any thread.
 */
class Reader(private val core: Core) {

    /**
     * A single daemon thread at display priority, through urgent, so reads and noPicture calls run
     * strictly in the order they were submitted.
     */
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(urgent(r), "reader").apply { isDaemon = true } }
    /**
     * Set by offer when it accepts a frame. Cleared when that frame's read ends or its copy fails.
     */
    private val busy = AtomicBoolean(false)

    /** Frames offered, accepted or not. */
    @Volatile var offered = 0L
        private set

    /** Frames handed to [Core]. */
    @Volatile var read = 0L
        private set

    /** Source of the thermal status for [heatFactor]. */
    @Volatile var power: PowerManager? = null

    /** Wall time of the last read, from its start to [Core.processFrame] returning. */
    @Volatile var lastMs: Long = 0
        private set

    /** Earliest time the next frame is accepted. */
    @Volatile private var nextAt = 0L
    /**
     * deliver reads this once per frame, so a change takes effect from the next frame. threaded
     * selects both the async copy and the threaded preview path.
     */
    @Volatile var options = StreamOptions()

    fun offer(frame: Frame): Boolean {
        offered += 1
        // Gate before copying: a frame that can't be read now costs no copy.
        if (SystemClock.elapsedRealtime() < nextAt || !busy.compareAndSet(false, true)) return false
        // The async copy reports a null snapshot when no copy was made. busy is freed here because
        // deliver will not run.
        if (options.threaded) frame.snapshotLater { if (it != null) deliver(it) else busy.set(false) }
        else deliver(try { frame.snapshot() } catch (e: RuntimeException) { Log.w(TAG, "copy failed", e); busy.set(false); return false })
        return true
    }

    private fun deliver(snap: Snapshot) {
        val opts = options // read once for this frame
        worker.execute {
            try {
                val t0 = SystemClock.elapsedRealtime()
                frameSize = "${snap.width}x${snap.height}"
                val rgba = snap.rgba()
                // Published before processFrame, so last holds this frame even if Core then
                // throws.
                last = Triple(rgba, snap.width, snap.height)
                levels = snap.levels()
                // Preview from read frames only when no live preview serves it
                // and VideoOut isn't drawing.
                if (!livePreview && !VideoOut.drawing) preview?.let { show ->
                    if (opts.threaded) previewLater(rgba, snap.width, snap.height, show)
                    else small(rgba, snap.width, snap.height)?.let { shown++; show(it) }
                }
                // The value Core reports is treated as milliseconds below and drives pacing, not
                // the measured lastMs.
                val reported = core.processFrame(rgba, snap.width, snap.height)
                lastMs = SystemClock.elapsedRealtime() - t0
                // Next read is due after the reported cost, stretched by heat and
                // capped, but never sooner than the configured interval.
                nextAt = t0 +
                    max((reported.coerceIn(0L, 2000L) * heatFactor()).coerceAtMost(4000L), opts.readIntervalMs)
                read += 1
            } catch (e: Exception) {
                Log.w(TAG, "reading failed", e)
                // After any failure, reads pause for one second from now, whatever the configured
                // interval.
                nextAt = SystemClock.elapsedRealtime() + 1000
            } finally {
                // Released whether or not the read succeeded. offer accepts again once nextAt has
                // passed.
                busy.set(false)
            }
        }
    }

    /** Freshest frame's raw RGBA with its width and height; null before the first read. */
    @Volatile var last: Triple<ByteArray, Int, Int>? = null
        private set
    /** [last]'s luma stats as reported by its snapshot. */
    @Volatile var levels = ""
        private set
    @Volatile var frameSize = ""
        private set

    /** Receives downscaled previews of frames; null for none. */
    @Volatile var preview: ((Bitmap) -> Unit)? = null
    /** Previews handed to [preview]. */
    @Volatile var shown = 0L
        private set
    /** True when previews come through [offerPreview]: the reader's own
     *  previews from read frames are then skipped. */
    @Volatile var livePreview = false
    /**
     * Time of the last live handoff, used for the LIVE_MS spacing.
     */
    @Volatile private var liveAt = 0L
    /**
     * Time the last live bitmap went to preview. previewDrawn resets it to 0, which lifts the
     * LIVE_WAIT_MS hold.
     */
    @Volatile private var liveHandedAt = 0L
    private val liveWorker: ExecutorService by lazy {
        Executors.newFixedThreadPool(LIVE_THREADS) { r ->
            Thread({ // below normal priority
                try { android.os.Process.setThreadPriority(LIVE_NICE) } catch (e: Exception) {}
                r.run()
            }, "reader-live").apply { isDaemon = true }
        }
    }
    /** Live handoffs in flight, the sequence number of the newest one started,
     *  and of the newest one shown. */
    private val liveInFlight = AtomicInteger(0)
    private val liveSeq = AtomicLong(0)
    private val liveShownSeq = AtomicLong(0)

    /**
     * Live preview: [copy] runs on the calling thread and returns the render
     * step, which runs on a live worker. At most one handoff per [LIVE_MS],
     * none while the last one is still undrawn (for up to [LIVE_WAIT_MS]),
     * and at most [LIVE_THREADS] in flight.
     */
    fun offerPreview(copy: () -> () -> Bitmap?) {
        val show = preview ?: return
        val now = SystemClock.elapsedRealtime()
        if (now - liveAt < LIVE_MS) return
        // Wait for the drawer to confirm the last handoff (previewDrawn), or
        // for LIVE_WAIT_MS to pass.
        val since = liveHandedAt
        if (since != 0L && now - since < LIVE_WAIT_MS) return
        // Reserves a slot first and gives it back on overshoot, so a rejected call leaves the
        // count unchanged.
        if (liveInFlight.incrementAndGet() > LIVE_THREADS) { liveInFlight.decrementAndGet(); return }
        liveAt = now
        // Numbers are taken in call order, before rendering, so a slow render of an older frame
        // cannot replace a newer one already shown.
        val seq = liveSeq.incrementAndGet()
        // A failing copy frees the reserved slot. Its sequence number is then never shown, which
        // only leaves a gap.
        val render = try { copy() } catch (e: RuntimeException) { liveInFlight.decrementAndGet(); return }
        liveWorker.execute {
            try {
                // A null render shows nothing, and the finally block still frees the slot.
                val bitmap = render() ?: return@execute
                // Only a handoff newer than the last one shown reaches the panel.
                var cur = liveShownSeq.get()
                // Example: the shown floor is 5 and this seq is 7, so a CAS from 5 to 7 shows the
                // bitmap. If another worker set 8 first, the loop rereads 8 and exits without
                // showing.
                while (seq > cur) {
                    if (liveShownSeq.compareAndSet(cur, seq)) {
                        synchronized(this@Reader) { shown++ }
                        liveHandedAt = SystemClock.elapsedRealtime()
                        show(bitmap)
                        break
                    }
                    cur = liveShownSeq.get() // lost a race; a newer seq raises the floor
                }
            } catch (e: RuntimeException) {
                Log.w(TAG, "preview failed", e)
            } finally {
                liveInFlight.decrementAndGet()
            }
        }
    }

    /** The drawer just painted the last handed-off frame: the producer may run free again. */
    fun previewDrawn() { liveHandedAt = 0L }

    /**
     * Created on first use, so a reader that never takes the threaded path never starts this
     * thread.
     */
    private val previewWorker: ExecutorService by lazy {
        Executors.newSingleThreadExecutor { r ->
            Thread(r, "reader-preview").apply { isDaemon = true }
        }
    }
    private val previewBusy = AtomicBoolean(false)

    /** Threaded preview: downscale + show off the worker, one at a time;
     *  skipped while the previous one is still running. */
    private fun previewLater(rgba: ByteArray, w: Int, h: Int, show: (Bitmap) -> Unit) {
        // While a preview is still running, this frame's preview is dropped, not queued.
        if (!previewBusy.compareAndSet(false, true)) return
        previewWorker.execute {
            try {
                small(rgba, w, h)?.let { shown++; show(it) }
            } finally {
                previewBusy.set(false)
            }
        }
    }

    /** Pace stretch (1/2/4x) from the OS thermal status. */
    private fun heatFactor(): Long {
        // Thermal status needs API 29 (Q). Older devices and a null power get no stretch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 1
        val status = power?.currentThermalStatus ?: return 1
        return when {
            status >= PowerManager.THERMAL_STATUS_SEVERE -> 4
            status >= PowerManager.THERMAL_STATUS_MODERATE -> 2
            else -> 1
        }
    }

    /** Tell [Core] there is no picture, on the reader thread. */
    fun noPicture() {
        // Queued behind any read in flight, so Core sees it after that frame.
        worker.execute {
            try { core.noPicture() } catch (e: Exception) { Log.w(TAG, "noPicture", e) }
        }
    }

    fun close() {
        // Queued before shutdown, so it runs after the reads already waiting.
        noPicture()
        worker.shutdown()
        // The preview and live workers are shut down whatever the mode is at close.
        previewWorker.shutdown()
        liveWorker.shutdown()
    }

    companion object {
        private const val TAG = "Reader"
        /** Minimum time between live handoffs. */
        private const val LIVE_MS = 33L
        /** Priority of the live preview threads. */
        private const val LIVE_NICE = 4
        /** How long to wait for the drawer to confirm the last live handoff
         *  before handing off again anyway. */
        private const val LIVE_WAIT_MS = 500L
        /** Live handoffs in flight at most, and live preview threads. */
        const val LIVE_THREADS = 2
        /** Default width previews are downscaled to. */
        const val PREVIEW_WIDTH = 960
        /**
         * Shared by every reader. small reads it on each call, so a change applies to the next
         * preview.
         */
        @Volatile var previewWidth = PREVIEW_WIDTH

        /** Wraps [r] to run at display priority. */
        fun urgent(r: Runnable): Runnable = Runnable {
            try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY) } catch (e: Exception) {}
            r.run()
        }

        /** Preview of an RGBA frame, downscaled to [previewWidth] if wider; null on failure. */
        fun small(rgba: ByteArray, w: Int, h: Int): Bitmap? {
            return try {
                // rgba must hold w*h*4 bytes. A shorter buffer makes copyPixelsFromBuffer throw,
                // and the method then returns null.
                val src = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                src.copyPixelsFromBuffer(ByteBuffer.wrap(rgba))
                val max = previewWidth
                // Example: a 1920x1080 frame with previewWidth 960 scales to 960x540, while a
                // 640-wide frame comes back at full size.
                if (w <= max) src
                else Bitmap.createScaledBitmap(src, max, h * max / w, true)
                    .also { if (it !== src) src.recycle() }
            } catch (e: RuntimeException) {
                null
            }
        }
    }
}
