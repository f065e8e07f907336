/*
 * Shows a card's MJPEG frames through a GPU surface that GlFrames owns, and GlFrames' callback
 * passes each finished frame to the reader. start picks one of two paths and records it: a
 * MediaCodec decoder that renders into the surface (codec is set), or JpegNative drawing into it
 * on a thread of its own (drawer and window are set). If neither works, the GlFrames is stopped
 * and start returns false. frame only does something after a true start, and it follows whichever
 * path is set. stop takes down the decoder, then the drawing thread, then the GlFrames.
 */
package app.fendavel.phone.card

import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.view.Surface
import app.fendavel.phone.ps.GlFrames
import app.fendavel.phone.read.Levels
import app.fendavel.phone.read.Reader
import java.nio.ByteBuffer

/**
 * A card's MJPEG pictures, straight to the GPU, frame by frame.
 *
 * The phone's own MJPEG decoder is tried first, writing each frame into the
 * surface [GlFrames] hands out. If there's none that starts, Android's JPEG
 * decoder draws into that surface through [JpegNative]. If neither is there,
 * [start] says so.
 */
class UvcGpu(
    private val width: Int, private val height: Int,
    /** What gets each frame the GPU draws. */
    private val reader: Reader,
    /** Called on the first frame. */
    private val first: () -> Unit
) {
    /** How it's getting its pictures. */
    var how = ""
        private set

    private var codec: MediaCodec? = null
    private var drawer: Handler? = null
    private var drawThread: HandlerThread? = null
    private var gl: GlFrames? = null
    private var window = 0L
    private var next: ByteBuffer? = null
    private var frames = 0L
    private var lastAt = 0L
    /** One JPEG at a time — if the last one's still being drawn when a new
     *  one comes, the new one is dropped. */
    private val busy = java.util.concurrent.atomic.AtomicBoolean(false)

    /**
     * Starts, and says whether this phone can draw what this card sends.
     */
    fun start(): Boolean {
        // Every frame the GPU finishes bumps the counter, and first runs only when the counter was
        // still zero. A RuntimeException from the reader is logged and dropped, so the callback
        // keeps running.
        val gl = GlFrames(width, height, levels = Levels.card()) { bytes ->
            if (frames++ == 0L) first()
            try { reader.offer(bytes) } catch (e: RuntimeException) {
                android.util.Log.w(TAG, "frame", e)
            }
        }
        // If GlFrames can't start, it has no surface to decode into, so it is stopped again before
        // start returns false.
        val surface = if (gl.start()) gl.surface else null
        if (surface == null) { gl.stop(); return false }
        this.gl = gl

        // The phone's decoder is tried first, and codec stays null when no decoder starts.
        val decoder = hardware(surface)
        codec = decoder
        if (decoder != null) return true
        if (JpegNative.available) {
            // A zero result means the surface couldn't be attached, and the JPEG path is then not
            // used.
            val handle = JpegNative.attach(surface, width, height)
            if (handle != 0L) {
                window = handle
                how = "JPEG \u2192 GPU"
                // All JPEG drawing, and the final detach, run one at a time on this thread.
                val thread = HandlerThread("card-jpeg", Process.THREAD_PRIORITY_DISPLAY)
                thread.start()
                drawThread = thread
                drawer = Handler(thread.looper)
                android.util.Log.i(TAG, "MJPEG ${width}x$height: Android's " +
                    "JPEG decoder into the GPU's surface")
                return true
            }
        }
        // With neither path available, the surface is let go here, so stop later has nothing of it
        // to stop.
        gl.stop()
        this.gl = null
        return false
    }

    /** The first MJPEG decoder the codec list names that also starts, or
     *  null if none does. */
    private fun hardware(surface: Surface): MediaCodec? {
        // Both MIME names are tried in order. A decoder that throws while configuring or starting
        // is logged, and the next name is tried.
        val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        for (mime in listOf("video/mjpeg", "video/x-motion-jpeg")) {
            val format = MediaFormat.createVideoFormat(mime, width, height)
            val decoder = list.findDecoderForFormat(format) ?: continue
            try {
                val codec = MediaCodec.createByCodecName(decoder)
                codec.configure(format, surface, null, 0)
                codec.start()
                how = "MJPEG decoder $decoder"
                android.util.Log.i(TAG, "MJPEG ${width}x$height: the phone's decoder $decoder")
                return codec
            } catch (e: Exception) {
                android.util.Log.w(TAG, "decoder $decoder didn't start", e)
            }
        }
        return null
    }

    /**
     * Offers one frame. [data] is copied, into a codec buffer or a buffer
     * of our own, before this returns.
     */
    fun frame(data: ByteBuffer) {
        // A running decoder takes precedence; the JPEG path is used only when there is no codec.
        val codec = this.codec
        if (codec != null) {
            hardwareFrame(codec, data)
            return
        }
        // Before start, or after stop, a frame is silently ignored.
        val drawer = this.drawer ?: return
        val now = android.os.SystemClock.elapsedRealtime()
        // Frames that come less than 33 ms after the last accepted one are dropped.
        if (now - lastAt < 33) return
        // Holding busy also keeps next from being overwritten while the drawing thread is still
        // reading it.
        if (!busy.compareAndSet(false, true)) return
        lastAt = now
        // The drawing thread reads the JPEG later, so it gets a copy of its own.
        val jpeg = data.duplicate()
            .apply { position(0) }
            .let { view ->
                val size = view.remaining()
                // Reused while it's big enough; grown with a quarter to spare
                // when it isn't.
                var mine = next
                // For example, a 100,000-byte frame allocates 125,000 bytes, and a later
                // 110,000-byte frame reuses them.
                if (mine == null || mine.capacity() < size) {
                    mine = ByteBuffer.allocateDirect(size + size / 4)
                    next = mine
                }
                // clear sets the position to 0 before put. The buffer isn't flipped afterwards,
                // because the byte count goes to the draw call separately.
                mine.clear()
                mine.put(view)
                mine
            }
        // The view started at position 0, so the limit equals the number of bytes copied.
        val size = data.limit()
        drawer.post {
            try {
                // A draw that was queued after stop zeroed the window doesn't draw.
                if (window != 0L) JpegNative.draw(window, jpeg, size)
            } finally {
                // busy is released even if the draw throws, so later frames aren't locked out.
                busy.set(false)
            }
        }
    }

    private fun hardwareFrame(codec: MediaCodec, data: ByteBuffer) {
        try {
            // With a timeout of 0 there is no waiting; if no input slot is free the frame is
            // dropped, but output is still drained below.
            val slot = codec.dequeueInputBuffer(0)
            if (slot >= 0) {
                val input = codec.getInputBuffer(slot)
                val mine = data.duplicate().apply { position(0) }
                val size = mine.remaining()
                // A frame too big for the slot goes back as an empty buffer, so the slot is
                // returned to the codec.
                if (input != null && input.capacity() >= size) {
                    input.clear()
                    input.put(mine)
                    // The timestamp is in microseconds, from elapsedRealtimeNanos divided by 1000.
                    codec.queueInputBuffer(slot, 0, size,
                        android.os.SystemClock.elapsedRealtimeNanos() / 1000, 0)
                } else {
                    codec.queueInputBuffer(slot, 0, 0, 0, 0)
                }
            }
            val info = MediaCodec.BufferInfo()
            // Every ready output is released with render true, which draws it into the surface.
            // Other negative codes, such as a format change, just loop again; the loop ends at
            // INFO_TRY_AGAIN_LATER.
            while (true) {
                val out = codec.dequeueOutputBuffer(info, 0)
                when {
                    out >= 0 -> codec.releaseOutputBuffer(out, true)
                    out == MediaCodec.INFO_TRY_AGAIN_LATER -> break
                }
            }
        } catch (e: Exception) {
            android.util.Log.w(TAG, "MJPEG decoder", e)
        }
    }

    fun stop() {
        try { codec?.stop(); codec?.release() } catch (_: Exception) {}
        codec = null
        // The window is zeroed before the detach is posted, so draws still queued see 0. The
        // detach itself runs after them, because the handler runs messages in order and quitSafely
        // lets messages already queued finish; join waits for that, so a draw in progress and the
        // detach are both done before the surface goes.
        val attached = window
        window = 0
        drawer?.post { if (attached != 0L) JpegNative.detach(attached) }
        drawThread?.quitSafely()
        drawThread?.join()
        drawThread = null
        drawer = null
        // The GlFrames goes last, after nothing is decoding or drawing into its surface.
        gl?.stop()
        gl = null
    }

    companion object {
        private const val TAG = "UvcGpu"
    }
}
