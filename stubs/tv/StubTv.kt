/*
 * Stand-in for a TV on the home network running the TV app, which can't be had here: a plain HTTP
 * server on this machine, at one address of its own on the port the app's TvLink asks (8792). It
 * answers the app's requests (marked X-VIT: 1): GET /vit-tv says who it is, POST /vit-tv/pair
 * {code, pc, token, pc_name} pairs the phone when the code is the one it shows. A wrong code gets
 * 403; the third wrong one in a row gets 429 and a new code. The code is printed, as a TV shows it
 * on its screen, and tests read it as [code]. Runs inside the test JVM, started by the start and
 * the tests.
 */
package stubs.tv

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.Executors

object StubTv {
    const val PORT = 8792
    const val NAME = "Living room TV"
    private const val ID = "stand-in-tv"
    private const val TRIES = 3
    private val rnd = SecureRandom()
    private var http: HttpServer? = null
    private var wrong = 0

    /** The code the TV shows now. */
    @Volatile var code = ""
        private set

    /** The TV app opened at [host]: it listens (once per JVM) and shows a fresh code. */
    @Synchronized
    fun start(host: String) {
        if (http == null) http = HttpServer.create(InetSocketAddress(host, PORT), 10).apply {
            executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-tv").apply { isDaemon = true } }
            createContext("/vit-tv") { x ->
                val body = String(x.requestBody.readBytes(), Charsets.UTF_8)
                val (status, reply) = answer(x.requestHeaders.getFirst("X-VIT"), x.requestMethod + " " + x.requestURI.path, body)
                val bytes = reply.toString().toByteArray()
                x.responseHeaders.add("Content-Type", "application/json")
                x.sendResponseHeaders(status, bytes.size.toLong())
                x.responseBody.use { it.write(bytes) }
            }
            start()
        }
        newCode()
    }

    @Synchronized
    fun stop() { http?.stop(0); http = null }

    private fun newCode() {
        wrong = 0
        code = "%06d".format(Locale.ROOT, rnd.nextInt(1_000_000))
        println("[TV $NAME] code: $code")
    }

    @Synchronized
    private fun answer(vit: String?, call: String, body: String): Pair<Int, JSONObject> {
        if (vit != "1") return 404 to JSONObject()
        val me = JSONObject().put("app", "vi-translator-tv").put("id", ID).put("name", NAME)
        return when (call) {
            "GET /vit-tv" -> 200 to me
            "POST /vit-tv/pair" -> {
                val j = try { JSONObject(body) } catch (_: Exception) { JSONObject() }
                when {
                    j.optString("code") == code -> {
                        wrong = 0
                        println("[TV $NAME] paired with ${j.optString("pc_name")}, its page at ${j.optString("pc")}")
                        200 to me
                    }
                    ++wrong < TRIES -> 403 to JSONObject().put("error", "wrong code")
                    else -> { newCode(); 429 to JSONObject().put("error", "too many wrong codes") }
                }
            }
            else -> 404 to JSONObject()
        }
    }
}
