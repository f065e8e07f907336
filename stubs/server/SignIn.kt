/*
 * Stand-in for the sign-in site gamefa.com, which can't be had here: LoginActivity's native steps
 * (POST /wp-json/gfapp/v1/native), the browser claim poll (POST /wp-json/gfapp/v1/claim) and the
 * site's app-login page (/?gfapp_login=1) that the claim waits on. A code is made per phone number
 * and printed where a text message would arrive; a checked code, password or new account ends in a
 * token of the form the app accepts.
 */
package stubs.server

import java.net.URLEncoder

/**
 * Runs a phone-number sign-in flow kept in memory: route dispatches on path, method and query, and
 * native branches on the step field of the JSON body. A known number is asked for its password,
 * and an unknown one is texted a register code. text reuses a code of the same purpose sent within
 * the last 60 seconds; otherwise it makes a six-digit code, files it under a random ticket and as
 * the number's latest, and prints it. verify accepts a code up to 600 seconds old and marks its
 * ticket ok. register and setpass then require that ticket to be ok and of their purpose. Each
 * successful path ends in done, which issues a token. The browser path keeps cookie sessions, and
 * confirm stores a token under the state, which the claim route hands out once.
 */
object SignIn {
    private class Pending(val ticket: String, val phone: String, val purpose: String, val code: String, val at: Long) {
        var ok = false
    }

    /** The last code texted to each number (standard form). */
    val sent = HashMap<String, String>()
    private val tickets = HashMap<String, Pending>()
    private val latest = HashMap<String, Pending>()          // phone → its newest code
    private val claims = HashMap<String, Pair<String, String>>()   // state → token, name
    private val sessions = HashMap<String, Account>()         // site cookie → account

    /** A mobile number in standard form, +98 and ten digits starting 9, from any form typed; else null. */
    fun std(p: String): String? {
        val d = p.mapNotNull { it.digitToIntOrNull() }.joinToString("")
        val n = when {
            d.length == 12 && d.startsWith("98") -> d.substring(2)
            d.length == 11 && d.startsWith("0") -> d.substring(1)
            d.length == 10 -> d
            else -> return null
        }
        return if (n.startsWith("9")) "+98$n" else null
    }

    private fun local(phone: String) = "0" + phone.substring(3)

    fun route(c: Call): Reply = when {
        c.path == "/wp-json/gfapp/v1/native" && c.post -> native(c.json.run { keys().asSequence().associateWith { optString(it) } })
        c.path == "/wp-json/gfapp/v1/claim" && c.post ->
            claims.remove(c.json.optString("state"))?.let { json(obj("token" to it.first, "name" to it.second)) }
                ?: err(404, "Not signed in on the site yet.")
        c.path == "/" && c.query["gfapp_login"] == "1" -> if (c.post) confirm(c) else page(c)
        c.path == "/" && c.query["signin"] == "1" && c.post -> siteSignIn(c)
        else -> noRoute
    }

    private fun native(f: Map<String, String>): Reply {
        val phone = std(f["phone"].orEmpty())
        return when (f["step"]) {
            "phone" -> when {
                phone == null -> err(400, "شمارهٔ موبایل درست نیست.")
                Accounts.find(phone) != null -> json(obj("step" to "password", "phone" to phone, "local" to local(phone)))
                else -> text(phone, "register")
            }
            "code" -> when {
                phone == null -> err(400, "شمارهٔ موبایل درست نیست.")
                f.containsKey("forgot") && Accounts.find(phone) == null -> err(404, "حسابی با این شماره نیست.")
                f.containsKey("forgot") -> text(phone, "forgot")
                else -> text(phone, if (Accounts.find(phone) != null) "otp" else "register")
            }
            "verify" -> verify(phone, f)
            "register" -> register(f)
            "setpass" -> {
                val p = tickets[f["ticket"]]?.takeIf { it.ok && it.purpose == "forgot" }
                val pass = f["password"].orEmpty()
                when {
                    p == null -> err(400, "مهلت این کار گذشته؛ از اول شروع کنید.")
                    pass.length < 8 -> json(obj("message" to "رمز کوتاه است.", "fields" to obj("password" to "دست‌کم ۸ نویسه.")), 400)
                    else -> { tickets.remove(p.ticket); done(Accounts.find(p.phone)!!.also { it.pass = pass }) }
                }
            }
            "password" -> Accounts.find(f["login"].orEmpty())?.takeIf { it.pass == f["password"] }?.let { done(it) }
                ?: err(401, "نام کاربری یا رمز درست نیست.")
            else -> err(400, "Unknown step.")
        }
    }

    /** Texts a new code, unless one for the same purpose went out within the last minute. */
    private fun text(phone: String, purpose: String): Reply {
        val last = latest[phone]?.takeIf { it.purpose == purpose && !it.ok && now() - it.at < 60 }
        val p = last ?: Pending(randomHex(12),
            phone, purpose, "%06d".format(java.util.Locale.ROOT, StubServer.rnd.nextInt(1_000_000)), now()).also {
            tickets[it.ticket] = it; latest[phone] = it; sent[phone] = it.code
            println("[sms to $phone] Gamefa code: ${it.code}")
        }
        return json(obj("step" to "code", "purpose" to purpose, "phone" to phone, "local" to local(phone),
            "ticket" to p.ticket, "wait" to 60 - (now() - p.at)))
    }

    private fun verify(phone: String?, f: Map<String, String>): Reply {
        val p = (tickets[f["ticket"]] ?: latest[phone])?.takeIf { it.phone == phone && !it.ok }
            ?: return err(400, "اول کد بگیرید.")
        if (now() - p.at > 600) return err(400, "کد کهنه شده؛ کد تازه بگیرید.")
        if (f["code"].orEmpty().mapNotNull { it.digitToIntOrNull() }.joinToString("") != p.code) return err(400, "کد درست نیست.")
        p.ok = true
        return when (p.purpose) {
            "register" -> json(obj("step" to "register", "ticket" to p.ticket))
            "forgot" -> json(obj("step" to "setpass", "ticket" to p.ticket))
            else -> { tickets.remove(p.ticket); done(Accounts.find(p.phone)!!) }
        }
    }

    private fun register(f: Map<String, String>): Reply {
        val p = tickets[f["ticket"]]?.takeIf { it.ok && it.purpose == "register" }
            ?: return err(400, "مهلت ثبت‌نام گذشته؛ از اول شروع کنید.")
        val user = f["username"].orEmpty(); val name = f["name"].orEmpty(); val email = f["email"].orEmpty()
        val pass = f["password"].orEmpty()
        val bad = obj()
        if (!Regex("[A-Za-z0-9_]{3,30}").matches(user)) bad.put("username", "حرف و عدد انگلیسی و «_»، دست‌کم ۳ نویسه.")
        else if (Accounts.find(user) != null) bad.put("username", "این نام کاربری گرفته شده.")
        if (name.isBlank()) bad.put("name", "نامی بنویسید.")
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) bad.put("email", "ایمیل درست نیست.")
        else if (Accounts.find(email) != null) bad.put("email", "این ایمیل حساب دیگری دارد.")
        if (pass.length < 8) bad.put("password", "دست‌کم ۸ نویسه.")
        if (bad.length() > 0) return json(obj("message" to "چند مورد را درست کنید.", "fields" to bad), 400)
        tickets.remove(p.ticket)
        return done(Accounts.add(p.phone, user, name, email, pass))
    }

    private fun done(a: Account) = json(obj("step" to "done", "token" to Accounts.token(a), "name" to a.name))

    // The site's own pages: its sign-in form, and the app-login form the app's WebView submits.
    private fun session(c: Call) = c.header("Cookie").split(';').map { it.trim() }
        .firstOrNull { it.startsWith("gfs=") }?.let { sessions[it.removePrefix("gfs=")] }

    private fun page(c: Call, note: String = ""): Reply {
        val a = session(c)
        val q = c.query
        val form = if (a != null) "<p>${esc(a.name)}</p><form method=post action='/?gfapp_login=1'>" +
            "<input type=hidden name=state value='${esc(q["state"].orEmpty())}'><input type=hidden name=port value='${esc(q["port"].orEmpty())}'>" +
            "<button>ورود و بازگشت به برنامه</button></form>"
        else "<p>$note</p><form method=post action='/?signin=1'><input type=hidden name=back value='${esc(c.uri)}'>" +
            "<input name=login placeholder='نام کاربری، ایمیل یا موبایل'><input name=password type=password placeholder='رمز'><button>ورود</button></form>"
        return Reply(200, "<!DOCTYPE html><html dir=rtl><meta charset=utf-8><body>$form</body></html>".toByteArray(), "text/html; charset=utf-8")
    }

    private fun siteSignIn(c: Call): Reply {
        val a = Accounts.find(c.form["login"].orEmpty())?.takeIf { it.pass == c.form["password"] }
        val back = c.form["back"].orEmpty().takeIf { it.startsWith("/?") } ?: "/"
        if (a == null) return Reply(302, ByteArray(0), headers = mapOf("Location" to back))
        val sid = randomHex(16)
        sessions[sid] = a
        return Reply(302, ByteArray(0), headers = mapOf("Location" to back, "Set-Cookie" to "gfs=$sid; Path=/; Secure; HttpOnly"))
    }

    /** The signed-in member confirms: the state is claimed with a new token and the browser goes back to the app. */
    private fun confirm(c: Call): Reply {
        val a = session(c) ?: return page(c)
        val state = c.form["state"].orEmpty()
        val token = Accounts.token(a)
        claims[state] = token to a.name
        val q = "state=${enc(state)}&token=$token&name=${enc(a.name)}"
        val port = c.form["port"]?.toIntOrNull() ?: 0
        return Reply(302, ByteArray(0), headers = mapOf("Location" to
            if (port > 0) "http://127.0.0.1:$port/gfapp-login?$q" else "gamefatranslator://login?$q"))
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&#39;")
}
