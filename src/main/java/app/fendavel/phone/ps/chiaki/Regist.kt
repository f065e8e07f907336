package app.fendavel.phone.ps.chiaki

/** A link attempt: the console's kind and address, and the PSN account with the PIN the console shows. */
class RegistInfo(
    val target: Target, val host: String, val broadcast: Boolean,
    val psnOnlineId: String?, val psnAccountId: ByteArray?, val pin: Int,
)

/** Console kinds, in chiaki's numbers. */
enum class Target(val value: Int) { PS5_1(1000100) }

/** What a linked console hands over: its name, MAC and the keys for later sessions. */
class RegistHost(val serverNickname: String?, val serverMac: ByteArray, val rpRegistKey: ByteArray, val rpKey: ByteArray)

/** How a link attempt ended. */
sealed class RegistEvent
object RegistEventCanceled : RegistEvent()
object RegistEventFailed : RegistEvent()
class RegistEventSuccess(val host: RegistHost) : RegistEvent()

/**
 * Links to a console. chiaki's log lines go to [log]; the outcome comes once through [callback],
 * on chiaki's thread. Throws [CreateError] when it can't start.
 */
class Regist(info: RegistInfo, log: ChiakiLog, private val callback: (RegistEvent) -> Unit) {
    @Volatile private var ptr = CreateResult().also { ChiakiNative.registStart(it, info, log, this) }.handle()

    /** Stops an attempt still running and frees it; later calls do nothing. */
    @Synchronized fun dispose() { if (ptr != 0L) { ChiakiNative.registFree(ptr); ptr = 0 } }

    // Called by the native side.
    private fun eventCanceled() = callback(RegistEventCanceled)
    private fun eventFailed() = callback(RegistEventFailed)
    private fun eventSuccess(serverNickname: String?, serverMac: ByteArray, rpRegistKey: ByteArray, rpKey: ByteArray) =
        callback(RegistEventSuccess(RegistHost(serverNickname, serverMac, rpRegistKey, rpKey)))
}

/** Takes chiaki's log lines whose level bit is in [levelMask]; the native side calls [log]. */
class ChiakiLog(val levelMask: Int, private val callback: (level: Int, text: String) -> Unit) {
    enum class Level(val value: Int) { DEBUG(16), VERBOSE(8), INFO(4), WARNING(2), ERROR(1), ALL(31) }

    private fun log(level: Int, text: String) = callback(level, text)

    companion object {
        /** A line as "[I] text", with its level's first letter. */
        fun formatLog(level: Int, text: String) = "[${Level.entries.firstOrNull { it.value == level }?.name?.get(0) ?: '?'}] $text"
    }
}
