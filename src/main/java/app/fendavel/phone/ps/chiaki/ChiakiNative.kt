package app.fendavel.phone.ps.chiaki

import android.view.Surface

/**
 * The entry points of chiaki-jni. Native objects are held as Long handles; a create call fills a
 * [CreateResult] rather than returning, so a failure can carry chiaki's error code. Callbacks come
 * back into the private methods of [Session], [DiscoveryService], [Regist] and [ChiakiLog], found
 * by name, on chiaki's own threads. Touching this object loads the library first.
 */
internal object ChiakiNative {
    init { Chiaki.load() }

    @JvmStatic external fun errorCodeToString(value: Int): String
    @JvmStatic external fun quitReasonToString(value: Int): String
    @JvmStatic external fun quitReasonIsError(value: Int): Boolean
    /** Builds a [ConnectVideoProfile] through its constructor from chiaki's preset table. */
    @JvmStatic external fun videoProfilePreset(resolutionPreset: Int, fpsPreset: Int, codec: Codec): ConnectVideoProfile
    @JvmStatic external fun setGameAudio(on: Boolean)

    @JvmStatic external fun sessionCreate(result: CreateResult, connectInfo: ConnectInfo, logFile: String?, logVerbose: Boolean, session: Session)
    @JvmStatic external fun sessionStart(ptr: Long): Int
    @JvmStatic external fun sessionStop(ptr: Long): Int
    /** Waits for the session's thread to end, then frees it. */
    @JvmStatic external fun sessionFree(ptr: Long)
    @JvmStatic external fun sessionSetSurface(ptr: Long, surface: Surface?)
    @JvmStatic external fun sessionSetLoginPin(ptr: Long, pin: String)
    @JvmStatic external fun sessionVideoStats(ptr: Long): LongArray?
    @JvmStatic external fun sessionDecoderName(ptr: Long): String

    @JvmStatic external fun discoveryServiceCreate(result: CreateResult, options: DiscoveryServiceOptions, service: DiscoveryService)
    @JvmStatic external fun discoveryServiceFree(ptr: Long)
    /** Handle 0 sends the wake-up from a socket of its own. */
    @JvmStatic external fun discoveryServiceWakeup(ptr: Long, host: String, userCredential: Long, ps5: Boolean)

    @JvmStatic external fun registStart(result: CreateResult, info: RegistInfo, log: ChiakiLog, regist: Regist)
    /** Stops the registration if it still runs, waits for its thread and frees it. */
    @JvmStatic external fun registFree(ptr: Long)
}

/** What a native create call hands back: chiaki's error code and, when that is 0, the handle. */
internal class CreateResult(@JvmField var errorCode: Int = 0, @JvmField var ptr: Long = 0) {
    /** The handle, or a [CreateError] with the code. */
    fun handle(): Long = if (errorCode == 0) ptr else throw CreateError(ErrorCode(errorCode))
}

/** A chiaki result code; 0 is success. It prints as chiaki's text for it. */
class ErrorCode(private val value: Int) {
    val isSuccess: Boolean get() = value == 0
    override fun toString() = ChiakiNative.errorCodeToString(value)
}

/** A native object could not be created. */
class CreateError(val errorCode: ErrorCode) : Exception(errorCode.toString())
