/*
 * Finds, wakes and links a PS5 on the local network, and keeps one linked console and an account
 * id in the "ps5" SharedPreferences. discover opens one DiscoveryService per broadcast address and
 * merges their PS5 replies into a single list on every answer. findAgain runs discover until a
 * reply's hostId matches the saved MAC, then disposes the services and returns the console's
 * current address and standby state. register decodes the Base64 account id into an 8-byte
 * credential, starts a Regist, and reports one LinkResult, using chiaki's collected log lines to
 * say why a failure happened.
 */
package app.fendavel.phone.ps

import android.content.Context
import android.util.Log
import app.fendavel.core.PsLinkFailureKind
import app.fendavel.core.psLinkFailure
import app.fendavel.core.psPinOf
import app.fendavel.phone.ps.chiaki.ChiakiLog
import app.fendavel.phone.ps.chiaki.CreateError
import app.fendavel.phone.ps.chiaki.DiscoveryHost
import app.fendavel.phone.ps.chiaki.DiscoveryService
import app.fendavel.phone.ps.chiaki.DiscoveryServiceOptions
import app.fendavel.phone.ps.chiaki.Regist
import app.fendavel.phone.ps.chiaki.RegistEvent
import app.fendavel.phone.ps.chiaki.RegistEventCanceled
import app.fendavel.phone.ps.chiaki.RegistEventFailed
import app.fendavel.phone.ps.chiaki.RegistEventSuccess
import app.fendavel.phone.ps.chiaki.RegistInfo
import app.fendavel.phone.ps.chiaki.Target
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

// Talks to a PS5 on the local network: finding it, waking it from rest and linking to it.
// findAgain() blocks for up to a few seconds — call it from a background thread.
object Ps5 {

    /**
     * Log tag shared by the error messages below.
     */
    private const val TAG = "Ps5"
    /**
     * Destination port used for every broadcast that discover sends.
     */
    private const val DISCOVERY_PORT = 987

    // ---- the one console we remember -------------------------------------------------------------

    fun saved(ctx: Context): PsConsole? =
        ctx.getSharedPreferences("ps5", Context.MODE_PRIVATE).getString("console", null)
            ?.let { PsConsole.fromJson(it) }

    /**
     * Passing null removes the key, so saved() then returns null; apply() writes asynchronously,
     * so the change is not on disk when this returns.
     */
    fun save(ctx: Context, c: PsConsole?) {
        ctx.getSharedPreferences("ps5", Context.MODE_PRIVATE).edit().apply {
            if (c == null) remove("console") else putString("console", c.toJson())
        }.apply()
    }

    // Stored account id, used for linking.
    fun accountId(ctx: Context): String =
        ctx.getSharedPreferences("ps5", Context.MODE_PRIVATE).getString("account_id", "") ?: ""
    /**
     * Overwrites any earlier id; like save, the write is asynchronous.
     */
    fun saveAccountId(ctx: Context, id: String) {
        ctx.getSharedPreferences("ps5", Context.MODE_PRIVATE).edit().putString("account_id", id).apply()
    }

    // ---- finding the console (broadcast) ---------------------------------------------------------

    // Interfaces that are not the local LAN (cellular, tunnels, loopback, ...), skipped for broadcasts.
    private fun mobileIf(n: String) =
        n.startsWith("rmnet") || n.startsWith("ccmni") || n.startsWith("seth") || n.startsWith("pdp") ||
        n.startsWith("clat") || n.startsWith("v4-") || n.startsWith("tun") || n.startsWith("wwan") ||
        n.startsWith("dummy") || n.startsWith("ppp") || n.startsWith("ip6tnl") || n.startsWith("sit") ||
        n.startsWith("p2p") || n.startsWith("lo")

    // Broadcast addresses of the phone's site-local IPv4 subnets; empty on any error.
    fun lanBroadcasts(): List<InetAddress> = try {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback && !mobileIf(it.name) }
            .flatMap { it.interfaceAddresses }
            .filter { it.address is Inet4Address && it.address.isSiteLocalAddress }
            .mapNotNull { it.broadcast }   // each interface's own subnet-broadcast address
            .distinct()
    } catch (_: Exception) { emptyList() }

    // Broadcast asking "who's there?" and report the PS5 consoles that answered. Each address's latest reply
    // replaces its earlier one; the combined list is deduplicated by hostAddr (or hostId). The caller disposes
    // the returned services.
    fun discover(found: (List<DiscoveryHost>) -> Unit): List<DiscoveryService> {
        // Keyed by broadcast address string; holds only the latest PS5 list from that address's
        // service and is shared by every service callback.
        val replies = ConcurrentHashMap<String, List<DiscoveryHost>>()
        // The all-ones limited broadcast first, then one per LAN subnet.
        val addrs = (listOf(InetAddress.getByAddress(byteArrayOf(255.toByte(), 255.toByte(), 255.toByte(), 255.toByte()))) + lanBroadcasts())
            .distinct()
        // A service that fails to start is logged and left out, so the others still run; if every
        // address fails, the list is empty and found is never called.
        return addrs.mapNotNull { addr ->
            try {
                DiscoveryService(
                    DiscoveryServiceOptions(
                        4L, 3L, 500L,
                        InetSocketAddress(addr, DISCOVERY_PORT), null
                    )
                ) { hosts ->
                    val key = addr.hostAddress ?: ""
                    // Only PS5 hosts are stored, so found never sees any other kind of console.
                    val onlyPs = hosts.filter { it.isPS5() }
                    replies[key] = onlyPs                             // replace this responder's reply, not accumulate
                    // With duplicates, the first entry in map iteration order wins.
                    val all = replies.values.flatten().let { list ->
                        val seen = HashSet<String>()
                        list.filter { seen.add(it.hostAddr ?: it.hostId ?: "") }   // dedup across sources (hostAddr|hostId key)
                    }
                    // Called on every reply with the whole merged list, so the same hosts can
                    // arrive many times, possibly from several services at once.
                    found(all)
                }
            } catch (e: CreateError) { Log.e(TAG, "discovery on $addr failed: $e"); null }
        }
    }

    // Broadcast for up to 5 seconds until the linked PS5 (matched by MAC) answers.
    // Its current address and whether it is in standby; null if nothing shows up.
    fun findAgain(c: PsConsole): Pair<PsConsole, Boolean>? {
        // Uppercase hex with no separators, e.g. bytes 0x0A, 0xB1 give "0AB1"; %02X shows a
        // negative byte as its unsigned value.
        val mac = c.mac.joinToString("") { "%02X".format(Locale.US, it) }
        // Counted down on the first match, releasing the wait below early.
        val latch = CountDownLatch(1)
        // A later matching reply can overwrite this before the services are disposed, so the
        // latest match is the one read.
        val hit = AtomicReference<DiscoveryHost?>()
        val services = discover { hosts ->
            val match = hosts.firstOrNull {
                // hostId is uppercased and stripped of non-alphanumerics before comparing, so
                // "0a:b1" also matches "0AB1".
                it.hostId?.uppercase(Locale.ROOT)?.filter { ch -> ch.isLetterOrDigit() } == mac &&
                    !it.hostAddr.isNullOrEmpty()
            }
            if (match != null) { hit.set(match); latch.countDown() }
        }
        // A timeout and a match both reach disposal; the finally block also disposes the services
        // if the wait is interrupted.
        try { latch.await(5, TimeUnit.SECONDS) } finally { services.forEach { it.dispose() } }
        val h = hit.get() ?: return null
        // Only the host changes; nickname, MAC and keys are kept from c.
        return c.copy(host = h.hostAddr ?: c.host) to (h.state == DiscoveryHost.State.STANDBY)
    }

    // Ask the console to leave rest mode. Does nothing without a credential.
    fun wakeup(c: PsConsole) {
        // credential is derived from registKey; null means no wake request is sent.
        val cred = c.credential ?: return
        DiscoveryService.wakeup(null, c.host, cred, true)
    }

    // ---- linking (pairing) -----------------------------------------------------------------------

    // How a link attempt ended.
    enum class LinkResult { LINKED, WRONG_PIN, SCREEN_CLOSED, NOT_FOUND, ACCOUNT, CANCELED, FAILED }

    // The PIN from what the user typed, or null if it isn't a valid one.
    fun pinOf(typed: String): Int? = psPinOf(typed)?.toInt()

    // chiaki's own log, read after a failure, names what went wrong.
    fun failureOf(log: List<String>): LinkResult = when (psLinkFailure(log)) {
        // Every core failure kind maps one to one; OTHER becomes the generic FAILED.
        PsLinkFailureKind.WRONG_PIN -> LinkResult.WRONG_PIN
        PsLinkFailureKind.ACCOUNT -> LinkResult.ACCOUNT
        PsLinkFailureKind.SCREEN_CLOSED -> LinkResult.SCREEN_CLOSED
        PsLinkFailureKind.NOT_FOUND -> LinkResult.NOT_FOUND
        PsLinkFailureKind.OTHER -> LinkResult.FAILED
    }

    // Starts linking with the console at host. Returns the running registration, or null if it didn't start;
    // done is called exactly once.
    fun register(
        host: String,
        accountIdB64: String,
        pin: Int,
        log: (String) -> Unit,
        done: (LinkResult, PsConsole?) -> Unit,
    ): Regist? {
        // Surrounding whitespace is trimmed first; invalid Base64 becomes null instead of
        // throwing.
        val cred = try {
            Base64.getDecoder().decode(accountIdB64.trim())
        } catch (_: IllegalArgumentException) {
            null
        }
        // Exactly 8 bytes are required, e.g. 12 Base64 characters with one '=' decode to 8 bytes,
        // while 16 characters decode to 12 and are rejected.
        if (cred == null || cred.size != 8) {
            log("bad account ID")
            // done is still called before returning null, so its once-only contract also holds
            // here.
            done(LinkResult.ACCOUNT, null)
            return null
        }
        val info = RegistInfo(
            Target.PS5_1,
            host,
            broadcast = false,
            psnOnlineId = null,
            psnAccountId = cred,
            pin = pin,
        )
        // chiaki's own lines are both streamed to the caller and kept, to say what went wrong on failure.
        val seen = CopyOnWriteArrayList<String>()
        // Every level except VERBOSE: the VERBOSE bit is cleared from the ALL mask.
        val chiaki = ChiakiLog(ChiakiLog.Level.ALL.value and ChiakiLog.Level.VERBOSE.value.inv()) { l, m ->
            val line = ChiakiLog.formatLog(l, m)
            // Stored before being forwarded, so failureOf sees every line received up to the
            // failure.
            seen.add(line)
            log(line)
        }
        // Guards done so that only the first of start failure, success, failure or cancel is
        // reported.
        val finished = AtomicBoolean(false)
        fun end(r: LinkResult, c: PsConsole?) {
            if (finished.compareAndSet(false, true)) done(r, c)
        }
        // Only constructing the Regist is guarded; events arrive later through the callback.
        return try {
            Regist(info, chiaki) { event: RegistEvent ->
                when (event) {
                    is RegistEventSuccess -> {
                        val rh = event.host
                        val console = try {
                            // host is the address that was dialed, not one taken from the answer;
                            // a missing nickname becomes an empty string, and any exception while
                            // building the console leaves it null.
                            PsConsole(
                                host,
                                rh.serverNickname ?: "",
                                rh.serverMac,
                                rh.rpRegistKey,
                                rh.rpKey,
                            )
                        } catch (e: Exception) {
                            Log.e(TAG, "linked, but the answer is incomplete", e)
                            null
                        }
                        // An incomplete answer counts as a failure; only a complete one is LINKED.
                        if (console != null) end(LinkResult.LINKED, console) else end(LinkResult.FAILED, null)
                    }
                    // The failure is classified from the chiaki lines collected so far.
                    RegistEventFailed -> end(failureOf(seen), null)
                    RegistEventCanceled -> end(LinkResult.CANCELED, null)
                }
            }
        } catch (e: CreateError) {
            // Goes through end, not done, so a start failure is still reported only once.
            log("registration failed to start: $e")
            end(LinkResult.FAILED, null)
            null
        }
    }
}
