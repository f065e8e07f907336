package app.fendavel.phone.ps.chiaki

import android.view.Surface

/** What a [Session] reports, on chiaki's thread. */
sealed class Event
object ConnectedEvent : Event()
data class LoginPinRequestEvent(val pinIncorrect: Boolean) : Event()
data class QuitEvent(val reason: QuitReason, val reasonString: String?) : Event()
object RumbleEvent : Event()
/** The console says whether it can show the stream (it can't while a protected scene plays). */
data class CantDisplayEvent(val cantDisplay: Boolean) : Event()

/** Why a session ended, numbered as chiaki numbers it. */
class QuitReason(val value: Int) {
    val isError: Boolean get() = ChiakiNative.quitReasonIsError(value)
    override fun toString() = ChiakiNative.quitReasonToString(value)
}

/**
 * One Remote Play session with a console. The video is decoded into [surface]; events go to
 * [eventCallback], which is set before [start]. Throws [CreateError] when chiaki can't set it up.
 */
class Session(connectInfo: ConnectInfo, logFile: String?, logVerbose: Boolean) {
    @Volatile private var ptr = 0L
    var eventCallback: ((Event) -> Unit)? = null

    var surface: Surface? = null
        set(v) { field = v; ChiakiNative.sessionSetSurface(ptr, v) }

    init { ptr = CreateResult().also { ChiakiNative.sessionCreate(it, connectInfo, logFile, logVerbose, this) }.handle() }

    fun start() = ErrorCode(ChiakiNative.sessionStart(ptr))
    fun stop() = ErrorCode(ChiakiNative.sessionStop(ptr))
    /** Waits for the session to end and frees it; later calls do nothing. */
    @Synchronized fun dispose() { if (ptr != 0L) { ChiakiNative.sessionFree(ptr); ptr = 0 } }
    fun setLoginPin(pin: String) = ChiakiNative.sessionSetLoginPin(ptr, pin)
    /** Received, bytes, lost, bad, decoded, decode µs, decode count, keyframes; null once freed. */
    fun videoStats(): LongArray? = if (ptr == 0L) null else ChiakiNative.sessionVideoStats(ptr)
    /** The video decoder in use, empty until the first frame. */
    fun decoderName(): String = ChiakiNative.sessionDecoderName(ptr)

    // Called by the native side.
    private fun event(e: Event) { eventCallback?.invoke(e) }
    private fun eventConnected() = event(ConnectedEvent)
    private fun eventLoginPinRequest(pinIncorrect: Boolean) = event(LoginPinRequestEvent(pinIncorrect))
    private fun eventQuit(reason: Int, reasonString: String?) = event(QuitEvent(QuitReason(reason), reasonString))
    private fun eventRumble() = event(RumbleEvent)
    private fun eventCantDisplay(cantDisplay: Boolean) = event(CantDisplayEvent(cantDisplay))
}

/** Picture size presets, in chiaki's numbers. */
enum class VideoResolutionPreset(val value: Int) { RES_720P(3), RES_1080P(4) }
enum class VideoFPSPreset(val value: Int) { FPS_30(30), FPS_60(60) }
