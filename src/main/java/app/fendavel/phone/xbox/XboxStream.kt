/*
 * Runs one Xbox Remote Play stream from connection to teardown. start() hands connect() to a
 * single worker thread, which builds the session, creates a WebRTC peer, and trades the SDP offer
 * and answer and then one batch of ICE candidates through the session. When the data channels
 * open, opened() and message() run the handshake and registration, and periodic tasks then send
 * input metadata, request keyframes and poll statistics. Video frames go from the sink into the
 * shared Reader, and state changes go to the Listener. stop() sets the stopped flag once; every
 * callback and timer checks it before doing anything.
 */
package app.fendavel.phone.xbox

import android.content.Context
import android.util.Log

import app.fendavel.core.XboxCandidate
import app.fendavel.core.XboxException
import app.fendavel.core.XboxRefusal
import app.fendavel.core.XboxSession
import app.fendavel.core.xboxAuthorizationRequest
import app.fendavel.core.xboxClientMetadata
import app.fendavel.core.xboxGamepadChanged
import app.fendavel.core.xboxGreetings
import app.fendavel.core.xboxHandshake
import app.fendavel.core.xboxIsHandshakeAck
import app.fendavel.core.xboxKeyframeRequest
import app.fendavel.core.xboxMetadata
import app.fendavel.core.xboxStereo
import app.fendavel.phone.read.Levels
import app.fendavel.phone.read.Reader
import app.fendavel.phone.read.StreamOptions
import app.fendavel.phone.read.StreamStats
import app.fendavel.phone.ui.T

import java.io.IOException
import java.nio.ByteBuffer
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.PlatformSoftwareVideoDecoderFactory
import org.webrtc.RTCStatsReport
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoSink
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * One Xbox Remote Play stream: makes the session, builds the WebRTC peer,
 * trades SDP and ICE with [XboxSession], runs the registration over the data
 * channels, and hands decoded frames to the shared [Reader].
 */
class XboxStream(
    private val ctx: Context,
    private val console: XboxConsole,
    private val resolution: Int,
    private val options: StreamOptions,
    private val reader: Reader,
    private val listener: Listener,
) {
    /**
     * onState is called on whichever thread reports the change: the caller of start() for
     * CONNECTING, the frame sink for STREAMING, and the worker or a WebRTC callback thread for
     * FAILED and ENDED.
     */
    interface Listener {
        fun onState(state: State, detail: String?)
    }

    /**
     * FAILED and ENDED are reported only while the stream is not yet stopped, so at most one of
     * them reaches the listener.
     */
    enum class State { CONNECTING, STREAMING, ENDED, FAILED }

    /** Single daemon thread that runs the connection work and all timers. */
    private val worker: ScheduledExecutorService = ScheduledThreadPoolExecutor(1) { r ->
        Thread(r, "xbox-stream").apply { isDaemon = true }
    }.apply {
        // With both policies off, shutdown() drops pending delayed and periodic tasks such as the
        // watchdog, keep-alive and stats polls. Tasks already queued with execute, such as
        // close(), still run.
        executeExistingDelayedTasksAfterShutdownPolicy = false
        continueExistingPeriodicTasksAfterShutdownPolicy = false
    }

    /**
     * Passed with every frame into XboxFrame.
     */
    private val levels = Levels.xbox()
    /**
     * Keyed by channel label. makePeer fills it on the worker, sendText and sendInput look
     * channels up in it, and close() clears it.
     */
    private val channels = HashMap<String, DataChannel>()

    // Origin of the timestamps sent on the input channel.
    private val started = System.nanoTime()
    /**
     * Numbers messages on the "message" channel. nextCv pre-increments it, so the handshake
     * carries 1 and the greetings take the numbers after it.
     */
    private var cv = 0
    /**
     * nextSeq post-increments it, so the first input packet carries sequence 0.
     */
    private var inputSeq = 0

    /**
     * Native WebRTC objects created in makePeer. close() releases each one and sets it back to
     * null.
     */
    private var factory: PeerConnectionFactory? = null
    private var pc: PeerConnection? = null
    private var adm: JavaAudioDeviceModule? = null
    private var egl: EglBase? = null
    private var sink: VideoSink? = null
    private var video: VideoTrack? = null

    /**
     * Released once, when ICE gathering reports COMPLETE. connect() waits on it for at most 5 s.
     */
    private val gathered = CountDownLatch(1)
    /**
     * Candidates are added on a WebRTC callback thread and copied on the worker, so both sides
     * lock the list.
     */
    private val localCandidates = ArrayList<IceCandidate>()

    /**
     * Exists only when options.stats is set. pollStats fills it in place.
     */
    val stats: StreamStats? = if (options.stats) StreamStats().also {
        // Replaced by the negotiated codec once the stats report names it.
        it.codec = "H.264"
    } else null

    /** Video frames received so far. */
    @Volatile var frames = 0L
        /**
         * Written only by the video sink. It is read by the watchdog, the 10 s keyframe check and
         * callers.
         */
        private set
    /**
     * Frame count at the previous 10 s check. An unchanged count means no frame arrived during
     * that window.
     */
    private var framesAtCheck = 0L
    /**
     * A value of -1 means no poll has happened yet. The first poll only records a baseline and
     * never asks for a keyframe.
     */
    private var lossesSeen = -1L

    @Volatile private var session: XboxSession? = null
    /**
     * Set once and never cleared, so an instance cannot be started again after stop().
     */
    @Volatile private var stopped = false
    /**
     * Set under the instance lock by the first FAILED or ENDED report.
     */
    private var reported = false
    /**
     * Makes sure STREAMING is reported only for the first frame.
     */
    @Volatile private var streaming = false

    /**
     * Reports CONNECTING on the caller's thread, then runs connect() on the worker. Any exception
     * there becomes a FAILED message through describe().
     */
    fun start() {
        listener.onState(State.CONNECTING, null)
        worker.execute {
            try {
                connect()
            } catch (t: Throwable) {
                Log.w(TAG, "start", t)
                fail(describe(t))
            }
        }
    }

    fun stop() {
        synchronized(this) {
            // The check and the set happen under one lock, so only the first stop() call goes on
            // to tear down.
            if (stopped) return
            stopped = true
        }
        // The session is stopped on its own thread; the WebRTC teardown runs
        // on the worker.
        val s = session
        // Stopping the session runs on its own thread, so neither the caller nor the worker waits
        // for it.
        if (s != null) {
            Thread({
                try {
                    s.stop()
                } catch (t: Throwable) {
                    Log.w(TAG, "stop session", t)
                }
            }, "xbox-stop").start()
        }
        // close() is queued behind whatever the worker is running, for example a connect() still
        // in progress. shutdown() keeps this queued task but drops the delayed ones.
        post { close() }
        worker.shutdown()
    }

    /**
     * Serializes work with connect() and the timers on the one worker thread. Once the worker is
     * shut down, calls do nothing.
     */
    private fun post(task: () -> Unit) {
        try {
            worker.execute { task() }
        } catch (e: RejectedExecutionException) {
            // The worker is shut down: the task is dropped.
        }
    }

    private fun later(ms: Long, task: () -> Unit) {
        try {
            worker.schedule(Runnable { task() }, ms, TimeUnit.MILLISECONDS)
        } catch (e: RejectedExecutionException) {
            // The worker is shut down: the task is dropped.
        }
    }

    private fun connect() {
        val tz = TimeZone.getDefault()
        // Minutes from UTC, with daylight saving applied. For example, UTC+5:30 gives 330 and
        // UTC−8 gives −480.
        val offset = tz.getOffset(System.currentTimeMillis()) / 60_000

        val session = XboxSession(XboxAuth.account(ctx), console.serverId, resolution.toUInt(), offset)
        this.session = session
        // The stopped checks between blocking steps cut setup short after stop(). The close()
        // queued by stop() then runs once connect() returns.
        if (stopped) return

        // The value is used below as both the first delay and the period of the keep-alive, in
        // seconds.
        val keepSecs = session.prepare().toLong()
        if (stopped) return

        // makePeer() returns the local offer, already set. The console's answer must be set before
        // its candidates are added.
        val answer = session.exchangeSdp(makePeer())
        awaitSdp { pc!!.setRemoteDescription(it, SessionDescription(SessionDescription.Type.ANSWER, answer)) }
        // Wait up to 5 s for ICE gathering, then send whatever was gathered.
        gathered.await(5, TimeUnit.SECONDS)
        val candidates: List<IceCandidate> = synchronized(localCandidates) { localCandidates.toList() }
        val out = ArrayList<XboxCandidate>(candidates.size)
        for (c in candidates) {
            out.add(
                XboxCandidate(
                    c.sdp,
                    c.sdpMid ?: "0",
                    c.sdpMLineIndex.toUShort(),
                ),
            )
        }
        // Sends the whole local batch and adds every candidate the console returns to the peer.
        val remote = session.exchangeIce(out)
        for (c in remote) {
            pc?.addIceCandidate(IceCandidate(c.mid, c.mline.toInt(), c.candidate))
        }
        if (stopped) return

        // If prepare() returned 20, the first keep-alive goes out at 20 s and each later one 20 s
        // after the previous run ends. Errors are logged and the schedule continues.
        worker.scheduleWithFixedDelay({
            try {
                if (!stopped) session.keepAlive()
            } catch (t: Exception) {
                Log.w(TAG, "keepalive", t)
            }
        }, keepSecs, keepSecs, TimeUnit.SECONDS)

        // Watchdog: if no frame has arrived 30 s after setup, the stream fails.
        later(30_000) {
            if (!stopped && frames == 0L) {
                fail(
                    T("The Xbox sent no picture. Check that Remote Play works on this network, then try again."),
                )
            }
        }
    }

    /**
     * Maps session errors to translated messages. As a side effect, SignedOut also signs the
     * account out.
     */
    private fun describe(t: Throwable): String = when (t) {
        is XboxException.SignedOut -> {
            XboxAuth.signOut(ctx)
            T("Signed out of Microsoft. Sign in again in Source.")
        }
        is XboxException.SignInRefused ->
            T("Microsoft refused the sign-in for Remote Play. Sign in again in Source.")
        is XboxException.NotListed ->
            T("This Xbox isn't on your Microsoft account's list any more. Choose it again in Source.")
        is XboxException.NotReady ->
            T("The Xbox didn't get ready to stream. Check that it's on or asleep (not off), then try again.")
        is XboxException.Refused -> when (t.kind) {
            XboxRefusal.REMOTE_FEATURES_OFF ->
                T("Remote features are off on the Xbox: Settings › Devices & connections › Remote features.")
            XboxRefusal.NOT_REGISTERED ->
                T("The Xbox isn't connected to Xbox services. Restart the Xbox (hold its power button for 10 s), then try again.")
            XboxRefusal.STREAMING_STOPPED ->
                T("The Xbox's streaming stopped working. Restart the Xbox (hold its power button for 10 s), then try again.")
            // The console's detail, when present, is appended in parentheses.
            XboxRefusal.OTHER -> T("The Xbox refused the stream.") + (t.detail?.let { " ($it)" } ?: "")
        }
        is XboxException.Failed -> T(t.reason).ifBlank {
            T("Microsoft refused the sign-in for Remote Play. Sign in again in Source.")
        }
        else -> t.message ?: t.toString()
    }

    // ── The WebRTC peer ─────────────────────────────────────────────────────

    private fun makePeer(): String {
        // Process-wide WebRTC initialization has to happen before any factory is built.
        initOnce(ctx)
        val egl = EglBase.create()
        this.egl = egl

        val adm = JavaAudioDeviceModule.builder(ctx)
            .setUseHardwareAcousticEchoCanceler(false)
            .setUseHardwareNoiseSuppressor(false)
            .createAudioDeviceModule()
            .also {
                // No audio is played or captured.
                it.setSpeakerMute(true)
                it.setMicrophoneMute(true)
            }
        this.adm = adm

        val factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)
            .setVideoDecoderFactory(
                if (options.software) {
                    PlatformSoftwareVideoDecoderFactory(egl.eglBaseContext)
                } else {
                    DefaultVideoDecoderFactory(egl.eglBaseContext)
                },
            )
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, false, false))
            .createPeerConnectionFactory()
        this.factory = factory

        // Each URL becomes one ICE server.
        val servers = STUN.map { PeerConnection.IceServer.builder(it).createIceServer() }
        val config = PeerConnection.RTCConfiguration(servers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // Gather once; the candidates go to the console in one batch.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
        }
        val pc = factory.createPeerConnection(config, observer)
            ?: throw IOException("WebRTC: no peer connection")
        this.pc = pc

        // The video transceiver only receives. Its handle is kept so codec preferences can be set
        // on it below.
        val transceiver = pc.addTransceiver(
            MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY),
        )
        // The audio transceiver is negotiated as send-and-receive while the device module above
        // stays muted.
        pc.addTransceiver(
            MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV),
        )

        // Codec preferences are optional. On error the attempt is logged and the factory's default
        // order stays.
        try {
            val caps = factory.getRtpReceiverCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO)
            // Only H.264, ordered by [h264Rank].
            val h264 = caps.codecs.filter { it.name.equals("H264", ignoreCase = true) }
                .sortedBy { h264Rank(it.parameters?.get("profile-level-id")) }
            // With no H.264 codec found, the default order is kept.
            if (h264.isNotEmpty()) transceiver.setCodecPreferences(h264)
        } catch (t: Exception) {
            Log.w(TAG, "codec preferences", t)
        }

        // The channels are created before the offer so they are part of it. Only "input" is
        // ordered. The labels are the keys used by sendText, sendInput and opened().
        channel(pc, "input", "1.0", ordered = true)
        channel(pc, "chat", "chatV1", ordered = false)
        channel(pc, "control", "controlV1", ordered = false)
        channel(pc, "message", "messageV1", ordered = false)

        // Blocks the worker for up to 10 s while the offer is created.
        val offer = run {
            var result: SessionDescription? = null
            var err: String? = null
            val done = CountDownLatch(1)
            pc.createOffer(object : SdpAdapter() {
                override fun onCreateSuccess(sd: SessionDescription) {
                    result = sd
                    done.countDown()
                }

                override fun onCreateFailure(error: String?) {
                    err = error
                    done.countDown()
                }
            }, MediaConstraints())
            done.await(10, TimeUnit.SECONDS)
            // A timeout leaves both result and err null, which gives "no answer".
            result ?: throw IOException("WebRTC offer: ${err ?: "no answer"}")
        }

        // The offer as the crate rewrites it is both set locally and sent.
        val munged = xboxStereo(offer.description)
        // Setting the local description starts ICE gathering, whose candidates the observer
        // collects.
        awaitSdp { pc.setLocalDescription(it, SessionDescription(SessionDescription.Type.OFFER, munged)) }
        return munged
    }

    /** Sort key for an H.264 `profile-level-id`: "4d…" first, then "42e…",
     *  then "420…"; any other id, or none, last. */
    private fun h264Rank(profileId: String?): Int {
        // Examples: "4d001f" gives 0, "42e01f" gives 1, "42001f" gives 2, and "640c1f" gives 3.
        if (profileId == null) return 3
        // sortedBy is stable, so codecs with equal rank keep the factory's order.
        return when {
            profileId.startsWith("4d", ignoreCase = true) -> 0
            profileId.startsWith("42e", ignoreCase = true) -> 1
            profileId.startsWith("420", ignoreCase = true) -> 2
            else -> 3
        }
    }

    private fun channel(pc: PeerConnection, label: String, protocol: String, ordered: Boolean) {
        val init = DataChannel.Init().apply {
            this.ordered = ordered
            this.protocol = protocol
        }
        // If creation returns null, the channel is left out, and every send to that label does
        // nothing.
        val dc = pc.createDataChannel(label, init) ?: return
        channels[label] = dc
        dc.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previous: Long) {}

            // This runs on a WebRTC thread. The work is posted to the worker so cv and inputSeq
            // are changed only there.
            override fun onStateChange() {
                try {
                    if (stopped) return
                    if (dc.state() == DataChannel.State.OPEN) {
                        post { opened(label) }
                    }
                } catch (t: Throwable) {
                    Log.w(TAG, "channel $label", t)
                }
            }

            override fun onMessage(buffer: DataChannel.Buffer) {
                // Only text messages on the "message" channel are read; everything else is
                // ignored.
                if (stopped || label != "message" || buffer.binary) return
                try {
                    val bytes = ByteArray(buffer.data.remaining())
                    buffer.data.get(bytes)
                    // Decoded with the platform default charset, which is UTF-8 on Android.
                    val text = String(bytes)
                    post { message(text) }
                } catch (t: Throwable) {
                    Log.w(TAG, "message", t)
                }
            }
        })
    }

    // ── The registration ────────────────────────────────────────────────────

    private fun opened(label: String) {
        if (stopped) return
        // On "message", the handshake goes out with the first cv number. On "input", the client
        // metadata goes out with the next sequence and the milliseconds since construction.
        when (label) {
            "message" -> sendText("message", xboxHandshake(nextCv()))
            "input" -> sendInput(xboxClientMetadata(nextSeq(), ms()))
        }
    }

    private fun message(text: String) {
        if (stopped) return
        // Any text other than the handshake acknowledgement is ignored.
        if (!xboxIsHandshakeAck(text)) return
        // Handshake acknowledged: authorize, report the gamepad, greet, then
        // ask for a keyframe.
        sendText("control", xboxAuthorizationRequest())
        // The gamepad is reported with false now and with true 500 ms later.
        sendText("control", xboxGamepadChanged(0u, false))
        later(500) {
            if (!stopped) sendText("control", xboxGamepadChanged(0u, true))
        }
        // The greetings are numbered from `cv + 1`; `cv` moves past them.
        val greetings = xboxGreetings(uuid(), (cv + 1).toUInt())
        cv += greetings.size
        for (greeting in greetings) {
            sendText("message", greeting)
        }
        keyframe()
        if (stopped) return
        // Every 10 s: input metadata, and a keyframe request if no frame
        // arrived since the last check.
        worker.scheduleWithFixedDelay({
            if (stopped) return@scheduleWithFixedDelay
            sendInput(xboxMetadata(nextSeq(), ms(), System.currentTimeMillis().toInt().toUInt()))
            // For example, if frames is 120 at one check and still 120 at the next, a keyframe is
            // requested.
            if (frames == framesAtCheck) keyframe()
            framesAtCheck = frames
        }, 2, 10, TimeUnit.SECONDS)
        // Polls stats only when stats are kept or fast recovery is on: every 500 ms with fast
        // recovery, otherwise every 1 s.
        if (stats != null || options.fastRecovery) {
            worker.scheduleWithFixedDelay({
                try {
                    if (!stopped) pollStats()
                } catch (t: Exception) {
                    Log.w(TAG, "stats", t)
                }
            }, 1, if (options.fastRecovery) 500L else 1000L, TimeUnit.MILLISECONDS)
        }
    }

    private fun pollStats() {
        val pc = this.pc ?: return
        // The report arrives in an asynchronous callback, not on the worker.
        pc.getStats { report ->
            try {
                if (!stopped) stats(report)
            } catch (t: Throwable) {
                Log.w(TAG, "stats", t)
            }
        }
    }

    private fun stats(report: RTCStatsReport) {
        // Only the inbound video report is read.
        val inbound = report.statsMap.values.firstOrNull {
            it.type == "inbound-rtp" && it.members["kind"] == "video"
        } ?: return
        val m = inbound.members
        // A key that is missing or not a number reads as 0.
        fun long(key: String): Long = (m[key] as? Number)?.toLong() ?: 0L
        val lost = long("packetsLost")
        val dropped = long("framesDropped")
        stats?.let { s ->
            s.received = long("framesReceived")
            s.decoded = long("framesDecoded")
            s.lost = lost
            s.bad = dropped
            s.bytes = long("bytesReceived")
            // totalDecodeTime is in seconds and is stored in microseconds. For example, 1.25
            // becomes 1250000.
            s.decodeUs = ((m["totalDecodeTime"] as? Number)?.toDouble() ?: 0.0).let { (it * 1e6).toLong() }
            s.decodeCount = s.decoded
            s.width = long("frameWidth").toInt()
            s.height = long("frameHeight").toInt()
            (m["decoderImplementation"] as? String)?.let { s.decoder = it }
            // The negotiated codec, from the mimeType of the report's codecId.
            (m["codecId"] as? String)?.let { codecId ->
                (report.statsMap[codecId]?.members?.get("mimeType") as? String)?.let {
                    // For example, "video/H264" gives "H264".
                    s.codec = it.substringAfter('/')
                }
            }
        }
        // Fast recovery: any new loss since the last poll asks for a keyframe
        // at once.
        if (options.fastRecovery) {
            // For example, with lossesSeen at 10, and 8 lost plus 3 dropped now, 11 is greater
            // than 10 and a keyframe is requested.
            val current = lost + dropped
            // The request is posted so that control sends stay on the worker.
            if (lossesSeen >= 0 && current > lossesSeen) post {
                if (!stopped) { keyframe(); stats?.let { it.keyframes += 1 } }
            }
            lossesSeen = current
        }
    }

    /** Asks the console for a keyframe. */
    private fun keyframe() = sendText("control", xboxKeyframeRequest())

    // ── Wire plumbing ───────────────────────────────────────────────────────

    private fun sendText(label: String, text: String) {
        val dc = channels[label]
        // Sends are dropped silently while the channel is missing or not open.
        if (dc == null || dc.state() != DataChannel.State.OPEN) return
        // Encoded as UTF-8 and sent as a text message.
        val bytes = text.toByteArray()
        dc.send(DataChannel.Buffer(ByteBuffer.wrap(bytes), false))
    }

    private fun sendInput(b: ByteArray) {
        val dc = channels["input"]
        if (dc == null || dc.state() != DataChannel.State.OPEN) return
        // Input packets go out as binary messages.
        dc.send(DataChannel.Buffer(ByteBuffer.wrap(b), true))
    }

    private fun nextCv(): UInt = (++cv).toUInt()

    private fun nextSeq(): UInt = (inputSeq++).toUInt()

    /**
     * Fractional milliseconds since construction. For example, 1.5 s gives 1500.0.
     */
    private fun ms(): Double = (System.nanoTime() - started) / 1e6

    private fun uuid(): String = UUID.randomUUID().toString()

    /** Runs a set*Description with a callback and waits up to 10 s for it. */
    private fun awaitSdp(call: (SdpObserver) -> Unit) {
        val done = CountDownLatch(1)
        var error: String? = null
        call(object : SdpAdapter() {
            override fun onSetSuccess() {
                done.countDown()
            }

            override fun onSetFailure(reason: String?) {
                error = reason ?: "failed"
                done.countDown()
            }
        })
        // A timeout and a reported failure both become an IOException, which start() turns into
        // FAILED.
        if (!done.await(10, TimeUnit.SECONDS)) throw IOException("WebRTC: no answer")
        error?.let { throw IOException("WebRTC: $it") }
    }

    private fun fail(detail: String) {
        // After stop(), later failures are dropped, so only the first one is reported.
        if (!firstReport()) return
        listener.onState(State.FAILED, detail)
        stop()
    }

    private fun end(detail: String) {
        if (!firstReport()) return
        listener.onState(State.ENDED, detail)
        stop()
    }

    // Raises reported and returns true only for the first FAILED or ENDED report before stop().
    private fun firstReport(): Boolean = synchronized(this) {
        if (stopped || reported) false else { reported = true; true }
    }

    /**
     * Runs on the worker. WebRTC teardown goes from the sink through the channels, the peer, the
     * factory and the audio module to EGL. The session has its own try, so an error in one step
     * does not skip the other.
     */
    private fun close() {
        try {
            sink?.let { video?.removeSink(it) }
            sink = null
            video = null
            for (dc in channels.values) {
                dc.unregisterObserver()
                dc.close()
                dc.dispose()
            }
            channels.clear()
            pc?.close()
            pc?.dispose()
            pc = null
            factory?.dispose()
            factory = null
            adm?.release()
            adm = null
            egl?.release()
            egl = null
        } catch (t: Throwable) {
            Log.w(TAG, "close", t)
        }
        try {
            session?.stop()
            session?.close()
        } catch (t: Throwable) {
            Log.w(TAG, "stop session", t)
        }
        session = null
    }

    /**
     * Its callbacks run on WebRTC threads, not on the worker.
     */
    private val observer = object : PeerConnection.Observer {
        override fun onIceGatheringChange(s: PeerConnection.IceGatheringState?) {
            if (s == PeerConnection.IceGatheringState.COMPLETE) gathered.countDown()
        }

        override fun onIceCandidate(candidate: IceCandidate) {
            synchronized(localCandidates) { localCandidates.add(candidate) }
        }

        override fun onConnectionChange(s: PeerConnection.PeerConnectionState) {
            try {
                if (stopped) return
                // FAILED becomes fail() and CLOSED becomes end(). Every other state is ignored.
                if (s == PeerConnection.PeerConnectionState.FAILED) {
                    fail(
                        T(
                            "Couldn't reach the Xbox over the network" +
                                " (Remote Play needs the router to allow it: UPnP, or the Xbox's ports open).",
                        ),
                    )
                } else if (s == PeerConnection.PeerConnectionState.CLOSED) {
                    end(T("The Xbox ended the stream."))
                }
            } catch (t: Throwable) {
                Log.w(TAG, "connection", t)
            }
        }

        override fun onAddStream(s: MediaStream?) {}

        override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>?) {
            val track = receiver.track()
            // A sink is attached only to the video track.
            if (track is VideoTrack) {
                video = track
                val s = VideoSink { frame ->
                    if (stopped) return@VideoSink
                    // The count goes up before offer(), so the watchdog and the keyframe check see
                    // the frame even if the reader throws.
                    frames += 1
                    if (!streaming) {
                        streaming = true
                        listener.onState(State.STREAMING, null)
                    }
                    try {
                        // A reader error drops only that frame; the stream goes on.
                        reader.offer(XboxFrame(frame, levels))
                    } catch (t: Throwable) {
                        Log.w(TAG, "frame", t)
                    }
                }
                sink = s
                track.addSink(s)
            } else {
                // Only video is read; any other track is switched off.
                track?.setEnabled(false)
            }
        }

        override fun onDataChannel(dc: DataChannel?) {}

        override fun onIceConnectionChange(s: PeerConnection.IceConnectionState?) {}

        override fun onIceConnectionReceivingChange(b: Boolean) {}

        override fun onIceCandidatesRemoved(c: Array<out IceCandidate>?) {}

        override fun onSignalingChange(s: PeerConnection.SignalingState?) {}

        override fun onRenegotiationNeeded() {}

        override fun onRemoveStream(s: MediaStream?) {}
    }

    /**
     * A no-op base class, so each use overrides only the callbacks it needs.
     */
    private open class SdpAdapter : SdpObserver {
        override fun onCreateSuccess(d: SessionDescription) {}

        override fun onCreateFailure(error: String?) {}

        override fun onSetSuccess() {}

        override fun onSetFailure(error: String?) {}
    }

    companion object {
        private const val TAG = "XboxStream"

        /**
         * Shared across the process. initOnce is synchronized so concurrent streams initialize
         * WebRTC only once.
         */
        @Volatile private var initialized = false

        @Synchronized
        private fun initOnce(ctx: Context) {
            if (initialized) return
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(ctx.applicationContext)
                    .createInitializationOptions(),
            )
            initialized = true
        }

        /** ICE servers for the peer connection. */
        private val STUN = listOf(
            "stun:worldaz.relay.teams.microsoft.com:3478",
            "stun:stun.l.google.com:19302",
            "stun:stun1.l.google.com:19302",
        )
    }
}
