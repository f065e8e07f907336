/*
 * Receives the decoder's frames into an external OpenGL ES texture on a dedicated GL thread, draws
 * each one into the window surface that VideoOut exposes when the config allows it, and passes
 * every frame to onFrame as a Frame whose snapshots read the pixels back into memory. start posts
 * setUp to that thread and waits for it. From then on, the SurfaceTexture listener drives frame,
 * which latches the image, calls show, polls any pending PBO copy and calls onFrame. Every EGL and
 * GL call and field runs on that thread, and each switch to the window surface ends with the
 * pbuffer current again. stop posts the teardown and quits the thread.
 */
package app.fendavel.phone.ps

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLES30
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.util.Log
import android.view.Surface

import app.fendavel.phone.read.Frame
import app.fendavel.phone.read.Levels
import app.fendavel.phone.read.Snapshot

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Takes the decoder's frames into an OpenGL ES external texture on its own GL thread,
 * shows them in the window of [VideoOut] when the config allows it, and copies them
 * to memory as [Snapshot]s.
 *
 * [start] sets up EGL and the texture and returns false if that fails; the decoder
 * paints into [surface].
 */
internal class GlFrames(
    private val width: Int,
    private val height: Int,
    /** Try OpenGL ES 3, so frames are copied asynchronously through a PBO. */
    private val threaded: Boolean = false,
    /** the level adjustments for [Frame]. */
    internal val levels: Levels = Levels.none(),
    private val onFrame: (Frame) -> Unit
) {
    companion object {
        private const val TAG = "GlFrames"

        /** How long it waits between checks whether the copy into the PBO is done. */
        private const val COPY_CHECK_MS = 8L

        /** The longest time one check waits: 2 ms. */
        private const val WAIT_NS = 2_000_000L

        /**
         * Maps the quad corners from -1..1 to texture coordinates 0..1 through (pos + 1) * 0.5, so
         * -1 gives 0 and 1 gives 1, then applies the SurfaceTexture transform tex; flip = -1
         * mirrors y, so the first row glReadPixels returns (the framebuffer bottom) holds what the
         * window shows at the top.
         */
        private const val VERTEX = """
            attribute vec2 pos;
            uniform mat4 tex;
            uniform float flip;
            varying vec2 uv;
            void main() {
                gl_Position = vec4(pos.x, pos.y * flip, 0.0, 1.0);
                uv = (tex * vec4((pos + 1.0) * 0.5, 0.0, 1.0)).xy;
            }
        """

        /**
         * Samples the external texture and forces alpha to 1, so every copied pixel is opaque
         * RGBA.
         */
        private const val FRAGMENT = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            uniform samplerExternalOES picture;
            varying vec2 uv;
            void main() {
                vec3 c = texture2D(picture, uv).rgb;
                gl_FragColor = vec4(c, 1.0);
            }
        """
    }

    /** Where the decoder paints the frames; set by [start]. */
    var surface: Surface? = null
        private set

    // The thread that owns the GL context; all GL calls run on it.
    private val thread = HandlerThread("ps-gl", Process.THREAD_PRIORITY_DISPLAY)
        .apply { start() }
    /**
     * Runs posted work and the SurfaceTexture listener on the GL thread, where the context is
     * current.
     */
    private val handler = Handler(thread.looper)

    // Used only on the thread above.
    private var display: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var context: EGLContext = EGL14.EGL_NO_CONTEXT
    private var eglConfig: EGLConfig? = null
    private var eglSurface: EGLSurface = EGL14.EGL_NO_SURFACE
    /**
     * EGL window surface on VideoOut.surface; windowFor is the Surface it was made for, compared
     * by identity in show and in VideoOut.release.
     */
    private var window: EGLSurface = EGL14.EGL_NO_SURFACE
    private var windowFor: Surface? = null

    /** Whether the config allows window surfaces, so frames can be shown in [VideoOut]. */
    private var canShow = false
    private var texture = 0
    /**
     * Wraps texture; null before setUp and after stop, which turns frame into a no-op.
     */
    private var surfaceTexture: SurfaceTexture? = null
    private var program = 0
    /**
     * Texture transform from getTransformMatrix, refreshed for each frame before any draw.
     */
    private val matrix = FloatArray(16)
    /**
     * 4 vertices × 2 floats × 4 bytes = 32 bytes, direct and in native order as
     * glVertexAttribPointer requires; the strip order (-1,-1),(1,-1),(-1,1),(1,1) covers the
     * viewport with two triangles.
     */
    private val quad: FloatBuffer = ByteBuffer
        .allocateDirect(4 * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        .apply {
            put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)); position(0)
        }
    /**
     * One RGBA frame, reused by every blocking copy; for 1280×720 that is 1280 × 720 × 4 =
     * 3,686,400 bytes.
     */
    private val pixels = ByteBuffer
        .allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())

    /** Whether the context is OpenGL ES 3, so copies go through a PBO. Set in [start]. */
    private var es3 = false
    /**
     * Pixel pack buffer name; 0 while none exists.
     */
    private var pbo = 0

    /**
     * Callback of the copy in progress through the PBO.
     *
     * Not null while the GPU is copying; set by [snapshotLater][Frame.snapshotLater].
     */
    private var pending: ((Snapshot?) -> Unit)? = null
    /**
     * Fence of the copy in pending; 0 when there is none.
     */
    private var fence = 0L

    /** Starts the thread and creates the context; returns whether that worked. */
    fun start(): Boolean {
        // Counted down by the GL thread once setUp has either finished or failed.
        val ready = CountDownLatch(1)
        var ok = false
        handler.post {
            // setUp throws RuntimeException when something cannot be created,
            // e.g. on a device without the needed OpenGL.
            ok = try {
                setUp(); true
            } catch (e: RuntimeException) {
                Log.w(TAG, "GPU setup failed", e); false
            }
            ready.countDown()
        }
        // If setUp has not finished within 5 seconds, start stops waiting and returns ok as it
        // stands.
        ready.await(5, TimeUnit.SECONDS)
        return ok
    }

    // On the GL thread.
    private fun setUp() {
        // EGL display and context.
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        check(display != EGL14.EGL_NO_DISPLAY) { "no EGL display" }
        val version = IntArray(2)
        // Major and minor versions are written into indices 0 and 1 of the same array.
        check(EGL14.eglInitialize(display, version, 0, version, 1)) { "eglInitialize" }

        // With [threaded], OpenGL ES 3 if possible: frames are then read back
        // asynchronously through a PBO. Otherwise OpenGL ES 2 and a blocking glReadPixels.
        var config: EGLConfig? = null
        // es3 is true only if threaded is set, an ES 3 config exists and its context was created.
        es3 = if (threaded) {
            config = chooseConfig(EGLExt.EGL_OPENGL_ES3_BIT_KHR)
            val ctx = if (config == null) EGL14.EGL_NO_CONTEXT
            else EGL14.eglCreateContext(
                display, config, EGL14.EGL_NO_CONTEXT,
                intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE), 0
            )
            // A failed creation leaves EGL_NO_CONTEXT here, which the ES 2 branch below replaces.
            context = ctx
            ctx != EGL14.EGL_NO_CONTEXT
        } else false
        if (!es3) {
            if (threaded) Log.w(
                TAG,
                "no OpenGL ES 3: the frames are copied as without the threaded option"
            )
            config = chooseConfig(EGL14.EGL_OPENGL_ES2_BIT)
            checkNotNull(config) { "no RGBA config" }
            context = EGL14.eglCreateContext(
                display, config, EGL14.EGL_NO_CONTEXT,
                intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
            )
        }
        check(context != EGL14.EGL_NO_CONTEXT) { "eglCreateContext" }
        // Kept because show creates window surfaces with the same config as the context.
        eglConfig = config

        // An offscreen pbuffer of the frame size keeps the context current
        // while no window is shown.
        eglSurface = EGL14.eglCreatePbufferSurface(
            display, config,
            intArrayOf(EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE), 0
        )
        check(eglSurface != EGL14.EGL_NO_SURFACE) { "eglCreatePbufferSurface" }
        check(EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) { "eglMakeCurrent" }

        // Throws if compiling or linking fails, and start then returns false.
        program = program(VERTEX, FRAGMENT)

        // External texture the decoder's frames land in.
        val id = IntArray(1)

        GLES20.glGenTextures(1, id, 0)
        texture = id[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE
        )

        // PBO where glReadPixels takes the image asynchronously: it returns at once, the
        // copy runs in the GPU and the fence shows when it is in memory.
        if (es3) {
            // Allocated at width * height * 4 bytes, the same size glReadPixels writes in
            // startCopy and finishCopy maps.
            val buf = IntArray(1)
            GLES30.glGenBuffers(1, buf, 0)
            pbo = buf[0]
            GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pbo)
            // Filled by glReadPixels, so no initial data.
            GLES30.glBufferData(
                GLES30.GL_PIXEL_PACK_BUFFER,
                width * height * 4, null, GLES30.GL_STREAM_READ
            )
            // Unbinding matters: while a pack buffer is bound, the blocking glReadPixels in copy
            // would treat its buffer as an offset into the PBO instead of client memory.
            GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0)
        }

        // The decoder paints into the [SurfaceTexture]; its frame listener runs on the GL thread.
        val texture = SurfaceTexture(this.texture).apply { setDefaultBufferSize(width, height) }
        // The listener runs on handler, so frame and every GL call it makes run on the GL thread.
        texture.setOnFrameAvailableListener({ frame() }, handler)
        surfaceTexture = texture
        surface = Surface(texture)

        // [VideoOut] calls this before it lets a surface go, so the window surface
        // on it is dropped first.
        VideoOut.release = { gone ->
            if (Thread.currentThread() === thread) {
                // On the GL thread itself a post would wait on its own queue, so the window is
                // dropped directly.
                if (gone === windowFor) dropWindow()
            } else {
                // Wait briefly for the GL thread to drop the window surface.
                val done = CountDownLatch(1)
                // windowFor is checked inside the post, so only the window on the surface being
                // released is dropped.
                handler.post { if (gone === windowFor) dropWindow(); done.countDown() }
                // The caller goes on after 500 ms even if the GL thread is still busy.
                done.await(500, TimeUnit.MILLISECONDS)
            }
        }
    }

    /** config with RGBA; [canShow] marks whether it allows to paint in a window. */
    private fun chooseConfig(renderable: Int): EGLConfig? {
        // Prefers a config that supports both window and pbuffer surfaces; only that one lets
        // frames be shown.
        val driven = findConfig(renderable, EGL14.EGL_WINDOW_BIT or EGL14.EGL_PBUFFER_BIT)
        if (driven != null) {
            canShow = true
            return driven
        }
        // Falls back to pbuffer only, and canShow stays false, so show returns at once; since a
        // threaded fallback calls chooseConfig twice, the last call decides canShow.
        val offscreen = findConfig(renderable, EGL14.EGL_PBUFFER_BIT)
        canShow = false
        return offscreen
    }

    private fun findConfig(renderable: Int, surfaceType: Int): EGLConfig? {
        // Asks for at most one matching config.
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        val ok = EGL14.eglChooseConfig(
            display, intArrayOf(
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, renderable, EGL14.EGL_SURFACE_TYPE, surfaceType,
                EGL14.EGL_NONE
            ), 0, configs, 0, 1, count, 0
        )
        return if (ok && count[0] > 0) configs[0] else null
    }

    /**
     * Paints the current frame into the window surface of [VideoOut], if the config
     * allows it. GL thread.
     */
    private fun show() {
        if (!canShow) return
        val surface = VideoOut.surface
        // Identity comparison: a new, replaced or vanished surface drops the old window surface
        // before any new one is made.
        if (surface !== windowFor) {
            dropWindow()
            // Only a valid surface gets a window surface.
            if (surface != null && surface.isValid) {
                // Creation can throw on a surface that is going away; the frame is then simply not
                // shown.
                window = try {
                    EGL14.eglCreateWindowSurface(
                        display, eglConfig, surface, intArrayOf(EGL14.EGL_NONE), 0
                    )
                } catch (e: RuntimeException) {
                    Log.w(TAG, "window surface", e); EGL14.EGL_NO_SURFACE
                }
                // windowFor is set even when creation failed, so the same surface is not retried
                // on every frame; a new attempt happens only once VideoOut.surface changes.
                windowFor = surface
            }
        }
        if (window == EGL14.EGL_NO_SURFACE) {
            VideoOut.drawing = false
            return
        }
        // If the window cannot be made current, it is dropped and the pbuffer is made current
        // again, so later copies still have a target.
        if (!EGL14.eglMakeCurrent(display, window, window, context)) {
            dropWindow()
            EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)
            return
        }
        // Draws at the window size, not the frame size, so the frame is stretched to fill the
        // window.
        val size = IntArray(2)
        EGL14.eglQuerySurface(display, window, EGL14.EGL_WIDTH, size, 0)
        EGL14.eglQuerySurface(display, window, EGL14.EGL_HEIGHT, size, 1)

        // The window gets the frame without the flip the copies use.
        draw(size[0], size[1], flip = false)
        val swapped = EGL14.eglSwapBuffers(display, window)
        // Back to the pbuffer; a failed swap drops the window surface.
        EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)
        // drawing reports true only after a successful swap.
        if (swapped) VideoOut.drawing = true else dropWindow()
    }

    /** Destroys the window surface, if any, and goes back to the pbuffer. */
    private fun dropWindow() {
        // The pbuffer is made current before the destroy, since the window may be the current
        // surface.
        if (window != EGL14.EGL_NO_SURFACE) {
            EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)
            EGL14.eglDestroySurface(display, window)
        }
        window = EGL14.EGL_NO_SURFACE
        windowFor = null
        VideoOut.drawing = false
    }

    /** A new frame from the decoder: shows it and hands it to [onFrame]. */
    private fun frame() {
        val texture = surfaceTexture ?: return
        try {
            // Latches the newest decoder image into texture; if this fails the frame is skipped
            // and onFrame is not called.
            texture.updateTexImage()
        } catch (e: RuntimeException) {
            Log.w(TAG, "frame", e); return
        }
        texture.getTransformMatrix(matrix)
        try {
            // A failure while showing drops the window but still delivers the frame to onFrame.
            show()
        } catch (e: RuntimeException) {
            Log.w(TAG, "show", e); dropWindow()
        }
        // A copy still pending from an earlier frame: check it once without waiting.
        if (pending != null) finishCopy(false)
        // onFrame runs on the GL thread, so snapshot calls made inside it have the context
        // current; the texture holds this frame only until the next updateTexImage.
        onFrame(object : Frame {
            override fun snapshot() = this@GlFrames.copy()
            override fun snapshotLater(done: (Snapshot?) -> Unit) {
                // Only one PBO copy at a time, and only with OpenGL ES 3;
                // otherwise the default of [Frame].
                if (!es3 || pending != null)
                    // The asynchronous path is refused for ES 2 and while another PBO copy is
                    // running.
                    return super.snapshotLater(done)
                try {
                    startCopy(done)
                } catch (e: RuntimeException) {
                    // A failed start gives done null and clears pending, so the next frame may try
                    // again.
                    Log.w(TAG, "copy", e); pending = null; done(null)
                }
            }
        })
    }

    /** Paints the external texture on the current surface. GL thread. */
    private fun draw(w: Int = width, h: Int = height, flip: Boolean = true) {
        // Viewport is the frame size for copies and the window size for show.
        GLES20.glViewport(0, 0, w, h)
        GLES20.glUseProgram(program)
        GLES20.glUniform1f(
            GLES20.glGetUniformLocation(program, "flip"),
            if (flip) -1f else 1f
        )
        val pos = GLES20.glGetAttribLocation(program, "pos")
        GLES20.glEnableVertexAttribArray(pos)
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 0, quad)
        // The matrix is passed untransposed, as getTransformMatrix gives it in column-major order.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "tex"), 1, false, matrix, 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
        // The sampler reads texture unit 0, where the external texture was just bound.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "picture"), 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /** blocking copy to the phone memory: for [snapshot] and ES2, in the GL thread. */
    private fun copy(): Snapshot {
        // Draws flipped into the current pbuffer, which is the same size as the frame.
        draw()
        // Resets the position so glReadPixels fills the buffer from its start.
        pixels.clear()
        GLES20.glReadPixels(
            0, 0, width, height, GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE, pixels
        )
        val error = GLES20.glGetError()
        // A GL error throws IllegalStateException to whoever called snapshot.
        check(error == GLES20.GL_NO_ERROR) { "glReadPixels: $error" }
        // A fresh array, so the snapshot stays valid after the next copy reuses pixels.
        val out = ByteArray(width * height * 4)
        pixels.rewind(); pixels.get(out)
        return snapshotOf(out)
    }

    /**
     * A [Snapshot] of the RGBA in [out], already in memory; each [Snapshot.rgba]
     * applies the level adjustments to it.
     */
    private fun snapshotOf(out: ByteArray): Snapshot = object : Snapshot {
        override val width = this@GlFrames.width
        override val height = this@GlFrames.height
        override fun rgba(): ByteArray {
            // Applies the levels to a fresh copy of out each time rgba is called and returns that
            // copy.
            val copy = out.copyOf()
            levels.apply(copy, width, height)
            return copy
        }

        // Reports the shown levels of the shared levels object, not a value saved with the image.
        override fun levels() = this@GlFrames.levels.shown
    }

    /** Starts an asynchronous `glReadPixels` into the [PBO][pbo]. */
    private fun startCopy(done: (Snapshot?) -> Unit) {
        draw()
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pbo)
        // With a PBO bound the "pixels" argument is not a pointer but an offset into the PBO:
        // the copy runs in the GPU.
        GLES30.glReadPixels(
            0, 0, width, height, GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE, 0
        )
        // Unbound at once so later blocking reads go to client memory again.
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0)
        val error = GLES20.glGetError()
        check(error == GLES20.GL_NO_ERROR) { "glReadPixels: $error" }
        // Flush so the fence reaches the GPU and the wait on it can end.
        fence = GLES30.glFenceSync(GLES30.GL_SYNC_GPU_COMMANDS_COMPLETE, 0)
        GLES20.glFlush()
        // pending is set only after the read and fence succeeded; a throw before this goes to the
        // catch in snapshotLater.
        pending = done
        // First check after 8 ms; finishCopy keeps rescheduling itself until the fence signals.
        handler.postDelayed({ if (pending != null) finishCopy(true) }, COPY_CHECK_MS)
    }

    /**
     * Moves the image from the [PBO][pbo] to memory once the fence signals; with [wait]
     * each check waits up to [WAIT_NS] and checks again after [COPY_CHECK_MS].
     */
    private fun finishCopy(wait: Boolean) {
        // Nothing pending: the copy was finished or dropped already.
        val done = pending ?: return
        try {
            val status =
                GLES30.glClientWaitSync(
                    fence, 0,
                    if (wait) WAIT_NS else 0L
                )
            // With wait, it polls again 8 ms later; a copy taking 20 ms is checked near 8 ms and
            // 18 ms, each check blocking up to 2 ms. Without wait, the already scheduled timer
            // keeps polling.
            if (status == GLES30.GL_TIMEOUT_EXPIRED) {
                if (wait) handler.postDelayed(
                    { if (pending != null) finishCopy(true) },
                    COPY_CHECK_MS
                )
                return
            }

            // pending and the fence are cleared before mapping, so a failure below cannot leave a
            // stale copy; WAIT_FAILED throws into the catch, which calls done with null.
            pending = null; GLES30.glDeleteSync(fence); fence = 0
            if (status == GLES30.GL_WAIT_FAILED) error("glClientWaitSync failed")
            GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pbo)
            // The cast gives null if the mapping fails, and done then receives null.
            val mapped =
                GLES30.glMapBufferRange(
                    GLES30.GL_PIXEL_PACK_BUFFER, 0,
                    width * height * 4, GLES30.GL_MAP_READ_BIT
                ) as? ByteBuffer
            // The mapped bytes are copied into an array because the mapping ends with
            // glUnmapBuffer below.
            val out = mapped?.let {
                ByteArray(width * height * 4).also { b ->
                    it.order(ByteOrder.nativeOrder()).get(b)
                }
            }
            GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER)
            GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0)
            done(out?.let(::snapshotOf))
        } catch (e: RuntimeException) {
            Log.w(TAG, "copy", e); pending = null; done(null)
        }
    }

    /** Releases all resources and ends the GL thread. Does not block. */
    fun stop() {
        handler.post {
            // A copy still pending gets null, as if there were no image.
            pending?.let { pending = null; it(null) }
            fence.takeIf { it != 0L }?.let(GLES30::glDeleteSync); fence = 0
            if (pbo != 0) GLES30.glDeleteBuffers(1, intArrayOf(pbo), 0); pbo = 0
            // Only after a successful setUp; dropWindow also resets VideoOut.drawing.
            if (display != EGL14.EGL_NO_DISPLAY) dropWindow()
            surface?.release(); surface = null
            surfaceTexture?.release(); surfaceTexture = null
            if (display != EGL14.EGL_NO_DISPLAY) {
                // Releases the current context and surfaces before they are destroyed.
                EGL14.eglMakeCurrent(
                    display,
                    EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT
                )
                if (eglSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(
                    display,
                    eglSurface
                )
                if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context)
                EGL14.eglTerminate(display)
            }
            display = EGL14.EGL_NO_DISPLAY
        }
        // [VideoOut] must not call back into a stopped instance.
        VideoOut.release = null
        VideoOut.drawing = false
        // quitSafely still runs the teardown posted above, but drops delayed copy checks whose
        // time has not yet come, which is why the teardown answers a pending copy with null.
        thread.quitSafely()
    }

    private fun compileShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val ok = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, ok, 0)
        // Throws IllegalStateException with the compile log, which makes setUp fail.
        check(ok[0] != 0) { "shader: " + GLES20.glGetShaderInfoLog(shader) }
        return shader
    }

    /** Compiles and links the shader program. */
    private fun program(vertex: String, fragment: String): Int {
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, vertex))
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, fragment))
        GLES20.glLinkProgram(program)
        val ok = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, ok, 0)
        // A link failure throws with the program log, which also makes setUp fail.
        check(ok[0] != 0) { "program: " + GLES20.glGetProgramInfoLog(program) }
        return program
    }
}
