/*
 * Drives a USB capture card through the app's native video driver and feeds its frames to a
 * Reader. Opening the card, stepping through candidate modes, frame watchdogs and teardown all run
 * on one handler thread. The native frame callback reads volatile state and posts back to that
 * thread when a mode's first frame arrives. A detach or replug broadcast releases or reopens the
 * card, and stop() ends everything by releasing on the handler thread.
 */
package app.fendavel.phone.card

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import app.fendavel.phone.read.Reader
import app.fendavel.phone.ui.T
import java.nio.ByteBuffer

/**
 * Streams a USB capture card through the app's own USB video driver: reads the modes the card offers, starts them one
 * after another until one delivers frames, and hands the frames to the [Reader]. MJPEG frames go through a GPU decoder
 * when the phone has one.
 */
internal class UvcStream(
    private val ctx: Context,
    private val reader: Reader,
    private val big: Boolean,
    private val listener: (CardStream.State, String?) -> Unit,
) {
    // Opening, mode switching and release run on this thread; the frame callback posts back to it.
    private val thread = HandlerThread("uvc").apply { start() }

    /**
     * Preview starts on the bitmap path; only a started GPU decoder turns it off, and release()
     * turns it back on.
     */
    init {
        reader.livePreview = true
    }

    private val handler = Handler(thread.looper)

    private var receiver: BroadcastReceiver? = null
    private val usb: UsbManager? = ctx.getSystemService(UsbManager::class.java)

    private var device: UsbDevice? = null
    private var conn: UsbDeviceConnection? = null
    /**
     * The native driver handle; 0 means none is open, which tryNext and checkFrames check before
     * using it.
     */
    private var handle: Long = 0L

    /** The modes still to try, in order. */
    private var modes: List<UvcFormats.Mode> = emptyList()

    /**
     * Index of the next mode to start; it only moves forward, so a mode already dropped is never
     * retried until open() resets it.
     */
    private var modeAt = 0

    /**
     * Tells tryNext which failure to report: true means some mode was accepted but none delivered
     * a frame.
     */
    private var startedAny = false

    /** The modes stepped past so far, each with why it was dropped. */
    private val tried = mutableListOf<String>()

    /** When the card was unplugged; 0 while it is not being waited for. */
    private var waitingSince = 0L

    /**
     * Read from the frame callback as well as the handler thread, so once set, frames and listener
     * calls stop.
     */
    @Volatile private var stopped = false

    /**
     * Counts every frame delivered, including ones whose format matches no known kind and is
     * dropped.
     */
    @Volatile var frames = 0L
        private set

    /** The mode currently started. */
    private var mode: UvcFormats.Mode? = null

    /** When the last frame arrived; 0 until the current mode delivered one. */
    @Volatile private var lastFrameAt = 0L

    /** The mode whose first frame was already reported as streaming. */
    private var reported: UvcFormats.Mode? = null

    /** The mode streaming (plus the modes stepped past, once frames flow), or null. */
    @Volatile var size: String? = null
        private set

    /** Set once a GPU decoder was tried for MJPEG frames. */
    @Volatile private var gpuTried = false
    @Volatile private var gpu: UvcGpu? = null

    private val sink = object : UvcNative.Sink {
        override fun onFrame(data: ByteBuffer, format: Int, width: Int, height: Int) {
            // Also counted frames that reach this line, even if their format is unknown.
            if (stopped) return
            frames++
            val first = lastFrameAt == 0L
            lastFrameAt = SystemClock.elapsedRealtime()
            if (first) handler.post { streaming() }
            // A format code matching no Kind has already marked the mode as streaming, but the
            // frame itself is dropped.
            val kind = UvcFormats.Kind.entries.firstOrNull { it.code == format } ?: return
            // MJPEG goes to the GPU decoder when one can be started; otherwise frames take the bitmap way below.
            if (kind == UvcFormats.Kind.MJPEG) {
                // gpuTried keeps a failed decoder from being retried on every frame; release()
                // clears it so a reopened card tries again.
                if (gpu == null && !gpuTried) {
                    gpuTried = true
                    val g = UvcGpu(width, height, reader) {}
                    if (g.start()) {
                        gpu = g
                        reader.livePreview = false
                        // Appends the decoder's description to the label once.
                        handler.post { size?.takeUnless { "·" in it }?.let { size = "$it · ${g.how}" } }
                    } else {
                        Log.i(TAG, "MJPEG: no decoder into the GPU here, the bitmaps' way")
                    }
                }
                gpu?.let {
                    it.frame(data)
                    return
                }
            }
            try {
                val frame = UvcFrame(data, kind, width, height)
                // The preview lambda takes a snapshot only when called and returns a function that
                // builds the preview from it; the frame itself is then offered for reading.
                reader.offerPreview { frame.snapshot().let { s -> { s.preview() } } }
                reader.offer(frame)
            } catch (e: RuntimeException) {
                Log.w(TAG, "frame", e)
            }
        }
    }

    fun start(d: UsbDevice) {
        watch()
        handler.post { open(d) }
    }

    private fun open(d: UsbDevice) {
        if (stopped) return
        if (!UvcNative.available) {
            fail(T("this build has no USB video driver")); return
        }
        val c = try { usb?.openDevice(d) } catch (e: SecurityException) { Log.w(TAG, "openDevice", e); null }
        if (c == null) {
            fail(T("the capture card could not be opened over USB (is another app using it?)")); return
        }
        device = d
        conn = c

        // Read the formats the card offers and pick the modes to try from them.
        val wire = UvcFormats.parse(c.rawDescriptors ?: byteArrayOf())
        Log.i(TAG, "${UsbCards.nameOf(d)} ${UsbCards.transferOf(d).orEmpty()}: ${UvcFormats.describe(wire)}")
        modes = UvcFormats.candidates(wire, big)
        modeAt = 0
        startedAny = false
        tried.clear()
        if (modes.isEmpty()) {
            val offers = wire.joinToString { it.name }.ifEmpty { "-" }
            fail(T("the capture card sends no picture the app can read (MJPEG, YUY2 or NV12; it has: {formats})", "formats" to offers))
            return
        }
        // The native handle is opened on the connection's file descriptor, which is why release()
        // closes the handle before the connection.
        val h = UvcNative.open(c.fileDescriptor)
        Log.i(TAG, "open: ${if (uvcOpenFailed(h)) UvcNative.errorName(h.toInt()) else "ok"}; modes to try: ${modes.joinToString()}")
        if (uvcOpenFailed(h)) {
            fail(T("the capture card could not be opened over USB: {error}", "error" to UvcNative.errorName(h.toInt())))
            return
        }
        handle = h
        tryNext()
    }

    /** Stops the current mode and starts the next one that the driver accepts; fails once none is left. */
    private fun tryNext() {
        if (stopped) return
        // After release() or a failed open the handle is 0 and nothing is started.
        val h = handle.takeIf { it != 0L } ?: return
        UvcNative.stop(h)
        size = null
        // With modes [A, B, C], if A starts but gets no frame, checkFrames calls this again,
        // modeAt is 1 and B is started next.
        while (modeAt < modes.size) {
            val m = modes[modeAt++]
            // Cleared before each start so the new mode's first frame is seen as first and
            // triggers streaming().
            lastFrameAt = 0L
            val rc = UvcNative.start(handle, m.kind.code, m.width, m.height, m.fps, sink)
            if (rc == 0) {
                startedAny = true
                mode = m
                size = "$m"
                Log.i(TAG, "streaming $m")
                listener(CardStream.State.WAITING, T("Waiting for the capture card's picture ({mode}, the app's USB video driver)…", "mode" to m))
                val since = SystemClock.elapsedRealtime()
                // The timer carries this mode; if another mode has been started by then,
                // checkFrames ignores it.
                handler.postDelayed({ checkFrames(m, since) }, FIRST_FRAME_MS)
                return
            }
            Log.w(TAG, "$m: ${UvcNative.errorName(rc)}")
            tried += "$m: ${UvcNative.errorName(rc)}"
        }
        // Every mode refused or silent is listed here, each with its reason.
        val last = tried.joinToString("; ")
        fail(
            if (startedAny) T(
                "the app's USB video driver got no picture from the capture card ({modes}): is the console on, and its HDMI plugged into the card's HDMI in?",
                "modes" to last,
            ) else T("the capture card didn't start in any of its modes ({modes})", "modes" to last),
        )
    }

    /**
     * A mode that started but delivered no frame within [FIRST_FRAME_MS] is dropped for the next one. Once frames flow,
     * stalls are only logged.
     */
    private fun checkFrames(m: UvcFormats.Mode, startedAt: Long) {
        // Drops timers from an earlier mode, or ones that fire after release() has set mode to
        // null or closed the handle.
        if (stopped || mode != m || handle == 0L) return
        val now = SystemClock.elapsedRealtime()
        if (lastFrameAt == 0L) {
            Log.w(TAG, "$m: no frame in ${now - startedAt} ms")
            tried += "$m: ${T("no frame")}"
            tryNext()
        } else {
            val stalled = now - lastFrameAt
            if (stalled > STALL_MS) Log.w(TAG, "$m: no frame for $stalled ms")
            // Polls every CHECK_MS while the mode stays current; a last frame 6000 ms ago exceeds
            // STALL_MS and is logged, and nothing else happens.
            handler.postDelayed({ checkFrames(m, startedAt) }, CHECK_MS)
        }
    }

    private fun streaming() {
        val m = mode ?: return
        // Reports STREAMING once per mode, however many first-frame posts arrive.
        if (stopped || reported == m) return
        reported = m
        // If A was dropped for no frame and B streams, size becomes B followed by "(A: no frame)"
        // in parentheses.
        size = if (tried.isEmpty()) "$m" else "$m (${tried.joinToString("; ")})"
        Log.i(TAG, "first frame: $size")
        listener(CardStream.State.STREAMING, null)
    }

    private fun release() {
        // Handle and connection are cleared so later checks see a closed card; the GPU decoder
        // also goes, and preview returns to the bitmap path.
        if (handle != 0L) { UvcNative.close(handle); handle = 0L }
        gpu?.stop()
        gpu = null
        gpuTried = false
        reader.livePreview = true
        // A failure while closing is ignored; the connection is dropped either way.
        try { conn?.close() } catch (_: Exception) { }
        conn = null
        mode = null
        reported = null
        size = null
    }

    private fun fail(message: String) {
        release()
        // release() still runs after stop(), but the listener hears no failure once stopped.
        if (!stopped) listener(CardStream.State.FAILED, message)
    }

    private fun watch() {
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // Broadcasts that carry no device are ignored.
                val plugged = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
                when (intent.action) {
                    UsbManager.ACTION_USB_DEVICE_ATTACHED -> handler.post { pluggedIn(plugged) }
                    UsbManager.ACTION_USB_DEVICE_DETACHED -> handler.post { unplugged(plugged) }
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // From Android 13 a runtime receiver must state whether it is exported; this one is not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.applicationContext.registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            ctx.applicationContext.registerReceiver(r, filter)
        }
        receiver = r
    }

    private fun unplugged(d: UsbDevice) {
        // Only the device being streamed counts, matched by deviceName; other USB detaches are
        // ignored.
        if (device == null || stopped || d.deviceName != device?.deviceName) return
        Log.i(TAG, "unplugged: ${UsbCards.nameOf(d)}")
        release()
        device = null
        waitingSince = SystemClock.elapsedRealtime()
        listener(CardStream.State.WAITING, T("The capture card was unplugged: plug it in again to go on."))
        // Ends the stream if the card is not plugged in again within REPLUG_MS.
        handler.postDelayed({
            // A replug resets waitingSince to 0 and a new unplug sets it later, so an older timer
            // finds waitingSince 0, elapsed time below REPLUG_MS or device set and does nothing.
            if (!stopped && device == null && waitingSince != 0L && SystemClock.elapsedRealtime() - waitingSince >= REPLUG_MS) {
                listener(CardStream.State.ENDED, T("the capture card was unplugged"))
            }
        }, REPLUG_MS)
    }

    private fun pluggedIn(d: UsbDevice) {
        // Acts only while waiting after an unplug of the streamed card, and only before another
        // device has been opened.
        if (stopped || device != null || waitingSince == 0L) return
        // Non-video devices plugged in meanwhile are ignored, and the stream keeps waiting.
        if (!UsbCards.isVideo(d)) return
        Log.i(TAG, "plugged in again: ${UsbCards.nameOf(d)}")
        waitingSince = 0L
        listener(CardStream.State.WAITING, T("Opening the capture card…"))
        // Both outcomes are posted so fail() and open() run on the handler thread like the rest of
        // the state changes.
        UsbCards.requestPermission(ctx, d) { granted ->
            if (!granted) handler.post { fail(T("USB access to the capture card wasn't allowed")) }
            else handler.post { open(d) }
        }
    }

    fun stop() {
        stopped = true
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is ignored here.
        receiver?.let { try { ctx.applicationContext.unregisterReceiver(it) } catch (_: IllegalArgumentException) { } }
        receiver = null
        // Posted so release() runs after work already queued; the thread quits only once that is
        // done.
        handler.post { release(); thread.quitSafely() }
    }

    companion object {
        private const val TAG = "UvcStream"
        // How long a started mode may stay without a first frame before the next one is tried.
        private const val FIRST_FRAME_MS = 5000L
        // A gap between frames longer than this is logged.
        private const val STALL_MS = 5000L
        /**
         * Interval between frame checks once the current mode has delivered frames.
         */
        private const val CHECK_MS = 2000L
        // How long to wait for an unplugged card to come back.
        private const val REPLUG_MS = 120_000L
    }
}
