/*
 * Stand-in for the app's data server (Gtr.MAIN and Gtr.BACKUP), which can't be had here: the
 * update and minimum-version feeds under /dl/ (files in data/dl), /me, /notices (notices.json),
 * support replies and /reply-seen, the poll (poll.json, votes in memory), /report and /offline-seen
 * (kept in memory), and the map: /map/key hands the map key wrapped for the device id the app's
 * DevKey sends (its RSA public key), and /map/<t|f|i>/... serves data/map files as GFM1 packs.
 */
package stubs.server

import org.json.JSONObject
import java.io.File
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object Feeds {
    private class Answer(val to: Int, val question: String, val text: String, val at: Long) { var seen = false }

    val reports = ArrayList<JSONObject>()
    val votes = LinkedHashMap<Int, String>()          // account id → option id
    val offlineSeen = ArrayList<JSONObject>()
    private val answers = ArrayList<Answer>()
    private val mapKey = ByteArray(32)

    fun load() {
        reports.clear(); votes.clear(); offlineSeen.clear(); answers.clear()
        StubServer.rnd.nextBytes(mapKey)
    }

    fun answer(id: String, text: String) {
        val r = reports.first { it.optString("id") == id }
        val a = Accounts.of(r.optString("key")) ?: error("report $id was sent without an account")
        answers.add(Answer(a.id, r.optString("message"), text, now()))
    }

    fun route(c: Call): Reply {
        val q = c.query
        val p = c.path
        return when {
            p.startsWith("/dl/") -> file(p.removePrefix("/"), if (p.endsWith(".json")) "application/json" else "application/octet-stream")
            p == "/me" -> Accounts.of(q["key"])?.let { json(obj("name" to it.name)) } ?: err(403, "token not valid")
            p == "/notices" -> file("notices.json", "application/json")
            p == "/replies" -> {
                val a = Accounts.of(q["key"]) ?: return err(403, "token not valid")
                json(obj("replies" to arr(answers.filter { it.to == a.id && (q["all"] == "1" || !it.seen) }
                    .map { obj("question" to it.question, "text" to it.text, "at" to it.at) })))
            }
            // The app names the reply it saw in a field whose name is hidden; it always shows and
            // confirms the oldest unseen reply, so that one is marked.
            p == "/reply-seen" && c.post -> {
                val a = Accounts.of(c.json.optString("key")) ?: return err(403, "token not valid")
                answers.firstOrNull { it.to == a.id && !it.seen }?.seen = true
                json(obj())
            }
            p == "/poll" -> poll(q)
            p == "/report" && c.post -> {
                val id = (1001 + reports.size).toString()
                reports.add(c.json.put("id", id).put("at", now()))
                json(obj("id" to id))
            }
            p == "/offline-seen" && c.post -> { offlineSeen.add(c.json); json(obj()) }
            p == "/map/key" && c.post -> {
                Accounts.of(c.json.optString("key")) ?: return err(403, "token not valid")
                val dev = device(c.json.optString("dev")) ?: return err(409, "device id not valid")
                val w = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding").run { init(Cipher.ENCRYPT_MODE, dev); doFinal(mapKey) }
                json(obj("k" to Base64.getEncoder().encodeToString(w)))
            }
            p.startsWith("/map/") && !c.post && p != "/map/done" -> {
                Accounts.of(c.header("X-Gtr-Key")) ?: return err(403, "token not valid")
                device(c.header("X-Gtr-Dev")) ?: return err(409, "device id not valid")
                val path = p.removePrefix("/map/")
                file("map/$path").let { f -> if (f.code != 200) f else Reply(200, pack(path, f.body), "application/octet-stream") }
            }
            else -> noRoute
        }
    }

    private fun poll(q: Map<String, String>): Reply {
        val a = Accounts.of(q["key"]) ?: return err(403, "token not valid")
        val poll = JSONObject(File(StubServer.data, "poll.json").readText())
        val opts = poll.getJSONArray("options").let { o -> (0 until o.length()).map { o.getJSONObject(it).getString("id") } }
        q["vote"]?.let { v ->
            if (v !in opts) return err(400, "no such option")
            votes.putIfAbsent(a.id, v)
        }
        return json(poll.put("mine", votes[a.id] ?: JSONObject.NULL).put("total", votes.size)
            .put("counts", obj(*opts.map { o -> o to votes.values.count { it == o } }.toTypedArray())))
    }

    /** The RSA public key a device id carries (X.509, URL-safe Base64), or null. */
    private fun device(id: String) = try {
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getUrlDecoder().decode(id)))
    } catch (_: Exception) { null }

    /** GFM1 pack: "GFM1", a 12-byte IV, then AES-GCM of the file with the path as AAD. */
    private fun pack(path: String, plain: ByteArray): ByteArray {
        val iv = ByteArray(12).also { StubServer.rnd.nextBytes(it) }
        val sealed = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(mapKey, "AES"), GCMParameterSpec(128, iv))
            updateAAD(path.toByteArray())
            doFinal(plain)
        }
        return "GFM1".toByteArray() + iv + sealed
    }
}
