/*
 * Stand-in for the pack server (app.packhost.example and play.packhost.example), which can't be had
 * here: /pack (the line pack Offline keeps, with its ETag; with full=1 the whole game's pack from
 * data/pack/full/<game>-fa.json, the same pairs plus a version number, gzipped when asked), /next
 * (the lines expected after one), /seq (line order reports, kept in memory), /translate
 * (LibreTranslate's request and reply shape) and the dubbed audio under /audio/ and /gtr/audio/.
 * The lines come from data/pack/<game>-fa.json as English and Persian pairs in script order; audio
 * files are data/audio/<line key>.m4a. Line keys are the app's own Dub.key.
 */
package stubs.server

import app.fendavel.phone.run.Dub
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

object Packs {
    private class Line(val key: String, val en: String, val fa: String)

    val seqs = ArrayList<JSONObject>()
    private val packs = HashMap<String, List<Line>>()      // game → lines in script order
    private val fulls = HashMap<String, Pair<Int, List<Line>>>()   // game → full pack's version and lines

    fun load() {
        seqs.clear(); packs.clear(); fulls.clear()
        for (full in listOf(false, true)) File(StubServer.data, if (full) "pack/full" else "pack").listFiles { f -> f.name.endsWith("-fa.json") }?.forEach { f ->
            val game = f.name.removeSuffix("-fa.json")
            val o = JSONObject(f.readText())
            val l = o.getJSONArray("lines")
            val lines = (0 until l.length()).map { l.getJSONArray(it).let { p -> Line(Dub.key(p.getString(0), game), p.getString(0), p.getString(1)) } }
            if (full) fulls[game] = o.getInt("version") to lines else packs[game] = lines
        }
    }

    private fun sha1(s: String) = hex(MessageDigest.getInstance("SHA-1").digest(s.toByteArray()))
    private fun audio(k: String) = File(StubServer.data, "audio/$k.m4a").isFile

    fun route(c: Call): Reply {
        val p = c.path
        val q = c.query
        return when {
            p.startsWith("/audio/") && c.host == "app.packhost.example" -> file(p.removePrefix("/"), "audio/mp4")
            p.startsWith("/gtr/audio/") && c.host == "play.packhost.example" -> file(p.removePrefix("/gtr/"), "audio/mp4")
            c.host != "app.packhost.example" -> noRoute
            p == "/pack" && q["full"] == "1" -> full(c)
            p == "/pack" -> {
                Accounts.of(q["key"]) ?: return err(403, "token not valid")
                val lines = packs[q["game"]] ?: return err(404, "no pack for this game")
                val version = sha1(lines.joinToString("\n") { it.key + it.fa }).take(12)
                if (c.header("If-None-Match") == "\"$version\"") return Reply(304, ByteArray(0))
                json(obj("version" to version, "lines" to obj(*lines.map { it.key to it.fa }.toTypedArray()),
                    "audio" to arr(lines.filter { audio(it.key) }.map { it.key })), headers = mapOf("ETag" to "\"$version\""))
            }
            p == "/next" -> {
                Accounts.of(q["key"]) ?: return err(403, "token not valid")
                val lines = packs.values.firstOrNull { l -> l.any { it.key == q["k"] } } ?: emptyList()
                val after = lines.dropWhile { it.key != q["k"] }.drop(1).filter { audio(it.key) }
                json(obj("next" to arr(after.take(q["n"]?.toIntOrNull() ?: 150).map { it.key })))
            }
            p == "/seq" && c.post -> {
                Accounts.of(c.json.optString("key")) ?: return err(403, "token not valid")
                seqs.add(c.json); json(obj())
            }
            // A line the packs or full packs hold comes back in Persian; any other comes back as it was sent.
            p == "/translate" && c.post -> {
                val held = (packs.values + fulls.values.map { it.second }).flatten().associate { Dub.norm(it.en) to it.fa }
                val one = c.json.opt("q") ?: return err(400, "q is missing")
                fun tr(t: String) = held[Dub.norm(t)] ?: t
                json(obj("translatedText" to if (one is JSONArray) arr((0 until one.length()).map { tr(one.getString(it)) }) else tr(one.toString())))
            }
            else -> noRoute
        }
    }

    /** The full pack: version and total ahead of the lines, as Offline reads it while they stream in;
     *  a refusal is 4xx with {"error"}. */
    private fun full(c: Call): Reply {
        fun no(code: Int, why: String) = json(obj("error" to why), code)
        Accounts.of(c.query["key"]) ?: return no(403, "ورود شما معتبر نیست؛ دوباره وارد شوید.")
        val (v, lines) = fulls[c.query["game"]] ?: return no(404, "بستهٔ کامل این بازی هنوز آماده نیست.")
        if (c.header("If-None-Match") == "\"$v\"") return Reply(304, ByteArray(0))
        val body = "{\"version\":\"$v\",\"total\":${lines.size},\"lines\":${obj(*lines.map { it.key to it.fa }.toTypedArray())}}".toByteArray()
        val gz = c.header("Accept-Encoding").contains("gzip")
        val out = if (!gz) body else java.io.ByteArrayOutputStream().also { z -> java.util.zip.GZIPOutputStream(z).use { it.write(body) } }.toByteArray()
        return Reply(200, out, headers = mapOf("ETag" to "\"$v\"") + if (gz) mapOf("Content-Encoding" to "gzip") else emptyMap())
    }
}
