/*
 * Stand-in for the app's own servers, none of which can be had here: the sign-in site (gamefa.com),
 * the data server (Gtr.MAIN and Gtr.BACKUP), the site API (site.example, Api and Gamefa.SITE) and the
 * pack server (app.packhost.example, play.packhost.example). One HTTPS server on this machine answers
 * all of those names, dispatching on the Host header and the path. Runs reach it by the app's own
 * URLs through the JVM's name lookup (-Djdk.net.hosts.file) and trust its certificate through
 * -Djavax.net.ssl.trustStore; both are set by the start command and the tests. Accounts, codes,
 * messages, groups, votes and reports live in memory; feeds, packs, audio and map tiles are files
 * in the data folder handed to start.
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** The one server: start and stop it, and read what a test needs to see. */
object StubServer {
    private var http: HttpsServer? = null
    lateinit var data: File
        private set
    val rnd = SecureRandom()

    /** Serves [dataDir] on [port] with the key pair in the PKCS12 [keyStore]. */
    @Synchronized
    fun start(dataDir: File, keyStore: File, password: String = "changeit", port: Int = 443) {
        if (http != null) return
        data = dataDir
        Accounts.load(); Site.load(); Feeds.load(); Packs.load()
        val ks = KeyStore.getInstance("PKCS12").apply { FileInputStream(keyStore).use { load(it, password.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, password.toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        http = HttpsServer.create(InetSocketAddress(port), 50).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            createContext("/") { x -> send(x, try { synchronized(StubServer) { route(Call(x)) } } catch (e: Exception) { err(500, e.toString()) }) }
            start()
        }
    }

    @Synchronized
    fun stop() { http?.stop(0); http = null }

    /** The last sign-in code texted to [phone] (any form the app accepts), or null. */
    fun lastCode(phone: String): String? = synchronized(this) { SignIn.sent[SignIn.std(phone) ?: phone] }

    /** Reports received so far, oldest first, as the app posted them plus their id and time. */
    fun reports(): List<JSONObject> = synchronized(this) { Feeds.reports.toList() }

    /** Poll votes so far: user name to option id. */
    fun votes(): Map<String, String> = synchronized(this) { Feeds.votes.mapKeys { Accounts.byId(it.key)!!.user } }

    /** A token for member [user], as a finished sign-in would hand the app. */
    fun tokenFor(user: String): String = synchronized(this) { Accounts.token(Accounts.find(user)!!) }

    /** Answers support report [id] as the support desk would; the reply reaches the report's sender. */
    fun answer(id: String, text: String) = synchronized(this) { Feeds.answer(id, text) }

    private fun route(c: Call): Reply = when (c.host) {
        "gamefa.com" -> SignIn.route(c)
        "app.primary.example", "app.backup.example" -> Feeds.route(c)
        "site.example" -> Site.route(c)
        "app.packhost.example", "play.packhost.example" -> Packs.route(c)
        else -> err(404, "unknown host ${c.host}")
    }

    private fun send(x: HttpExchange, r: Reply) {
        r.headers.forEach { (k, v) -> x.responseHeaders.add(k, v) }
        if (r.body.isNotEmpty() || r.code != 304) x.responseHeaders.add("Content-Type", r.type)
        x.sendResponseHeaders(r.code, if (r.code == 304) -1 else r.body.size.toLong())
        x.responseBody.use { if (r.code != 304) it.write(r.body) }
    }
}

/** One request: host, path, query, and the body read as JSON or as a form. */
class Call(x: HttpExchange) {
    val host = (x.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
    val post = x.requestMethod == "POST"
    val path: String = x.requestURI.path
    val uri: String = x.requestURI.rawPath + (x.requestURI.rawQuery?.let { "?$it" } ?: "")
    val query = fields(x.requestURI.rawQuery)
    val headers = x.requestHeaders
    private val raw = String(x.requestBody.readBytes(), Charsets.UTF_8)
    val json: JSONObject by lazy { try { JSONObject(raw) } catch (_: Exception) { JSONObject() } }
    val form by lazy { fields(raw) }
    fun header(n: String): String = headers.getFirst(n) ?: ""
}

class Reply(val code: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8",
            val headers: Map<String, String> = emptyMap())

fun fields(s: String?): Map<String, String> = s.orEmpty().split('&').filter { it.isNotEmpty() }
    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
fun arr(items: List<Any>) = JSONArray(items)
fun json(o: JSONObject, code: Int = 200, headers: Map<String, String> = emptyMap()) =
    Reply(code, o.toString().toByteArray(), headers = headers)
fun err(code: Int, message: String) = json(obj("message" to message), code)
val noRoute = json(obj("code" to "rest_no_route", "message" to "No route was found matching the URL and request method."), 404)
fun now() = System.currentTimeMillis() / 1000
fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
fun randomHex(bytes: Int) = hex(ByteArray(bytes).also { StubServer.rnd.nextBytes(it) })

/** A file under the data folder, or 404; names climbing out of it are refused. */
fun file(name: String, type: String = "application/octet-stream"): Reply {
    val f = File(StubServer.data, name)
    if (name.contains("..") || !f.isFile) return err(404, "not found")
    return Reply(200, f.readBytes(), type)
}

/** A member of the site, as sign-in makes them and the site and data servers know them. */
class Account(val id: Int, val phone: String, val user: String, val name: String, val email: String, var pass: String) {
    val blocked = HashSet<Int>()
    var subUntil = 0L
    fun card() = obj("id" to id, "name" to name, "avatar" to "")
}

/** Accounts and the tokens handed out for them; members.json seeds the site's other members. */
object Accounts {
    val all = ArrayList<Account>()
    private val tokens = HashMap<String, Account>()

    fun load() {
        all.clear(); tokens.clear()
        val seed = JSONArray(File(StubServer.data, "members.json").readText())
        for (i in 0 until seed.length()) seed.getJSONObject(i).run {
            add(getString("phone"), getString("user"), getString("name"), getString("email"), getString("password"))
        }
    }

    fun add(phone: String, user: String, name: String, email: String, pass: String) =
        Account(all.size + 1, phone, user, name, email, pass).also { all.add(it) }

    fun byId(id: Int) = all.find { it.id == id }
    fun of(token: String?): Account? = tokens[token.orEmpty()]
    fun find(login: String) = all.find {
        it.user.equals(login, true) || it.email.equals(login, true) || it.phone == SignIn.std(login)
    }

    /** A fresh token of the app's form, gfa_ and 48 hex digits. */
    fun token(a: Account): String {
        val t = "gfa_" + randomHex(24)
        tokens[t] = a
        return t
    }

    fun revoke(token: String) { tokens.remove(token) }
}
