/*
 * Runs one streaming session with a console and turns its video into frames for a reader. start
 * works out the video profile, brings up a GL frame target whose surface the session decodes into,
 * then creates the session, routes its events to the listener and starts it. Each decoded frame
 * bumps the counter, stamps the stall clock and goes to the reader. Two daemon scheduled threads
 * run beside the session: an optional once-a-second stats poller and a watchdog that fails the
 * stream when frames stop arriving. The ended flag is shared by quit events, the watchdog and
 * stop, so once one of them has marked the end the others report nothing more.
 */
package app.fendavel.phone.ps

import android.os.SystemClock
import android.util.Log
import app.fendavel.phone.ps.chiaki.CantDisplayEvent
import app.fendavel.phone.ps.chiaki.Chiaki
import app.fendavel.phone.ps.chiaki.Codec
import app.fendavel.phone.ps.chiaki.ConnectInfo
import app.fendavel.phone.ps.chiaki.ConnectVideoProfile
import app.fendavel.phone.ps.chiaki.ConnectedEvent
import app.fendavel.phone.ps.chiaki.CreateError
import app.fendavel.phone.ps.chiaki.LoginPinRequestEvent
import app.fendavel.phone.ps.chiaki.QuitEvent
import app.fendavel.phone.ps.chiaki.RumbleEvent
import app.fendavel.phone.ps.chiaki.Session
import app.fendavel.phone.ps.chiaki.VideoFPSPreset
import app.fendavel.phone.ps.chiaki.VideoResolutionPreset
import app.fendavel.phone.read.Levels
import app.fendavel.phone.read.Reader
import app.fendavel.phone.read.StreamOptions
import app.fendavel.phone.read.StreamStats
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * One PlayStation session: it connects to the console, decodes the video into a [GlFrames], hands
 * every frame to the [Reader] and reports the session's state to the [Listener].
 */
class PsStream(
    private val console: PsConsole,
    private val reader: Reader,
    private val listener: Listener,
    private val logFile: String?,
) {
    /**
     * CONNECTING is reported just before the session starts and STREAMING on ConnectedEvent; ENDED
     * or FAILED comes from a quit event, the watchdog or a failed setup step.
     */
    enum class State { CONNECTING, STREAMING, ENDED, FAILED }

    /**
     * Callbacks arrive on whichever thread raises them: the watchdog, for one, calls onState from
     * its own thread.
     */
    interface Listener {
        fun onState(state: State, detail: String?)
        /**
         * incorrect carries the session's flag that the PIN sent before was refused; the answer
         * goes back through setLoginPin.
         */
        fun onLoginPin(incorrect: Boolean)
        // The console reports whether it can display the stream; no frames arrive while it can't.
        fun onCantDisplay(cantDisplay: Boolean) {}
    }

    /**
     * Both are set by start, then taken and nulled by stop, which hands them to its own teardown
     * thread.
     */
    private var session: Session? = null
    private var gl: GlFrames? = null
    /**
     * Set by the first quit event, the watchdog or stop; while it is true, quit events and the
     * watchdog report nothing.
     */
    @Volatile
    private var ended = false

    // True once the session quit because the console is already in use.
    @Volatile
    var stillInUse = false
        private set

    // True when the session ended by losing the connection rather than on purpose.
    @Volatile
    var lostConnection = false
        private set

    /** Frames received since the stream started. */
    @Volatile
    var frames = 0L
        private set

    // Stats are only polled when the options ask for them.
    private var poller: ScheduledExecutorService? = null
    var stats: StreamStats? = null
        private set

    // When the last frame arrived, for the stall watchdog.
    @Volatile
    private var lastFrameAt: Long = 0
    /**
     * Mirrors the last CantDisplayEvent; while it is true the watchdog skips its check, so a
     * console that has said it can't display is not counted as lost.
     */
    @Volatile
    private var cantDisplay = false
    private var watchdog: ScheduledExecutorService? = null

    fun start(
        resolution: VideoResolutionPreset = VideoResolutionPreset.RES_1080P,
        options: StreamOptions = StreamOptions(),
    ) {
        // Worked out first, because the GL target is sized from the profile's width and height.
        val profile = profile(resolution, options)
        // Count every frame and hand it to the reader.
        val gl = GlFrames(profile.width, profile.height, options.threaded, Levels.ps5()) { frame ->
            frames++
            lastFrameAt = SystemClock.elapsedRealtime()
            // A reader failure is only logged, so one bad frame does not stop the frames that
            // follow.
            try {
                reader.offer(frame)
            } catch (e: RuntimeException) {
                Log.w(TAG, "frame", e)
            }
        }
        // The surface is used only when the GL start succeeded; on failure the half-started target
        // is stopped and no session is created.
        val surface = if (gl.start()) gl.surface else null
        if (surface == null) {
            gl.stop()
            listener.onState(State.FAILED, "video: the phone's GPU could not be used")
            return
        }
        // Kept from here on, so stop still releases it if the session cannot be created below.
        this.gl = gl
        // Apply the sound setting to the game audio before the session opens.
        Chiaki.gameAudio(Chiaki.soundOn)
        val connect = ConnectInfo(
            true,
            console.host,
            console.registKey,
            console.rpKey,
            profile,
            if (options.software) 1 else 0,
            options.lowLatency,
            options.fastRecovery,
        )
        val session = try {
            // A CreateError ends start with FAILED and the error code; no watchdog or poller has
            // been started at that point.
            Session(connect, logFile, false)
        } catch (e: CreateError) {
            listener.onState(State.FAILED, "${e.errorCode}")
            return
        }
        // Installed before session.start, so no event raised during start-up is missed.
        session.eventCallback = { event ->
            when (event) {
                ConnectedEvent -> {
                    // Arms the stall clock: until this or a first frame stamps it, lastFrameAt is
                    // 0 and the watchdog waits.
                    lastFrameAt = SystemClock.elapsedRealtime()
                    listener.onState(State.STREAMING, null)
                }
                is LoginPinRequestEvent -> listener.onLoginPin(event.pinIncorrect)
                is QuitEvent -> {
                    // Report the end only once: the watchdog below can also end the stream.
                    if (markEnded()) {
                        // Both flags come from the reason's raw value, and stillInUse is set only
                        // when it equals QUIT_IN_USE. An error reason reports FAILED and any other
                        // reports ENDED, with the reason itself as the text when none is given.
                        lostConnection = lostConnection(event.reason.value)
                        stillInUse = event.reason.value == QUIT_IN_USE
                        listener.onState(
                            if (event.reason.isError) State.FAILED else State.ENDED,
                            event.reasonString ?: "${event.reason}",
                        )
                    }
                }
                is RumbleEvent -> Unit
                is CantDisplayEvent -> {
                    cantDisplay = event.cantDisplay
                    // Restart the stall clock when display resumes, so the pause does not count.
                    if (!event.cantDisplay) lastFrameAt = SystemClock.elapsedRealtime()
                    listener.onCantDisplay(event.cantDisplay)
                }
            }
        }
        session.surface = surface
        this.session = session
        if (options.stats) pollStats(session, profile)
        // The watchdog runs from here but stays idle until the stall clock is first stamped.
        watchStall()
        listener.onState(State.CONNECTING, null)
        // A start that fails outright reports FAILED straight after CONNECTING, with the result's
        // text as the detail.
        val rc = session.start()
        if (!rc.isSuccess) listener.onState(State.FAILED, "$rc")
    }

    /**
     * Ends the stream as lost when no frame has arrived for [STALL_MS] while the console is
     * expected to be showing a picture.
     */
    private fun watchStall() {
        val watchdog = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "ps-stall").apply { isDaemon = true }
        }
        this.watchdog = watchdog
        // Runs every STALL_CHECK_MS, first after one interval; a fixed delay means one check never
        // overlaps the next.
        watchdog.scheduleWithFixedDelay({
            val last = lastFrameAt
            // Nothing is checked after the end, before the clock is armed, or while the console
            // says it can't display.
            if (ended || last == 0L || cantDisplay) return@scheduleWithFixedDelay
            val silent = SystemClock.elapsedRealtime() - last
            // Fires only past STALL_MS, so a stall is caught roughly 15 to 17 seconds after the
            // last frame. For example, 16 500 ms of silence is reported as 16 s, because integer
            // division drops the fraction.
            if (silent > STALL_MS && markEnded()) {
                // Setting ended first keeps a later quit event from reporting a second end, and
                // lostConnection tells callers the stream was lost.
                lostConnection = true
                Log.w(TAG, "no picture from the PS5 for ${silent} ms: the stream counts as lost")
                listener.onState(
                    State.FAILED,
                    "no picture from the PS5 for ${silent / 1000} s",
                )
            }
        }, STALL_CHECK_MS, STALL_CHECK_MS, TimeUnit.MILLISECONDS)
    }

    private fun pollStats(session: Session, profile: ConnectVideoProfile) {
        val stats = StreamStats()
        // The size and codec as requested; the decoder name is filled in once the session knows it.
        stats.width = profile.width
        stats.height = profile.height
        // Any codec other than H.264 is labelled H.265.
        stats.codec = if (profile.codec == Codec.CODEC_H264) "H.264" else "H.265"
        this.stats = stats
        val poller = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "ps-stats").apply { isDaemon = true }
        }
        this.poller = poller
        // Polls once a second, starting at once. The catch matters because an exception escaping a
        // scheduled task would cancel all its later runs.
        poller.scheduleWithFixedDelay({
            try {
                // A poll that gets no stats back is skipped.
                val s = session.videoStats() ?: return@scheduleWithFixedDelay
                // Slots 0 to 7 map one-to-one onto these fields in this order; a shorter array
                // throws, and the catch below logs it.
                stats.received = s[0]; stats.bytes = s[1]; stats.lost = s[2]
                stats.bad = s[3]; stats.decoded = s[4]
                stats.decodeUs = s[5]; stats.decodeCount = s[6]; stats.keyframes = s[7]
                // The decoder name is asked for on each poll until it comes back non-empty, then
                // kept.
                if (stats.decoder.isEmpty()) stats.decoder = session.decoderName()
            } catch (e: Throwable) {
                Log.w(TAG, "stats", e)
            }
        }, 0, 1, TimeUnit.SECONDS)
    }

    // Sets ended and returns true only for the caller that raised it first.
    private fun markEnded(): Boolean = synchronized(this) {
        if (ended) false else { ended = true; true }
    }

    /** Forward a login PIN the prompt asked for. */
    fun setLoginPin(pin: String) {
        // Does nothing before start has created the session, or after stop.
        session?.setLoginPin(pin)
    }

    /** End the stream and tear the session down off the calling thread so it never stalls the UI. */
    fun stop() {
        // Raised first, so quit events and watchdog runs still in flight report nothing more.
        ended = true
        val p = poller
        p?.shutdownNow()
        watchdog?.shutdownNow()
        watchdog = null
        poller = null
        // The fields are cleared here on the caller's thread, so a second stop finds nothing left
        // to tear down.
        val s = session
        session = null
        val g = gl
        gl = null
        // Stop the session, then release the GL frames, on a thread of their own.
        Thread({
            // Each step has its own catch, so the GL target is still released if the session
            // teardown throws.
            try {
                if (s != null) {
                    s.stop()
                    p?.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS)
                    s.dispose()
                }
            } catch (e: Throwable) {
                Log.w(TAG, "stop", e)
            }
            try {
                g?.stop()
            } catch (e: Throwable) {
                Log.w(TAG, "stop release", e)
            }
        }, "ps-stop").start()
    }

    companion object {
        private const val TAG = "PsStream"
        // Quit reason value meaning the console is already in use.
        private const val QUIT_IN_USE = 4

        // No picture for this long while the console is expected to be sending some.
        const val STALL_MS = 15_000L
        /**
         * Checks are two seconds apart, so a stall is seen at most one interval after STALL_MS has
         * passed.
         */
        private const val STALL_CHECK_MS = 2_000L

        /** The resolution, frame rate, codec and bitrate a launch asks for. */
        fun profile(resolution: VideoResolutionPreset, options: StreamOptions): ConnectVideoProfile {
            // Only exactly 60 selects FPS_60; 30 or any other value falls back to FPS_30.
            val fps = if (options.fps == 60) VideoFPSPreset.FPS_60 else VideoFPSPreset.FPS_30
            // H.265 when the options ask for it, otherwise H.264. For example, bitrateKbps 0 keeps
            // the preset's rate, while 8000 replaces it.
            val profile = ConnectVideoProfile.preset(
                resolution,
                fps,
                if (options.h265) Codec.CODEC_H265 else Codec.CODEC_H264,
            )
            // A positive bitrate from the options replaces the preset's.
            return if (options.bitrateKbps > 0) profile.copy(bitrateKbps = options.bitrateKbps) else profile
        }

        /** The quit reasons that mean the connection was lost rather than ended on purpose. */
        fun lostConnection(reason: Int): Boolean =
            reason == 2 || reason == 7 || reason == 8 || reason == 10
    }
}
