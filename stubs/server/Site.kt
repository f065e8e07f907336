/*
 * Stand-in for the site API at site.example, which can't be had here: the routes Api.post sends to
 * /wp-json/gfapp/v1/msg/<route> with the X-Gfapp-Token header (the account summary, the PSN id
 * lookup, private messages, blocking and groups) and Gamefa's logout at /wp-json/app/v1/logout.
 * Messages, blocks, group members and posts live in memory; groups.json seeds the groups and
 * psn.json holds the PSN ids the lookup knows.
 */
package stubs.server

import org.json.JSONObject
import java.io.File

/**
 * Answers member API calls from memory. Apart from logout, each call must be a POST under the
 * message prefix carrying a token that Accounts knows, or it gets 401; the path suffix picks the
 * action and the JSON body supplies its arguments. Conversations, messages, groups and posts draw
 * their ids from one counter, so say can set the sender's read mark to the id it has just issued.
 * unread counts messages from others above the reader's mark, and opening a thread moves the mark
 * to its last message. A block on either side stops new messages. Hidden groups are seen only by
 * their members, and non-public groups show their posts only to members.
 */
object Site {
    private class Msg(val id: Int, val sender: Int, val text: String, val date: Long)
    private class Talk(val id: Int, val people: List<Int>) {
        val msgs = ArrayList<Msg>()
        val read = HashMap<Int, Int>()      // account → last message id read
        fun unread(me: Int) = msgs.count { it.sender != me && it.id > (read[me] ?: 0) }
    }
    private class Post(val id: Int, val by: Int, val text: String, val date: Long) { val comments = ArrayList<Post>() }
    private class Group(val id: Int, val name: String, val desc: String, val status: String) {
        val members = LinkedHashSet<Int>(); val asked = HashSet<Int>(); val posts = ArrayList<Post>()
    }

    private val talks = ArrayList<Talk>()
    private val groups = ArrayList<Group>()
    private var psn = JSONObject()
    private var ids = 0

    fun load() {
        talks.clear(); groups.clear(); ids = 0
        val g = org.json.JSONArray(File(StubServer.data, "groups.json").readText())
        for (i in 0 until g.length()) g.getJSONObject(i).run { groups.add(Group(++ids, getString("name"), getString("desc"), getString("status"))) }
        psn = JSONObject(File(StubServer.data, "psn.json").readText())
    }

    fun route(c: Call): Reply {
        if (c.path == "/wp-json/app/v1/logout" && c.post) { Accounts.revoke(c.json.optString("token")); return json(obj()) }
        if (!c.path.startsWith("/wp-json/gfapp/v1/msg/") || !c.post) return noRoute
        val me = Accounts.of(c.header("X-Gfapp-Token"))
            ?: return json(obj("code" to "rest_forbidden", "message" to "دوباره وارد شوید."), 401)
        val j = c.json
        // The account summary's route name is hidden in the app (a blank literal), so the app posts
        // to the bare prefix; that is where it is answered.
        return when (c.path.removePrefix("/wp-json/gfapp/v1/msg/")) {
            "" -> json(obj("name" to me.name, "avatar" to "", "profile" to "https://sitehub.example/members/${me.user}/", "unread" to talks.filter { me.id in it.people }.sumOf { it.unread(me.id) },
                "sub" to obj("active" to (me.subUntil > now()), "free" to true, "until" to me.subUntil)))
            "psn" -> psn.keys().asSequence().firstOrNull { it.equals(j.optString("online_id").trim(), true) }
                ?.let { json(obj("account_id" to psn.getString(it), "online_id" to it)) } ?: err(404, "این آیدی در PSN پیدا نشد.")
            "list" -> list(me, j.optInt("page", 1))
            "thread" -> thread(me, j.optInt("id"))
            "reply" -> talks.find { it.id == j.optInt("id") && me.id in it.people }?.let { say(me, it, j.optString("text")) }
                ?: err(404, "گفتگو پیدا نشد.")
            "new" -> {
                val to = Accounts.byId(j.optInt("to"))?.takeIf { it != me } ?: return err(404, "کاربر پیدا نشد.")
                val t = talks.find { it.people.toSet() == setOf(me.id, to.id) } ?: Talk(++ids, listOf(me.id, to.id)).also { talks.add(it) }
                say(me, t, j.optString("text")).takeIf { it.code != 200 } ?: json(obj("thread" to t.id))
            }
            "friends" -> json(obj("friends" to arr(Accounts.all.filter { it != me && it.id !in me.blocked && me.id !in it.blocked }.map { it.card() })))
            "blocked" -> json(obj("people" to arr(me.blocked.mapNotNull { Accounts.byId(it)?.card() })))
            "block" -> {
                val who = Accounts.byId(j.optInt("user_id"))?.takeIf { it != me } ?: return err(404, "کاربر پیدا نشد.")
                if (j.optInt("block") == 1) me.blocked.add(who.id) else me.blocked.remove(who.id)
                json(obj("message" to if (j.optInt("block") == 1) "«${who.name}» مسدود شد." else "«${who.name}» از مسدودها برداشته شد."))
            }
            "groups" -> {
                val q = j.optString("q").lowercase()
                val list = groups.filter {
                    (if (j.optString("tab") == "mine") me.id in it.members else it.status != "hidden" || me.id in it.members)
                        && (q.isEmpty() || q in (it.name + " " + it.desc).lowercase())
                }
                json(obj("groups" to arr(page(list, j.optInt("page", 1), 20).map { card(it, me) }), "total" to list.size))
            }
            "group" -> group(me, j.optInt("id"), j.optInt("page", 1))
            "group_join" -> {
                val g = groups.find { it.id == j.optInt("id") && it.status != "hidden" } ?: return err(404, "گروه پیدا نشد.")
                json(obj("message" to when {
                    j.optInt("join") != 1 -> { g.members.remove(me.id); g.asked.remove(me.id); "از گروه بیرون آمدید." }
                    g.status == "public" -> { g.members.add(me.id); "عضو گروه شدید." }
                    else -> { g.asked.add(me.id); "درخواست عضویت فرستاده شد." }
                }))
            }
            "group_write" -> write(me, j)
            else -> noRoute
        }
    }

    private fun <T> page(l: List<T>, page: Int, size: Int) = l.drop((page.coerceAtLeast(1) - 1) * size).take(size)

    private fun cut(me: Account, t: Talk) = t.people.any { o -> o != me.id && (o in me.blocked || me.id in (Accounts.byId(o)?.blocked ?: emptySet())) }

    private fun say(me: Account, t: Talk, text: String): Reply {
        if (text.isBlank()) return err(400, "پیام خالی است.")
        if (cut(me, t)) return err(403, "میان شما و این کاربر مسدودی هست.")
        t.msgs.add(Msg(++ids, me.id, text.trim(), now()))
        t.read[me.id] = ids
        return json(obj("id" to ids))
    }

    private fun list(me: Account, p: Int): Reply {
        val mine = talks.filter { me.id in it.people && it.msgs.isNotEmpty() }.sortedByDescending { it.msgs.last().id }
        return json(obj("threads" to arr(page(mine, p, 20).map { t ->
            val others = t.people - me.id
            obj("id" to t.id, "with" to arr(others.take(3).mapNotNull { Accounts.byId(it)?.card() }), "others" to (others.size - 3).coerceAtLeast(0),
                "unread" to t.unread(me.id), "date" to t.msgs.last().date, "excerpt" to t.msgs.last().text.take(120))
        }), "total" to mine.size))
    }

    private fun thread(me: Account, id: Int): Reply {
        val t = talks.find { it.id == id && me.id in it.people } ?: return err(404, "گفتگو پیدا نشد.")
        t.read[me.id] = t.msgs.lastOrNull()?.id ?: 0
        return json(obj("me" to me.id, "can_block" to true,
            "people" to arr(t.people.mapNotNull { p -> Accounts.byId(p)?.card()?.put("can_block", p != me.id)?.put("blocked", p in me.blocked) }),
            "messages" to arr(t.msgs.map { obj("id" to it.id, "sender" to it.sender, "text" to it.text, "date" to it.date, "mine" to (it.sender == me.id)) }),
            "send_note" to if (cut(me, t)) "میان شما و این کاربر مسدودی هست؛ پیامی فرستاده نمی‌شود." else ""))
    }

    private fun card(g: Group, me: Account) = obj("id" to g.id, "name" to g.name, "desc" to g.desc, "avatar" to "", "status" to g.status,
        "members" to g.members.size, "member" to (me.id in g.members), "asked" to (me.id in g.asked), "admin" to false, "banned" to false,
        "can_join" to (me.id !in g.members && me.id !in g.asked))

    private fun post(p: Post): JSONObject = obj("id" to p.id, "by" to Accounts.byId(p.by)?.card(), "text" to p.text, "date" to p.date,
        "comments" to arr(p.comments.map { post(it) }))

    private fun group(me: Account, id: Int, p: Int): Reply {
        val g = groups.find { it.id == id && (it.status != "hidden" || me.id in it.members) } ?: return err(404, "گروه پیدا نشد.")
        val closed = g.status != "public" && me.id !in g.members
        return json(obj("group" to card(g, me), "can_write" to (me.id in g.members), "total" to if (closed) 0 else g.posts.size,
            "note" to if (closed) "نوشته‌های این گروه را فقط اعضا می‌بینند." else "",
            "posts" to arr(if (closed) emptyList() else page(g.posts.reversed(), p, 15).map { post(it) })))
    }

    private fun write(me: Account, j: JSONObject): Reply {
        val g = groups.find { it.id == j.optInt("id") } ?: return err(404, "گروه پیدا نشد.")
        if (me.id !in g.members) return err(403, "فقط اعضا می‌نویسند.")
        val text = j.optString("text").trim()
        if (text.isEmpty()) return err(400, "نوشته خالی است.")
        val into = if (j.optInt("post") == 0) g.posts else {
            val post = g.posts.find { it.id == j.optInt("post") } ?: return err(404, "نوشته پیدا نشد.")
            if (j.optInt("parent") > 0) post.comments.find { it.id == j.optInt("parent") }?.comments ?: return err(404, "نظر پیدا نشد.")
            else post.comments
        }
        into.add(Post(++ids, me.id, text, now()))
        return json(obj("id" to ids))
    }
}
