package app.fendavel.phone.ps.chiaki

import java.net.InetSocketAddress

/**
 * How discovery pings: at most [hostsMax] consoles are kept, one is dropped after [hostDropPings]
 * unanswered pings, pings go every [pingMs] to [sendAddr], or to the host name [sendHost] (looked
 * up for each ping) when it is given.
 */
class DiscoveryServiceOptions(
    val hostsMax: Long, val hostDropPings: Long, val pingMs: Long,
    val sendAddr: InetSocketAddress, val sendHost: String?,
)

/** A console that answered, as chiaki read its reply; [hostId] is its MAC in hex. */
class DiscoveryHost(
    val state: State, val hostAddr: String?, val hostName: String?, val hostId: String?,
    private val deviceDiscoveryProtocolVersion: String?,
) {
    enum class State { UNKNOWN, READY, STANDBY }

    /** A PS5 answers with discovery protocol 00030010 (a PS4 with 00020020). */
    fun isPS5() = deviceDiscoveryProtocolVersion == "00030010"
}

/**
 * Pings for consoles until [dispose]. [callback] gets the whole current list, again on every
 * change, on chiaki's thread. Throws [CreateError] when the socket can't be set up.
 */
class DiscoveryService(options: DiscoveryServiceOptions, private val callback: (List<DiscoveryHost>) -> Unit) {
    @Volatile private var ptr = CreateResult().also { ChiakiNative.discoveryServiceCreate(it, options, this) }.handle()

    /** Stops pinging and frees the service; later calls do nothing. */
    @Synchronized fun dispose() { if (ptr != 0L) { ChiakiNative.discoveryServiceFree(ptr); ptr = 0 } }

    // Called by the native side.
    private fun hostsUpdated(hosts: Array<DiscoveryHost>) = callback(hosts.asList())

    companion object {
        /** Asks the console at [host] to leave rest mode, through [service]'s socket if there is one. */
        fun wakeup(service: DiscoveryService?, host: String, userCredential: ULong, ps5: Boolean) =
            ChiakiNative.discoveryServiceWakeup(service?.ptr ?: 0L, host, userCredential.toLong(), ps5)
    }
}
