/*
 * Builds and rebuilds the whole groups tab inside one FrameLayout, swapping between a paginated
 * board list and a single group's page of posts with nested comments. Every screen starts from
 * screen(), which clears the frame and returns a column plus a body that callers fill once
 * Api.post answers. Three fields (tab, query and groupId) survive between renders, so refresh()
 * and back() can redraw the current place. Each response handler sends a 401 to the logged-out
 * callback before it touches the views. Writes and joins post to the server and then reload the
 * open group with group() rather than patching views in place.
 */
package app.fendavel.phone.ui

import android.app.Activity
import android.app.AlertDialog
import android.graphics.drawable.GradientDrawable
import android.icu.text.SimpleDateFormat
import android.icu.util.ULocale
import android.text.InputType
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * The groups tab: the board list (mine | all, with search), one group's head
 * and posts, and replies to posts and comments.
 */
class Groups(
    private val act: Activity,
    private val kit: Kit,
    /** session broken → kick to the login screen */
    private val loggedOut: () -> Unit
) {
    /**
     * The single root that the host shows; every screen clears and refills it, so callers keep
     * this reference and never hold on to a child view.
     */
    val view = FrameLayout(act).apply { setBackgroundColor(kit.bg) }
    private fun dp(v: Int) = kit.dp(v)

    /** board tab + search — persisted across list() calls (refresh, pagination) */
    private var tab = "mine"      // mine | all
    /**
     * The search text sent as q; the tab buttons clear it and the search box sets it, so it
     * carries over to "more" pages and to refresh().
     */
    private var query = ""
    /**
     * Set before each group() request and reset to 0 by list(); async handlers compare against it
     * to drop answers for a screen the user has left.
     */
    private var groupId = 0       // open group id, 0 = board list

    /** square image at [sz] dp — round, or with radius-10 corners */
    private fun pic(url: String, sz: Int, round: Boolean = true): ImageView = ImageView(act).apply {
        // The grey shape fills the view until the picture loads, and clipToOutline trims the
        // loaded image to the oval or rounded square.
        background = GradientDrawable().apply {
            if (round) shape = GradientDrawable.OVAL else cornerRadius = dp(10).toFloat()
            setColor(kit.line)
        }
        clipToOutline = true
        scaleType = ImageView.ScaleType.CENTER_CROP
        layoutParams = LinearLayout.LayoutParams(dp(sz), dp(sz))
        // A protocol-relative URL such as //host/a.png gets an https: prefix before Api.picture
        // loads it into this view.
        Api.picture(if (url.startsWith("//")) "https:$url" else url, this)
    }

    /** Why a failed response failed — [Api.failText] for codes ≤ 0, else the
     *  server's own message when it has one. */
    private fun why(code: Int, j: JSONObject?, what: String): String = when {
        // the server has no groups route
        j?.optString("code") == "rest_no_route" ->
            "گروه‌ها در برنامه به‌زودی باز می‌شود؛ فعلاً از سایت بازی‌نما (bazinama.example) ببینید."
        // Checked after the no-route case, so that server code wins even on a non-error status; a
        // code of zero or less comes from Api's own failure codes, not from HTTP.
        code <= 0 -> Api.failText(code)
        else -> j?.optString("message").orEmpty().ifEmpty { "$what (کد $code)." }
    }

    /**
     * Shows the server's message if the JSON carries a non-empty one, and the fallback otherwise,
     * including when j is null.
     */
    private fun toast(j: JSONObject?, fallback: String) {
        Toast.makeText(act, j?.optString("message").orEmpty().ifEmpty { fallback }, Toast.LENGTH_LONG).show()
    }

    /** One screen: a bar with an optional back arrow and red action over a
     *  column. Returns the (column, body); the caller adds the body's scroller
     *  to the column. */
    private fun screen(
        title: String, backTo: (() -> Unit)?, action: Pair<String, () -> Unit>? = null
    ): Pair<LinearLayout, LinearLayout> {
        // Clearing the frame first means each screen fully replaces the previous one; nothing from
        // the old screen stays attached.
        view.removeAllViews()
        val header = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setBackgroundColor(kit.panel)
            setPadding(dp(14), dp(12), dp(14), dp(12))
            backTo?.let { back ->
                addView(kit.text("→", kit.base + 4f, kit.text, kit.bold).apply {
                    setPadding(0, 0, dp(14), 0); setOnClickListener { back() }
                })
            }
            addView(kit.text(title, kit.base + 1.5f, kit.text, kit.heavy).apply { maxLines = 1 },
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            action?.let { (label, click) ->
                addView(TextView(act).apply {
                    text = label; textSize = 14f; setTextColor(0xFFFFFFFF.toInt())
                    paint.isFakeBoldText = true
                    background = GradientDrawable().apply {
                        setColor(Shell.RED); cornerRadius = dp(14).toFloat()
                    }
                    setPadding(dp(14), dp(7), dp(14), dp(7))
                    setOnClickListener { click() }
                })
            }
        }
        val body = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(dp(12), dp(8), dp(12), dp(16))
        }
        val col = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            addView(header, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        // The column fills the frame, and the body is added to the column by each caller inside
        // its own ScrollView, so the bar stays fixed while the content scrolls.
        view.addView(col, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Index 0 of col is always the header bar; posts() relies on this to retitle a group
        // screen.
        return col to body
    }

    /**
     * Centred muted text 40dp below the top, used both for the loading placeholder and for empty
     * or error states.
     */
    private fun note(body: LinearLayout, s: String) {
        body.addView(kit.muted(s).apply { gravity = Gravity.CENTER; setPadding(0, dp(40), 0, 0) },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    /** Re-renders the open group if there is one, else the board list with
     *  the current tab and search. */
    fun refresh() { if (groupId > 0) group(groupId) else list(tab) }

    /** BACK handling: an open group steps back to the board (false once the
     *  list shows). */
    fun back(): Boolean { if (groupId == 0) return false; list(tab); return true }

    /** The board list. */
    fun list(which: String = tab) {
        // Both fields are written before anything is drawn, so back() and refresh() return to this
        // tab even if the request later fails.
        groupId = 0; tab = which
        val (col, body) = screen("گروه‌ها", null)
        // board tabs — mine | all
        col.addView(LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(dp(12), dp(10), dp(12), 0)
            for ((key, label) in listOf("mine" to "گروه‌های من", "all" to "همهٔ گروه‌ها")) {
                val on = key == tab
                addView(TextView(act).apply {
                    text = label; textSize = 14f; gravity = Gravity.CENTER
                    setTextColor(if (on) 0xFFFFFFFF.toInt() else kit.text)
                    paint.isFakeBoldText = on
                    background = kit.round(if (on) Shell.RED else kit.panel, 16, if (on) null else kit.line, 1)
                    setPadding(dp(10), dp(9), dp(10), dp(9))
                    // Tapping the tab that is already active does nothing; switching tabs clears
                    // the search so the new tab starts unfiltered.
                    setOnClickListener { if (!on) { query = ""; list(key) } }
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = dp(8) })
            }
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // search box with the search IME action
        col.addView(EditText(act).apply {
            hint = if (tab == "all") "جستجوی گروه‌ها" else "جستجو در گروه‌های من"
            setText(query); setTextColor(kit.text); setHintTextColor(kit.muted)
            textSize = 15f; maxLines = 1; inputType = InputType.TYPE_CLASS_TEXT
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            background = kit.round(kit.panel, 14, kit.line, 1)
            setPadding(dp(14), dp(10), dp(14), dp(10))
            // Only the IME search action re-queries; typing alone sends nothing, and the trimmed
            // text becomes the new query before a full redraw from page 1.
            setOnEditorActionListener { v, _, _ ->
                query = v.text.toString().trim(); list(tab); true
            }
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(dp(12), dp(10), dp(12), 0) })
        // A height of 0 with weight 1 lets the scroller take whatever space is left below the tabs
        // and search box.
        col.addView(ScrollView(act).apply { addView(body) },
            LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        note(body, "در حال دریافت…")
        // The placeholder stays until page 1's response clears the body.
        load(body, 1)
    }

    /**
     * Requests one page of the board for the current tab and query; page 1 replaces the body,
     * later pages append below the existing rows.
     */
    private fun load(body: LinearLayout, page: Int) {
        val b = JSONObject().put("tab", tab).put("page", page).put("q", query)
        Api.post(act, "groups", b) { code, j ->
            if (code == 401) { loggedOut(); return@post }
            // Only page 1 clears the body, which removes the loading note; later pages keep
            // earlier rows because their "more" button was already removed.
            if (page == 1) body.removeAllViews()
            // An error on a later page appends its note below the rows already loaded.
            if (j == null || code != 200) { note(body, why(code, j, "گروه‌ها باز نشد")); return@post }
            val arr = j.optJSONArray("groups") ?: JSONArray()
            // The empty message is chosen in order: an active search first, then the mine tab,
            // then a board with no groups at all.
            if (page == 1 && arr.length() == 0) {
                note(body, if (query.isNotEmpty()) "گروهی با «$query» پیدا نشد."
                else if (tab == "mine") "هنوز عضو گروهی نیستید. در «همهٔ گروه‌ها» گروه‌ها را ببینید و عضو شوید."
                else "هنوز گروهی در بازی‌نما ساخته نشده.")
                return@post
            }
            for (i in 0 until arr.length()) body.addView(row(arr.getJSONObject(i)))
            // Pages hold 20 rows; with total 45, page 1 (20<45) and page 2 (40<45) show the
            // button, and page 3 (60) does not.
            if (page * 20 < j.optInt("total"))
                body.addView(kit.button("بیشتر") {
                    // The button is always the last child at the moment it is tapped, so removing
                    // the last child removes the button itself before the next page is appended.
                    body.removeViewAt(body.childCount - 1); load(body, page + 1)
                }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) })
        }
    }

    /**
     * Any status other than private or hidden, including a missing one, is shown as public.
     */
    private fun kind(g: JSONObject) = when (g.optString("status")) {
        "private" -> "خصوصی"; "hidden" -> "مخفی"; else -> "عمومی"
    }

    /**
     * One tappable card per group: a square avatar, the name, members and kind, plus the user's
     * membership or request state and up to two lines of description.
     */
    private fun row(g: JSONObject): View {
        val sub = fa(g.optInt("members")) + " عضو · " + kind(g) +
                if (g.optBoolean("member")) " · عضو هستید"
                else if (g.optBoolean("asked")) " · درخواست فرستاده شد" else ""
        return LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(10), dp(12), dp(10), dp(12))
            background = kit.round(kit.panel, 14)
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) }
            addView(pic(g.optString("avatar"), 50, round = false))
            addView(LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(12), 0, dp(12), 0)
                addView(kit.text(g.optString("name"), kit.base, kit.text, kit.bold).apply { maxLines = 1 })
                addView(kit.text(sub, kit.base - 2.5f, kit.muted).apply { maxLines = 1 })
                val desc = g.optString("desc")
                if (desc.isNotEmpty()) addView(kit.text(desc, kit.base - 2f, kit.muted).apply { maxLines = 2 })
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            // A missing id makes optInt return 0, and group(0) then leaves groupId at 0.
            setOnClickListener { group(g.optInt("id")) }
        }
    }

    /** One group's screen: head (name/avatar/description/join control), the
     *  write box or the server's note, then the posts. */
    fun group(id: Int) {
        // Set before the request so the handler in posts() accepts only the reply for this id.
        groupId = id
        // The bar's back arrow returns to the board with the tab that was last shown.
        val (col, body) = screen("گروه", { list(tab) })
        col.addView(ScrollView(act).apply { addView(body) },
            LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        note(body, "در حال دریافت…")
        // The column is passed along so page 1 can set the bar title to the group name once it is
        // known.
        posts(col, body, id, 1)
    }

    /**
     * Page 1 draws the head, then either the server's note or the write box, then posts; later
     * pages append only posts, 15 per page.
     */
    private fun posts(col: LinearLayout, body: LinearLayout, id: Int, page: Int) {
        Api.post(act, "group", JSONObject().put("id", id).put("page", page)) { code, j ->
            if (code == 401) { loggedOut(); return@post }
            // Drops the answer if the user has already gone back to the list or opened another
            // group.
            if (groupId != id) return@post
            if (page == 1) body.removeAllViews()
            if (j == null || code != 200) { note(body, why(code, j, "گروه باز نشد")); return@post }
            val g = j.optJSONObject("group") ?: JSONObject()
            // Group screens pass no action to screen(), so the title is the last TextView in the
            // bar and is the one renamed here; an empty name keeps the generic title.
            if (page == 1) {
                // group name into the screen bar's title
                (col.getChildAt(0) as? LinearLayout)?.let { header ->
                    (0 until header.childCount).map { header.getChildAt(it) }
                        .filterIsInstance<TextView>().lastOrNull()?.text = g.optString("name").ifEmpty { "گروه" }
                }
                body.addView(head(g))
                val noteTxt = j.optString("note")
                // A non-empty note replaces both the write box and the posts; the handler returns
                // before the posts array is read.
                if (noteTxt.isNotEmpty()) { note(body, noteTxt); return@post }
                // After a successful post, done clears the box and group(id) reloads the whole
                // group from page 1.
                if (j.optBoolean("can_write"))
                    body.addView(writer("در گروه بنویسید…", "انتشار") { text, done ->
                        write(JSONObject().put("id", id).put("text", text)) { done(); if (groupId == id) group(id) }
                    })
            }
            val arr = j.optJSONArray("posts") ?: JSONArray()
            if (page == 1 && arr.length() == 0) note(body, "هنوز چیزی در این گروه نوشته نشده.")
            for (i in 0 until arr.length())
                body.addView(post(arr.getJSONObject(i), id, j.optBoolean("can_write")))
            // Uses the same button-replacement scheme as load(), with a page size of 15.
            if (page * 15 < j.optInt("total"))
                body.addView(kit.button("نوشته‌های قدیمی‌تر") {
                    body.removeViewAt(body.childCount - 1); posts(col, body, id, page + 1)
                }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) })
        }
    }

    /**
     * The group's header card; its single action view depends on the user's standing in the group.
     */
    private fun head(g: JSONObject): View = LinearLayout(act).apply {
        orientation = LinearLayout.VERTICAL
        background = kit.round(kit.panel, 16)
        setPadding(dp(14), dp(14), dp(14), dp(14))
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(6) }
        addView(LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(pic(g.optString("avatar"), 56, round = false))
            addView(LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(12), 0, dp(12), 0)
                addView(kit.text(g.optString("name"), kit.base + 1, kit.text, kit.heavy))
                addView(kit.text(fa(g.optInt("members")) + " عضو · گروه " + kind(g), kit.base - 2.5f, kit.muted))
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        })
        g.optString("desc").let {
            if (it.isNotEmpty()) addView(kit.text(it, kit.base - 1f, kit.text)
                .apply { setPadding(0, dp(10), 0, 0); setTextIsSelectable(true) })
        }
        val gid = g.optInt("id"); val gname = g.optString("name")
        // Order matters: a ban hides every other control, and a pending request shows a notice
        // before can_join is checked.
        val action: View? = when {
            g.optBoolean("banned") ->
                kit.muted("مدیر این گروه شما را از آن بیرون گذاشته است.", true)
            // Admins are given no leave button, and a leave is confirmed through kit.ask first.
            g.optBoolean("member") && !g.optBoolean("admin") ->
                kit.button("خروج از گروه") {
                    kit.ask("از «$gname» خارج شوید؟", "خروج") { join(gid, false) }
                }
            !g.optBoolean("member") && g.optBoolean("asked") ->
                kit.muted("درخواست عضویت شما فرستاده شده؛ منتظر تأیید مدیر گروه باشید.", true)
            // Private groups get a request label and other groups a plain join label; both send
            // the same join call with join=1.
            !g.optBoolean("member") && g.optBoolean("can_join") ->
                kit.button(if (g.optString("status") == "private") "درخواست عضویت"
                else "عضو شدن", primary = true) { join(gid, true) }
            else -> null
        }
        action?.let {
            addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) })
        }
    }

    /**
     * Sends join=1 or join=0 and always shows a toast; the group reloads only on 200 and only if
     * that group is still open.
     */
    private fun join(id: Int, yes: Boolean) {
        Api.post(act, "group_join", JSONObject().put("id", id).put("join", if (yes) 1 else 0)) { code, j ->
            if (code == 401) { loggedOut(); return@post }
            toast(j, if (code <= 0) Api.failText(code) else "انجام نشد.")
            if (code == 200 && groupId == id) group(id)
        }
    }

    /**
     * Shared by new posts and replies; ok runs only on 200, and any other code except 401 shows a
     * toast with the server message or a fallback.
     */
    private fun write(body: JSONObject, ok: () -> Unit) {
        Api.post(act, "group_write", body) { code, j ->
            if (code == 401) { loggedOut(); return@post }
            // Codes of zero or less fall back to Api.failText; other codes fall back to a fixed
            // text.
            if (code == 200) ok() else toast(j, if (code <= 0) Api.failText(code) else "فرستاده نشد.")
        }
    }

    /** The RTL write box for a new post; the button is off for 1.5 s after a send. */
    private fun writer(hint: String, label: String, send: (String, () -> Unit) -> Unit): View {
        // Multi-line input from 2 to 6 visible lines, with the text placed at the top start so it
        // lines up in the RTL layout.
        val box = EditText(act).apply {
            this.hint = hint; setTextColor(kit.text); setHintTextColor(kit.muted)
            textSize = 15f; minLines = 2; maxLines = 6; gravity = Gravity.TOP or Gravity.START
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            background = kit.round(kit.panel, 14, kit.line, 1)
            setPadding(dp(14), dp(10), dp(14), dp(10))
        }
        // The click handler is set separately because it needs the btn reference to disable the
        // button.
        val btn = kit.button(label, primary = true) {}
        btn.setOnClickListener {
            val t = box.text.toString().trim()
            if (t.isEmpty()) return@setOnClickListener
            // Blank or whitespace-only text is ignored before this point, so only a real send dims
            // the button.
            btn.isEnabled = false; btn.alpha = 0.5f
            // send gets a done callback; the box is cleared only when the caller invokes it, which
            // write() does only on success.
            send(t) { box.setText("") }
            // The button comes back after 1500 ms no matter how the request ends, which limits
            // double taps without waiting for the reply.
            btn.postDelayed({ btn.isEnabled = true; btn.alpha = 1f }, 1500)
        }
        return LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) }
            addView(box, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            addView(btn, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(6) })
        }
    }

    /**
     * A post card: byline, selectable text, comments in two levels, and a reply link for the post
     * when the user may write.
     */
    private fun post(p: JSONObject, gid: Int, canWrite: Boolean): View = LinearLayout(act).apply {
        orientation = LinearLayout.VERTICAL
        background = kit.round(kit.panel, 16)
        setPadding(dp(12), dp(12), dp(12), dp(10))
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) }
        addView(byline(p, 38))
        addView(kit.text(p.optString("text"), kit.base, kit.text)
            .apply { setPadding(0, dp(8), 0, dp(4)); setTextIsSelectable(true) })
        val comments = p.optJSONArray("comments") ?: JSONArray()
        addView(LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(4), 0, 0, 0)
            // Each top-level comment is followed by its own child comments, so the children appear
            // directly under their parent.
            for (i in 0 until comments.length()) {
                val c = comments.getJSONObject(i)
                addView(comment(c, gid, p.optInt("id"), canWrite))
                val kids = c.optJSONArray("comments") ?: JSONArray()
                for (k in 0 until kids.length())
                    // Children are marked inner and carry their parent's id, so a reply to a child
                    // is attached to the top-level comment.
                    addView(comment(kids.getJSONObject(k), gid, p.optInt("id"), canWrite, true, c.optInt("id")))
            }
        })
        // A reply from here passes parent 0, so write() sends no parent field and the reply goes
        // directly under the post.
        if (canWrite)
            addView(kit.text("پاسخ", kit.base - 1.5f, Shell.RED, kit.bold).apply {
                setPadding(0, dp(8), 0, dp(2))
                setOnClickListener { reply(gid, p.optInt("id"), 0, p.optJSONObject("by")?.optString("name") ?: "") }
            })
    }

    /**
     * A missing by object yields an empty name and avatar; the date sits at the end of the row and
     * is blank when date is 0 or missing.
     */
    private fun byline(p: JSONObject, sz: Int): View {
        val by = p.optJSONObject("by") ?: JSONObject()
        return LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(pic(by.optString("avatar"), sz))
            addView(kit.text(by.optString("name"), kit.base - 1, kit.text, kit.bold)
                .apply { setPadding(dp(10), 0, dp(10), 0); maxLines = 1 },
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(kit.text(timeText(p.optLong("date")), kit.base - 3.5f, kit.muted))
        }
    }

    /**
     * Inner comments are indented 22dp at the start edge and use a smaller byline picture than
     * posts.
     */
    private fun comment(c: JSONObject, gid: Int, post: Int, canWrite: Boolean, inner: Boolean = false, parent: Int = 0): View =
        LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            background = kit.round(kit.bg, 12)
            setPadding(dp(10), dp(8), dp(10), dp(8))
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                topMargin = dp(6); marginStart = if (inner) dp(22) else 0
            }
            addView(byline(c, 28))
            addView(kit.text(c.optString("text"), kit.base - 1f, kit.text)
                .apply { setPadding(0, dp(6), 0, 0); setTextIsSelectable(true) })
            if (canWrite)
                addView(kit.text("پاسخ", kit.base - 2.5f, Shell.RED, kit.bold).apply {
                    setPadding(0, dp(6), 0, 0)
                    setOnClickListener {
                        // a reply to an inner comment goes under its top comment
                        reply(gid, post, if (inner) parent else c.optInt("id"),
                            c.optJSONObject("by")?.optString("name") ?: "")
                    }
                })
        }

    /**
     * Opens a dialog and sends the reply through write(); on success the group reloads only if the
     * user is still on it.
     */
    private fun reply(gid: Int, post: Int, parent: Int, to: String) {
        val box = EditText(act).apply {
            hint = "پاسخ…"; minLines = 2; maxLines = 6
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
        val pad = FrameLayout(act).apply { setPadding(dp(18), dp(8), dp(18), 0); addView(box) }
        AlertDialog.Builder(act)
            .setTitle(if (to.isNotEmpty()) "پاسخ به $to" else "پاسخ")
            .setView(pad)
            .setPositiveButton("ارسال") { _, _ ->
                val t = box.text.toString().trim(); if (t.isEmpty()) return@setPositiveButton
                // The group id, text and post id are always sent; parent is added only when it is
                // positive, so 0 means a reply to the post itself.
                write(JSONObject().put("id", gid).put("text", t).put("post", post).apply {
                    if (parent > 0) put("parent", parent)
                }) { if (groupId == gid) group(gid) }
            }
            .setNegativeButton("انصراف", null)
            .show()
    }

    // ── small helpers: Persian digits, Jalali dates ──

    private fun fa(n: Int): String =
        String.format(Locale("fa"), "%,d", n)

    /**
     * Turns Unix seconds into a Persian-calendar string: a time of day for today, otherwise day
     * and month.
     */
    private fun timeText(unix: Long): String {
        // Zero or negative values mean no date, so the byline shows nothing.
        if (unix <= 0) return ""
        // The server sends seconds; Date and DateUtils work in milliseconds.
        val ms = unix * 1000
        val loc = ULocale("fa_IR@calendar=persian")
        // isToday uses the device time zone, so a post from late yesterday still shows as a date,
        // not a time.
        val fmt = if (DateUtils.isToday(ms))
            SimpleDateFormat("HH:mm", loc)
        else
            SimpleDateFormat("d MMMM", loc)
        return fmt.format(Date(ms))
    }
}
