/*
 * Connects a capture card to the Reader, first through Camera2 as an external camera and otherwise
 * through UvcStream over USB. start picks the path in this order: the forced USB driver, an
 * external camera that is already listed, USB straight away on phones without external camera
 * support, and otherwise a WAIT_MS wait for a camera to appear before falling back or failing.
 * Camera callbacks and posted steps run on one handler thread and share camera, session, gl and
 * uvc. Every camera failure goes through cameraFailed, which can switch to USB once. stop ends the
 * stream and quits the thread.
 */
package app.fendavel.phone.card

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import app.fendavel.phone.ps.GlFrames
import app.fendavel.phone.read.Levels
import app.fendavel.phone.read.Reader
import app.fendavel.phone.ui.CardText
import app.fendavel.phone.ui.T

/**
 * Reads a capture card, either as an external camera or with the app's
 * USB video driver, and feeds its frames to a [Reader].
 */
class CardStream(
    private val ctx: Context,
    private val reader: Reader,
    private val listener: (State, String?) -> Unit,
) {
    /**
     * Sent to listener: WAITING while opening, STREAMING after the first frame, ENDED when the
     * camera is unplugged, and FAILED with a message.
     */
    enum class State { STREAMING, WAITING, ENDED, FAILED }

    /**
     * Posted steps, the availability callback and the camera and session callbacks all run on this
     * one looper, in order, so they never overlap each other.
     */
    private val thread = HandlerThread("card").apply { start() }
    private val handler = Handler(thread.looper)

    private var camera: CameraDevice? = null
    internal var session: CameraCaptureSession? = null
    private var gl: GlFrames? = null
    private var uvc: UvcStream? = null
    /** True on the card thread while openCamera has not yet called back. */
    private var opening = false
    /**
     * Set by stop and never cleared. Each callback checks it first, so work that arrives late does
     * nothing after stop. It is volatile because stop runs on the caller's thread.
     */
    @Volatile internal var stopped = false

    /**
     * driver and big are kept so that cameraFailed can restart on USB with the same options.
     */
    private var driver: String = DRIVER_AUTO
    private var big = false

    /**
     * Holds "WxH" for the chosen camera size or the UVC size. closeCamera sets it back to null.
     */
    @Volatile var size: String? = null
        private set

    /** Frames received from the card as a camera. */
    @Volatile var frames: Long = 0L
        private set

    /**
     * The order of checks matters: an explicit USB choice wins, and a camera that is already
     * listed is preferred over any USB fallback.
     */
    fun start(big: Boolean, driver: String = DRIVER_AUTO) {
        this.big = big
        this.driver = driver

        // The user asked for the USB driver.
        if (driver == DRIVER_USB) {
            handler.post { startUsb(big) }
            return
        }

        // The capture card as an external camera.
        find(ctx)?.let { id ->
            handler.post { open(id, big) }
            // This is a non-local return out of start, which works because let is inline.
            return
        }

        // Without external camera support, go straight to the USB driver
        // when a video device is attached.
        if (driver == DRIVER_AUTO && !supported(ctx)) {
            if (UsbCards.devices(ctx).any { UsbCards.isVideo(it) }) {
                handler.post { startUsb(big) }
                return
            }
        }

        // The camera may not be listed yet: wait for it a while, then
        // read the card over USB or say why it can't be read.
        val cameras = ctx.getSystemService(CameraManager::class.java)!!
        // Shared by the availability callback and the timeout. Both run on handler, so whichever
        // runs first claims it and the other does nothing.
        var chosen = false
        val watch = object : CameraManager.AvailabilityCallback() {
            override fun onCameraAvailable(id: String) {
                if (chosen || stopped) return
                // Built-in cameras that become available are ignored, so only an external one is
                // opened.
                if (!isExternal(cameras, id)) return
                chosen = true
                cameras.unregisterAvailabilityCallback(this)
                open(id, big)
            }
        }
        // If registration throws, only the timeout path below remains.
        try { cameras.registerAvailabilityCallback(watch, handler) }
        catch (e: Exception) { Log.w(TAG, "cameras", e) }

        // After 4 s with no external camera, the USB status decides between the USB driver and a
        // FAILED message.
        handler.postDelayed({
            if (chosen) return@postDelayed
            chosen = true
            try { cameras.unregisterAvailabilityCallback(watch) } catch (_: Exception) {}
            if (stopped) return@postDelayed

            val status = UsbCards.check(ctx)
            Log.i(TAG, "no card as a camera: ${status.kind} ${status.name ?: ""} " +
                (status.device?.let { UsbCards.transferOf(it) } ?: ""))

            // A card that is on USB but not a camera, or that still needs
            // permission, can be read with the USB driver.
            val canTakeIt = status.kind == UsbCards.Kind.USB_NOT_CAMERA ||
                status.kind == UsbCards.Kind.USB_NEEDS_PERMISSION
            // With DRIVER_CAMERA this never falls back to USB. Only auto does.
            if (driver == DRIVER_AUTO && canTakeIt) {
                startUsb(big)
                return@postDelayed
            }
            listener(State.FAILED, CardText.failure(status, driver))
        }, WAIT_MS)
    }

    /** Read the card ourselves, with [UvcStream]. */
    private fun startUsb(big: Boolean) {
        if (stopped) return
        // Uses the first video-class USB device. If none is found, the failure text is built from
        // a fresh UsbCards.check.
        val device = UsbCards.devices(ctx).firstOrNull { UsbCards.isVideo(it) }
        if (device == null) {
            listener(State.FAILED, CardText.failure(UsbCards.check(ctx), DRIVER_USB))
            return
        }
        if (!UvcNative.available) {
            listener(State.FAILED, T("this build has no USB video driver"))
            return
        }
        Log.i(TAG, "reading ${UsbCards.nameOf(device)} with the USB video driver")
        listener(State.WAITING, T("Reading {name} with the app's USB video driver…",
            "name" to UsbCards.nameOf(device)))
        // Android may ask the user for access first.
        UsbCards.requestPermission(ctx, device) { granted ->
            if (stopped) return@requestPermission
            if (!granted) {
                listener(State.FAILED, T("USB access to the capture card wasn't allowed: " +
                    "start again and allow it when Android asks"))
                return@requestPermission
            }
            // Prevents a second UvcStream if the permission callback runs again after a stream
            // already exists.
            if (uvc != null) return@requestPermission
            // The listener is wrapped so that size takes the UVC size once UVC reports STREAMING.
            val stream = UvcStream(ctx, reader, big) { state, message ->
                if (state == State.STREAMING) size = uvcSize()
                listener(state, message)
            }
            stream.start(device)
            // uvc is set only after start. Camera callbacks and cameraFailed check uvc, so they
            // stay silent once USB has taken over.
            uvc = stream
        }
    }

    /** Read video from the card as a camera. */
    private fun open(id: String, big: Boolean) {
        if (stopped) return
        listener(State.WAITING, T("Opening the capture card as a camera…"))

        val cameras = ctx.getSystemService(CameraManager::class.java)!!
        val characteristics = cameras.getCameraCharacteristics(id)

        // Pick among the sizes the card offers.
        val map = characteristics.get(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        // These are the sizes offered for SurfaceTexture output. The list is empty when the card
        // gives no configuration map.
        val offered = map?.getOutputSizes(SurfaceTexture::class.java)?.toList() ?: emptyList()
        val chosen = best(offered, big) { size ->
            val ns = map?.getOutputMinFrameDuration(SurfaceTexture::class.java, size) ?: 0L
            if (ns > 0) 1e9 / ns else 30.0
        }
        // This is null only when no size was offered.
        if (chosen == null) {
            cameraFailed(T("the capture card offers no picture size"))
            return
        }

        size = "${chosen.width}x${chosen.height}"
        Log.i(TAG, "card $id: $size of ${offered.joinToString { "${it.width}x${it.height}" }}")

        val glFrames = GlFrames(chosen.width, chosen.height, levels = Levels.card()) { frame ->
            frames++
            if (frames == 1L) {
                handler.post {
                    if (!stopped && uvc == null) listener(State.STREAMING, null)
                }
            }
            // A reader exception drops that one frame and is logged. The stream keeps going.
            try { reader.offer(frame) } catch (e: RuntimeException) { Log.w(TAG, "frame", e) }
        }

        // If GL fails to start there is no surface, so the partly started GlFrames is stopped
        // before reporting.
        val surface = if (glFrames.start()) glFrames.surface else null
        if (surface == null) {
            glFrames.stop()
            cameraFailed(T("video: the phone's GPU could not be used"))
            return
        }
        // gl is stored only on success, so closeCamera stops only a running GlFrames.
        gl = glFrames

        opening = true
        try {
            cameras.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(c: CameraDevice) {
                    opening = false
                    // A camera that finishes opening after stop is closed at once, and the
                    // thread that stop left running for it is quit.
                    if (stopped) { c.close(); thread.quitSafely(); return }
                    camera = c
                    c.createCaptureSession(
                        listOf(surface),
                        object : CameraCaptureSession.StateCallback() {
                            override fun onConfigured(s: CameraCaptureSession) {
                                if (stopped) return
                                session = s
                                try {
                                    val request = c.createCaptureRequest(
                                        CameraDevice.TEMPLATE_PREVIEW).apply {
                                        addTarget(surface)
                                    }
                                    // A repeating preview request streams into the GL surface.
                                    // Capture results are not needed, so there is no capture
                                    // callback.
                                    s.setRepeatingRequest(request.build(), null, handler)
                                    // Some cards open but send no picture:
                                    // check for a first frame after a while.
                                    handler.postDelayed(
                                        { checkFirstFrame(c) }, FIRST_FRAME_MS)
                                } catch (e: Exception) {
                                    Log.w(TAG, "request", e)
                                    cameraFailed(T("the capture card could not start: {error}",
                                        "error" to (e.message ?: e.javaClass.simpleName)))
                                }
                            }
                            // A rejected size goes through cameraFailed, so auto mode can still
                            // try USB.
                            override fun onConfigureFailed(s: CameraCaptureSession) {
                                cameraFailed(T(
                                    "the capture card could not start (its picture size isn't accepted)"))
                            }
                        },
                        handler)
                }
                override fun onDisconnected(c: CameraDevice) {
                    c.close()
                    opening = false
                    if (stopped) thread.quitSafely()
                    // The identity check keeps a stale callback from clearing a newer camera.
                    if (camera === c) camera = null
                    if (!stopped && uvc == null)
                        listener(State.ENDED, T("the capture card was unplugged"))
                }
                override fun onError(c: CameraDevice, error: Int) {
                    c.close()
                    opening = false
                    if (stopped) thread.quitSafely()
                    if (camera === c) camera = null
                    val message = T("the capture card stopped (error {error}; is another app using it?)",
                        "error" to error)
                    // An error before any frame counts as a failed open and may fall back to USB.
                    // After frames have arrived, it is reported directly as FAILED.
                    if (frames == 0L) {
                        cameraFailed(message)
                        return
                    }
                    if (!stopped && uvc == null) listener(State.FAILED, message)
                }
            }, handler)
        } catch (e: Exception) {
            Log.w(TAG, "open", e)
            opening = false
            cameraFailed(T("the capture card could not be opened: {error}",
                "error" to (e.message ?: e.javaClass.simpleName)))
        }
    }

    /**
     * The card couldn't be read as a camera: fall back to the USB driver
     * when the driver is chosen automatically and a video device is there.
     */
    private fun cameraFailed(message: String) {
        // Runs at most once per fallback: it does nothing after stop or once USB is running.
        if (stopped || uvc != null) return
        // Releases the session, camera and GL before USB reads the same device.
        closeCamera()
        val hasVideo = UsbCards.devices(ctx).any { UsbCards.isVideo(it) }
        val tryUsb = driver == DRIVER_AUTO && hasVideo
        Log.w(TAG, "as a camera: $message" + if (tryUsb) "; now the USB video driver" else "")
        if (tryUsb) { startUsb(big); return }
        listener(State.FAILED, message)
    }

    /**
     * The session closes before its device, then GL stops and size is cleared. Each field is
     * nulled, so calling this again does nothing.
     */
    private fun closeCamera() {
        try { session?.close() } catch (_: Exception) {}
        session = null
        try { camera?.close() } catch (_: Exception) {}
        camera = null
        gl?.stop()
        gl = null
        size = null
    }

    /** A card that opened as a camera but has sent no frame yet. */
    internal fun checkFirstFrame(c: CameraDevice) {
        // The CameraDevice is compared by identity, so a check scheduled for a camera that was
        // closed or replaced is ignored.
        if (stopped || camera !== c || frames > 0) return
        cameraFailed(T("the capture card opened as a camera but sent no " +
            "picture: is the console on, and its HDMI plugged into the " +
            "card's HDMI in? (Or choose the app's USB driver in Source.)"))
    }

    private fun uvcSize(): String? = uvc?.size

    /**
     * stopped is set first so that in-flight callbacks bail out. The camera is closed on the card
     * thread after the tasks already queued, and quitSafely then drops delayed ones such as the
     * timeout and the first-frame check.
     */
    fun stop() {
        stopped = true
        uvc?.stop()
        uvc = null
        handler.post {
            closeCamera()
            if (!opening) thread.quitSafely()
        }
    }

    companion object {
        private const val TAG = "CardStream"

        /**
         * "auto" tries the camera first and then USB. "camera" and "usb" each use only their own
         * path.
         */
        const val DRIVER_AUTO = "auto"
        const val DRIVER_CAMERA = "camera"
        const val DRIVER_USB = "usb"

        /** How long to wait for the card to show up as a camera. */
        private const val WAIT_MS = 4000L
        /** How long an opened camera may go without a frame. */
        private const val FIRST_FRAME_MS = 5000L

        /** The id of the first external camera, if any. */
        fun find(ctx: Context): String? {
            val cameras = ctx.getSystemService(CameraManager::class.java)!!
            // Returns null when the camera list can't be read, and also when no listed camera is
            // external.
            val ids = try { cameras.cameraIdList.toList() } catch (e: Exception) {
                Log.w(TAG, "cameras", e); return null
            }
            return ids.firstOrNull { isExternal(cameras, it) }
        }

        /**
         * Any exception while reading characteristics counts as not external.
         */
        internal fun isExternal(cameras: CameraManager, id: String): Boolean = try {
            cameras.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) ==
                CameraCharacteristics.LENS_FACING_EXTERNAL
        } catch (_: Exception) { false }

        /** Whether this phone supports external cameras at all. */
        fun supported(ctx: Context): Boolean =
            ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_EXTERNAL)

        /** The size closest to the pixel ceiling, then the fastest. */
        fun best(
            sizes: List<Size>,
            big: Boolean,
            fps: (Size) -> Double,
        ): Size? {
            // The ceiling is 8,294,400 pixels for big and 2,073,600 otherwise.
            val ceiling = if (big) 3840L * 2160 else 1920L * 1080

            fun score(size: Size): Long {
                val pixels = size.width.toLong() * size.height
                // Sizes past the ceiling count for less; frame rate, capped
                // at 60, breaks ties.
                val effective = if (pixels > ceiling) ceiling - (pixels - ceiling) / 4 else pixels
                // The rate term is at most 600, and one extra pixel is worth 1000. So the rate
                // only decides between sizes with equal effective pixels: 1080p at 60 fps scores
                // 600 more, at 30 fps 300 more.
                return effective * 1000 + (fps(size).coerceAtMost(60.0) * 10).toLong()
            }

            // Returns null for an empty list. On equal scores the earlier size wins.
            return sizes.maxByOrNull(::score)
        }
    }
}
