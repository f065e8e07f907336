package app.fendavel.phone.core

import android.content.Context
import android.net.ConnectivityManager
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.URL
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Plain HTTP link between the phone and a TV on the local network:
 * discovery, identification and pairing, all as small JSON exchanges.
 */
object TvLink {
    const val TV_PORT = 8792

    /** The phone's own non-loopback IPv4 on the active network, or null if there isn't one. */
    fun ownAddress(ctx: Context): Inet4Address? {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return null
        val net = cm.activeNetwork ?: return null
        val lp = cm.getLinkProperties(net) ?: return null
        return lp.linkAddresses.map { it.address }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { !it.isLoopbackAddress }
    }

    /** "ip" or "ip:port" -> "ip:port", or null if it is not an address. */
    fun normalize(address: String): String? {
        val m = Regex("""^(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})(?::(\d{1,5}))?$""")
            .matchEntire(address.trim()) ?: return null
        for (i in 1..4) if (m.groupValues[i].toInt() > 255) return null
        val port = m.groupValues[5].ifEmpty { TV_PORT.toString() }.toInt()
        if (port !in 1..65535) return null
        return "${m.groupValues[1]}.${m.groupValues[2]}.${m.groupValues[3]}.${m.groupValues[4]}:$port"
    }

    /**
     * Ask one address.  Returns the TV (named as it names itself, or by its
     * address if it gives no name) or null.
     */
    fun ask(address: String, connectMs: Int = 400, readMs: Int = 1500): Tv? {
        val r = request("GET", "http://$address/vit-tv", null, connectMs, readMs) ?: return null
        if (r.first != 200) return null
        return try {
            val j = JSONObject(r.second)
            if (j.optString("app") != "vi-translator-tv") null
            else Tv(
                id = j.optString("id"),
                name = j.optString("name").ifBlank { address },
                address = address
            )
        } catch (e: Exception) {
            null
        }
    }

    /** Find every TV on the phone's /24 subnet, sorted by name. */
    fun scan(ctx: Context): List<Tv> {
        val own = ownAddress(ctx) ?: return emptyList()
        val b = own.address
        val prefix = "${b[0].toInt() and 0xff}.${b[1].toInt() and 0xff}.${b[2].toInt() and 0xff}."
        val lastOctet = b[3].toInt() and 0xff
        val ownAddr = "$prefix$lastOctet"

        val found = Collections.synchronizedList(ArrayList<Tv>())
        val pool = Executors.newFixedThreadPool(64)
        for (host in 1..254) {
            val addr = "$prefix$host"
            if (addr == ownAddr) continue
            pool.execute { ask("$addr:$TV_PORT", connectMs = 300, readMs = 1200)?.let(found::add) }
        }
        pool.shutdown()
        try {
            pool.awaitTermination(15, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        pool.shutdownNow()
        return found.sortedBy { it.name }
    }

    /** One pairing attempt. */
    fun pair(address: String, code: String, pc: String, token: String, pcName: String): Pair<PairResult, Tv?> {
        val body = JSONObject()
            .put("code", code).put("pc", pc).put("token", token).put("pc_name", pcName)
            .toString()
        val r = request("POST", "http://$address/vit-tv/pair", body, connectMs = 1500, readMs = 4000)
            ?: return PairResult.UNREACHABLE to null
        return when (r.first) {
            200 -> {
                val j = try { JSONObject(r.second) } catch (e: Exception) { JSONObject() }
                PairResult.OK to Tv(j.optString("id"), j.optString("name").ifBlank { address }, address)
            }
            403 -> PairResult.WRONG_CODE to null
            429 -> PairResult.NEW_CODE to null
            else -> PairResult.UNREACHABLE to null
        }
    }

    /** (status, body) or null if the address does not answer. */
    private fun request(method: String, url: String, body: String?, connectMs: Int, readMs: Int): Pair<Int, String>? {
        var c: HttpURLConnection? = null
        return try {
            c = URL(url).openConnection() as HttpURLConnection
            c.requestMethod = method
            c.connectTimeout = connectMs
            c.readTimeout = readMs
            c.useCaches = false
            // Marks the request as coming from this app.
            c.setRequestProperty("X-VIT", "1")
            if (body != null) {
                val data = body.toByteArray(Charsets.UTF_8)
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.setFixedLengthStreamingMode(data.size)
                c.outputStream.use { it.write(data) }
            }
            val code = c.responseCode
            val stream = if (code >= 400) c.errorStream else c.inputStream
            code to (stream?.let { read(it, 64 * 1024) } ?: "")
        } catch (e: IOException) {
            null
        } finally {
            c?.disconnect()
        }
    }

    /** Reads the whole stream as UTF-8, failing once it exceeds [max] bytes. */
    fun read(input: InputStream, max: Int): String = input.use { inp ->
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8 * 1024)
        while (true) {
            val n = inp.read(buf)
            if (n <= 0) break
            out.write(buf, 0, n)
            if (out.size() > max) throw IOException("too big")
        }
        out.toString("UTF-8")
    }
}
