/*
 * Builds the private-messages UI inside one FrameLayout and swaps it whole on every move: screen()
 * clears the frame and adds a header, and each caller then attaches its own scrolling body.
 * Navigation runs between the thread list, the block list, the friend picker, a compose form and a
 * single thread. The threadId field records which of these is showing, so refresh() and back() can
 * redraw or step out. All data arrives through Api.post callbacks. Each callback first hands a 401
 * to loggedOut, then replaces its loading note with rows or an error note, and any block or reply
 * re-fetches the affected screen rather than patching rows.
 */
package app.fendavel.phone.ui

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.icu.text.SimpleDateFormat
import android.icu.util.ULocale
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * Private messages: thread list, a conversation view, sending a reply,
 * blocking, and starting a new conversation with one of your friends.
 */
class Messages(
    private val act: Activity,
    private val k: Kit,
    private val loggedOut: () -> Unit,
) {
    /**
     * Root container the host shows; screen() removes all its children on every navigation, so one
     * screen's views never sit beside another's.
     */
    val view = FrameLayout(act).apply { setBackgroundColor(k.bg) }

    /**
     * Positive values are a real thread id. friends() sets 0 and compose() leaves it unchanged.
     */
    private var threadId = 0          // 0 = thread list; -1 = blocked-users list
    /**
     * 1-based page of the thread list; load() multiplies it by 20 to decide whether more threads
     * remain, and list() resets it to 1.
     */
    private var page = 1
    /**
     * Header title of the open thread, kept so refresh() can reopen it with the same header.
     */
    private var lastTitle = ""

    private fun dp(v: Int) = k.dp(v)

    /**
     * The oval background sits behind the picture, and clipToOutline clips the image to that oval;
     * size is in dp.
     */
    private fun circle(url: String, size: Int) = ImageView(act).apply {
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(k.line) }
        clipToOutline = true
        scaleType = ImageView.ScaleType.CENTER_CROP
        layoutParams = LinearLayout.LayoutParams(dp(size), dp(size))
        Api.picture(url, this)
    }

    /** Replace the screen with a header (back arrow, title, optional
     *  action button). Returns the outer column and a body column that
     *  the caller attaches itself. */
    private fun screen(
        title: String,
        backTo: (() -> Unit)?,
        action: Pair<String, () -> Unit>? = null,
    ): Pair<LinearLayout, LinearLayout> {
        // Clearing first means only one screen exists at a time.
        view.removeAllViews()
        val head = LinearLayout(act).apply {
            // Right-to-left puts the back arrow and title on the right side and the action button
            // on the left.
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL
            setBackgroundColor(k.panel); setPadding(dp(14), dp(12), dp(14), dp(12))
        }
        // Only root screens such as the thread list pass null, and they get no arrow.
        if (backTo != null) {
            head.addView(k.text("→", k.base + 4, k.text, k.bold).apply {
                setPadding(0, 0, dp(14), 0); setOnClickListener { backTo() }
            })
        }
        // Zero width with weight 1 lets the title take the leftover space and pushes any action
        // button to the far end.
        head.addView(k.text(title, k.base + 1.5f, k.text, k.heavy).apply { maxLines = 1 },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (action != null) head.addView(TextView(act).apply {
            text = action.first; textSize = 14f; setTextColor(Color.WHITE); paint.isFakeBoldText = true
            background = GradientDrawable().apply { setColor(Shell.RED); cornerRadius = dp(14).toFloat() }
            setPadding(dp(14), dp(7), dp(14), dp(7))
            setOnClickListener { action.second() }
        })
        val body = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL; setPadding(dp(12), dp(8), dp(12), dp(16)) }
        // The column every caller extends. The header is added first, so it is always child 0;
        // thread() relies on this to add its block button.
        val box = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        box.addView(head, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The -1 height is MATCH_PARENT, so weighted children of box share the full screen height.
        view.addView(box, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, -1))
        return box to body
    }

    /**
     * Centered, top-padded muted text for loading, empty and error states. It only appends, so
     * callers clear the column first when it must replace earlier content.
     */
    private fun note(body: LinearLayout, s: String) {
        body.addView(k.muted(s).apply { gravity = Gravity.CENTER; setPadding(0, dp(40), 0, 0) }, LinearLayout.LayoutParams(-1, -2))
    }

    /** Re-draw whatever the messages tab is currently showing (the thread
     *  itself, if one is open). */
    fun refresh() { if (threadId > 0) thread(threadId, lastTitle) else list() }

    /** Steps back to the conversation list. Returns `false` when already
     *  at the list. */
    fun back(): Boolean {
        // Any screen that left threadId at 0, including the friend picker and compose form, counts
        // as the list here, so back() reports false from them too.
        if (threadId == 0) return false
        list()
        return true
    }

    // ── thread list ────────────────────────────────────────────────────────

    fun list() {
        // Resetting page keeps load()'s paging arithmetic starting from page one every time the
        // list is opened.
        threadId = 0; page = 1
        // The header action opens the friend picker to start a new conversation.
        val (box, body) = screen("پیام\u200cها", null, "+ پیام جدید" to { friends() })
        // Height 0 with weight 1 makes the scroll area fill whatever the header and the link
        // leave.
        box.addView(ScrollView(act).apply { addView(body) }, LinearLayout.LayoutParams(-1, 0, 1f))
        // Inserted at index 1, between the header and the scroll area, so the blocked-users link
        // stays pinned under the header.
        box.addView(k.text("کاربران مسدود\u200cشده ›", k.base - 1.5f, k.muted).apply {
            gravity = Gravity.START
            setPadding(dp(16), dp(8), dp(16), dp(4))
            setOnClickListener { blocked() }
        }, 1, LinearLayout.LayoutParams(-1, -2))
        note(body, "در حال دریافت…")
        // first=true makes load() clear the loading note before drawing rows.
        load(body, true)
    }

    /** The user's block list. */
    private fun blocked() {
        // With -1, refresh() redraws the list rather than a thread, and back() returns to the
        // list.
        threadId = -1
        val (box, inner) = screen("کاربران مسدود\u200cشده", { list() })
        box.addView(ScrollView(act).apply { addView(inner) }, LinearLayout.LayoutParams(-1, 0, 1f))
        note(inner, "در حال دریافت…")
        Api.post(act, "blocked", JSONObject()) { code, j ->
            if (code == 401) return@post loggedOut()
            // The explanatory note is drawn for every response, including errors, because it comes
            // before the code check.
            inner.removeAllViews()
            inner.addView(k.muted(
                "کسی را که مسدود کنید نه به شما پیام می\u200cدهد و نه شما به او؛ همین فهرست در سایت (تنظیمات › مسدودها) هم هست.", true
            ).apply { setPadding(dp(4), dp(4), dp(4), dp(10)) })
            // A missing array counts as empty; it is read before the code check but only used on
            // success.
            val people = j?.optJSONArray("people") ?: JSONArray()
            // The server message wins; an absent or empty message falls back to the generic
            // failure text.
            if (code != 200) { note(inner, j?.optString("message").orEmpty().ifEmpty { "فهرست باز نشد." }); return@post }
            if (people.length() == 0) { note(inner, "کسی را مسدود نکرده\u200cاید."); return@post }
            for (i in 0 until people.length()) {
                val p = people.getJSONObject(i)
                inner.addView(LinearLayout(act).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    layoutDirection = View.LAYOUT_DIRECTION_RTL; setPadding(dp(4), dp(8), dp(4), dp(8))
                    addView(circle(p.optString("avatar"), 40))
                    addView(k.text(p.optString("name"), k.base, k.text, k.bold).apply { setPadding(dp(10), 0, dp(10), 0) },
                        LinearLayout.LayoutParams(0, -2, 1f))
                    // Unblocking always passes false, and success re-fetches the whole list, so
                    // the row disappears only once the server confirms.
                    addView(k.button("رفع مسدودی") { setBlock(p.optInt("id"), p.optString("name"), false) { blocked() } })
                }, LinearLayout.LayoutParams(-1, -2))
            }
        }
    }

    /** Confirm, then block/unblock. */
    private fun setBlock(id: Int, name: String, block: Boolean, done: () -> Unit) {
        val msg = if (block)
            "«$name» مسدود شود؟ دیگر نه او می\u200cتواند به شما پیام بدهد و نه شما به او، تا وقتی مسدودی را بردارید."
        else "«$name» از فهرست مسدودها برداشته شود؟"
        // Nothing is sent until the positive button is tapped; the negative button only closes the
        // dialog.
        AlertDialog.Builder(act)
            .setMessage(msg)
            .setPositiveButton(if (block) "مسدود کن" else "بردار") { _, _ ->
                Api.post(act, "block", JSONObject().put("user_id", id).put("block", if (block) 1 else 0)) { code, j ->
                    if (code == 401) return@post loggedOut()
                    // This msg shadows the dialog text above. The toast shows the server message
                    // on success and failure alike, with a fallback when the body or message is
                    // missing.
                    val msg = j?.optString("message")?.ifEmpty { null } ?: "انجام نشد."
                    Toast.makeText(act, msg, Toast.LENGTH_LONG).show()
                    // done runs only on 200, so callers redraw only after a confirmed change.
                    if (code == 200) done()
                }
            }
            .setNegativeButton("نه", null).show()
    }

    /**
     * Appends one page of threads to body. The first load clears the loading note. On later pages,
     * the click on the previous more button has already removed it, so new rows follow the old
     * ones.
     */
    private fun load(body: LinearLayout, first: Boolean) {
        Api.post(act, "list", JSONObject().put("page", page)) { code, j ->
            if (code == 401) return@post loggedOut()
            if (first) clear(body)
            // With no body, a code of 0 or below is passed to Api.failText for its wording; any
            // other code is shown as a number.
            if (j == null) { note(body, if (code <= 0) Api.failText(code) else "پیام\u200cها باز نشد (کد $code)."); return@post }
            val threads = j.optJSONArray("threads") ?: JSONArray()
            // The empty message applies only to page one; an empty later page just adds nothing.
            if (first && threads.length() == 0) { note(body, "هنوز پیامی ندارید."); return@post }

            for (i in 0 until threads.length()) body.addView(row(threads.getJSONObject(i)))
            val total = j.optInt("total")
            // With total 45: page 1 gives 20 < 45 and page 2 gives 40 < 45, so the button appears
            // twice. Page 3 gives 60, so it stops.
            if (page * 20 < total) {
                body.addView(k.button("بیشتر") {
                    // At click time the button is the last child, so removing the last view
                    // removes exactly the button before the next page appends.
                    body.removeViewAt(body.childCount - 1)
                    page++; load(body, false)
                }.apply { layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) } })
            }
        }
    }

    // ── new conversation: pick a friend ────────────────────────────────────

    private fun friends() {
        // Setting 0 makes back() report false here. The header arrow still returns explicitly
        // through list().
        threadId = 0
        val (box, inner) = screen("پیام جدید به…", { list() })
        // Filters the already-drawn friend rows in place.
        val searchBox = EditText(act).apply {
            hint = "جستجوی دوستان"; setTextColor(k.text); setHintTextColor(k.muted); textSize = 15f
            background = k.round(k.panel, 14, k.line, 1); setPadding(dp(14), dp(10), dp(14), dp(10))
        }
        // Placed between the header and the scroll area, so the search field stays fixed while
        // rows scroll.
        box.addView(searchBox, LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(12), dp(10), dp(12), 0) })
        box.addView(ScrollView(act).apply { addView(inner) }, LinearLayout.LayoutParams(-1, 0, 1f))
        note(inner, "در حال دریافت…")
        Api.post(act, "friends", JSONObject()) { code, j ->
            if (code == 401) return@post loggedOut()
            clear(inner)
            // A failed request and an empty list both yield zero rows. The note tells them apart
            // only by whether a body came back.
            val list = j?.optJSONArray("friends") ?: JSONArray()
            if (list.length() == 0) {
                note(inner, if (j == null)
                    "دوستان باز نشد؛ اینترنت را بررسی کنید."
                else
                    "هنوز دوستی در گیمفا ندارید. از پروفایل کاربرها درخواست دوستی بفرستید.")
                return@post
            }
            // Each row is kept with its lowercased name, so filtering never rereads the JSON.
            val rows = ArrayList<Pair<String, LinearLayout>>()
            for (i in 0 until list.length()) {
                val f = list.getJSONObject(i)
                val r = LinearLayout(act).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(10), dp(10), dp(10), dp(10))
                    background = k.round(k.panel, 14)
                    layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) }
                    addView(circle(f.optString("avatar"), 40))
                    addView(k.text(f.optString("name"), k.base, k.text, k.bold).apply { setPadding(dp(12), 0, dp(12), 0) },
                        LinearLayout.LayoutParams(0, -2, 1f))
                    // Opens the compose form; this id becomes the to field of the new message.
                    setOnClickListener { compose(f.optInt("id"), f.optString("name")) }
                }
                rows.add(f.optString("name").lowercase() to r)
                inner.addView(r)
            }
            // Show or hide each row in place rather than re-drawing.
            searchBox.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(q: Editable?) {
                    // Trimmed, lowercased substring match, so "ab" shows both "Abc" and "Cab". An
                    // empty or all-space query shows every row.
                    val query = q?.toString().orEmpty().trim().lowercase()
                    for ((name, r) in rows) r.visibility = if (query.isEmpty() || name.contains(query)) View.VISIBLE else View.GONE
                }
            })
        }
    }

    /**
     * Starts a conversation with one friend and, on success, jumps straight into the new thread.
     * threadId is left as the picker set it.
     */
    private fun compose(to: Int, name: String) {
        // Back returns to the picker, which fetches the friend list again.
        val (box, col) = screen("پیام به $name", { friends() })
        box.addView(ScrollView(act).apply { addView(col) }, LinearLayout.LayoutParams(-1, 0, 1f))

        val input = EditText(act).apply {
            hint = "پیام…"; setTextColor(k.text); setHintTextColor(k.muted); textSize = 15f
            minLines = 3; gravity = Gravity.TOP or Gravity.START
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            background = k.round(k.panel, 14, k.line, 1); setPadding(dp(14), dp(12), dp(14), dp(12))
        }
        col.addView(input, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
        col.addView(k.button("ارسال", true) {
            val text = input.text.toString().trim()
            // Blank or all-space text sends nothing.
            if (text.isEmpty()) return@button
            Api.post(act, "new", JSONObject().put("to", to).put("text", text)) { code, j ->
                if (code == 401) return@post loggedOut()
                // A missing body or thread field gives 0, which counts as failure even when the
                // code is 200.
                val tid = j?.optInt("thread") ?: 0
                if (code == 200 && tid > 0) thread(tid, name)
                else Toast.makeText(act, j?.optString("message").orEmpty().ifEmpty { "پیام فرستاده نشد." }, Toast.LENGTH_LONG).show()
            }
        }.apply { layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) } })
    }

    // ── one row in the list ────────────────────────────────────────────────

    private fun row(t: JSONObject): View {
        // "with" holds the named participants, joined by the Persian comma. "others" counts the
        // rest and is appended as a count only when above 0.
        val people = t.optJSONArray("with") ?: JSONArray()
        val names = (0 until people.length()).joinToString("، ") { people.getJSONObject(it).optString("name") }
        val others = t.optInt("others")
        // The if expression is added to names, so names with others 0 stay unchanged. If there are
        // no people, the title is empty and the fallback label is shown instead.
        val title = names + if (others > 0) " و ${t.optInt("others")} نفر" else ""
        val unread = t.optInt("unread")

        // The avatar comes from the first listed person; with none, an empty URL is passed to
        // Api.picture.
        val first = if (people.length() > 0) people.getJSONObject(0) else null
        val avatarView = circle(first?.optString("avatar").orEmpty(), 46)

        val text = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12), 0, dp(12), 0) }
        val topRow = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
        // Unread threads get the heavier title weight, and their excerpt uses the normal text
        // colour instead of muted.
        topRow.addView(k.text(title.ifEmpty { "گفتگو" }, k.base, k.text, if (unread > 0) k.heavy else k.bold).apply { maxLines = 1 },
            LinearLayout.LayoutParams(0, -2, 1f))
        topRow.addView(k.text(timeLabel(t.optLong("date")), k.base - 3, k.muted))
        text.addView(topRow)
        text.addView(k.text(t.optString("excerpt"), k.base - 1.5f, if (unread > 0) k.text else k.muted).apply { maxLines = 2 })

        val row = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(10), dp(12), dp(10), dp(12))
            // The unread state also switches the row background.
            background = k.round(if (unread > 0) k.accentSoft else k.panel, 14)
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) }
            addView(avatarView)
            addView(text, LinearLayout.LayoutParams(0, -2, 1f))
            // Badge with the unread count, added only when it is above 0.
            if (unread > 0) addView(TextView(act).apply {
                this.text = unread.toString(); textSize = 11f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
                background = GradientDrawable().apply { setColor(Shell.RED); cornerRadius = dp(11).toFloat() }
                setPadding(dp(7), dp(1), dp(7), dp(1))
            })
            // Passes the built title so the thread header matches the row; thread() substitutes
            // the fallback when it is empty.
            setOnClickListener { thread(t.optInt("id"), title) }
        }
        return row
    }

    // ── thread view ────────────────────────────────────────────────────────

    fun thread(id: Int, title: String) {
        // Recorded so refresh() reopens this same thread with the same title.
        threadId = id; lastTitle = title
        val (box, inner) = screen(title.ifEmpty { "گفتگو" }, { list() })
        // Kept so drawThread can scroll to the newest message after painting.
        val scroll = ScrollView(act).apply { addView(inner) }
        box.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))

        // Reply bar, below the scrollable body.
        val input = EditText(act).apply {
            hint = "پیام…"; setTextColor(k.text); setHintTextColor(k.muted); textSize = 15f
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            maxLines = 5
            background = k.round(k.bg, 18, k.line, 1); setPadding(dp(14), dp(10), dp(14), dp(10))
        }
        val send = TextView(act).apply {
            text = "ارسال"; textSize = 15f; setTextColor(Color.WHITE); paint.isFakeBoldText = true
            gravity = Gravity.CENTER
            background = GradientDrawable().apply { setColor(Shell.RED); cornerRadius = dp(18).toFloat() }
            setPadding(dp(16), dp(10), dp(16), dp(10))
        }
        val bar = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL
            setBackgroundColor(k.panel); setPadding(dp(10), dp(8), dp(10), dp(8))
            addView(input, LinearLayout.LayoutParams(0, -2, 1f))
            addView(send, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(8) })
        }
        // Added after the weighted scroll area, so the reply bar sits at the bottom.
        box.addView(bar, LinearLayout.LayoutParams(-1, -2))

        // Shown in place of the reply bar when the server sends a send_note.
        val note = k.muted("", true).apply {
            gravity = Gravity.CENTER; visibility = View.GONE; setBackgroundColor(k.panel)
            setPadding(dp(14), dp(12), dp(14), dp(12))
        }
        box.addView(note, LinearLayout.LayoutParams(-1, -2))

        // Block/unblock toggle, placed in the header.
        val block = TextView(act).apply {
            textSize = 13f; setTextColor(k.text); visibility = View.GONE
            background = k.round(k.bg, 14, k.line, 1); setPadding(dp(12), dp(6), dp(12), dp(6))
        }
        (box.getChildAt(0) as? LinearLayout)?.addView(block)

        // this.note is needed because the local note view shadows the method.
        this.note(inner, "در حال دریافت…")
        send.setOnClickListener {
            val text = input.text.toString().trim()
            if (text.isEmpty()) return@setOnClickListener
            // Disabled during the request to stop duplicate sends. It is re-enabled first in the
            // callback, so every outcome, even 401, restores it.
            send.isEnabled = false; send.alpha = .5f
            Api.post(act, "reply", JSONObject().put("id", id).put("text", text)) { code, j ->
                send.isEnabled = true; send.alpha = 1f
                if (code == 401) return@post loggedOut()
                // On success the input is cleared and the whole thread re-fetched, so the reply
                // appears as the server stored it.
                if (code == 200) { input.setText(""); drawThread(id, inner, block, note, bar, scroll) }
                else Toast.makeText(act, j?.optString("message").orEmpty().ifEmpty { "پیام فرستاده نشد." }, Toast.LENGTH_LONG).show()
            }
        }
        // Initial fetch; the send listener reuses the same views, so later repaints happen in
        // place.
        drawThread(id, inner, block, note, bar, scroll)
    }

    /** Pull the conversation and paint it into `inner`. */
    private fun drawThread(id: Int, inner: LinearLayout, block: TextView, note: TextView, bar: LinearLayout, scroll: ScrollView) {
        // Each call clears inner and repaints. It also reassigns the block button's label and
        // listener, so repaints after blocking or replying keep only the current listener.
        Api.post(act, "thread", JSONObject().put("id", id)) { code, j ->
            if (code == 401) return@post loggedOut()
            clear(inner)
            // Any non-200 code or missing body shows the server message or a fallback, and leaves
            // the block button and reply bar as they were.
            if (j == null || code != 200) { this.note(inner, j?.optString("message").orEmpty().ifEmpty { "گفتگو باز نشد." }); return@post }

            // Participants by id, for naming senders in group threads.
            val people = HashMap<Int, JSONObject>()
            j.optJSONArray("people")?.let { arr ->
                for (i in 0 until arr.length()) arr.getJSONObject(i).let { people[it.optInt("id")] = it }
            }
            val messages = j.optJSONArray("messages") ?: JSONArray()
            // More than two participants counts as a group. Two means the user and one other, so
            // sender names appear only once a third person is present.
            val group = people.size > 2
            for (i in 0 until messages.length()) inner.addView(bubble(messages.getJSONObject(i), people, group))

            // The other participants that may be blocked.
            val me = j.optInt("me")
            // Drops the user's own entry by the me id and anyone the server marks as not
            // blockable. The thread-level can_block flag must also be true.
            val others = people.values.filter { it.optInt("id") != me && it.optBoolean("can_block") }
            if (j.optBoolean("can_block") && others.isNotEmpty()) {
                block.visibility = View.VISIBLE
                // One candidate toggles directly; several are offered as a list.
                val toggle = others.singleOrNull()
                // With several candidates toggle is null, so the label reads as block. The dialog
                // then words each person by their own blocked flag.
                block.text = if (toggle?.optBoolean("blocked") == true) "رفع مسدودی" else "مسدود کردن"
                block.setOnClickListener {
                    // Each choice inverts that person's current blocked flag, and success repaints
                    // the thread so labels and the send note update.
                    if (toggle != null) setBlock(toggle.optInt("id"), toggle.optString("name"), !toggle.optBoolean("blocked")) { drawThread(id, inner, block, note, bar, scroll) }
                    else AlertDialog.Builder(act)
                        .setItems(others.map { (if (it.optBoolean("blocked")) "رفع مسدودی «" else "مسدود کردن «") + it.optString("name") + "»" }.toTypedArray()) { _, i ->
                            val other = others[i]
                            setBlock(other.optInt("id"), other.optString("name"), !other.optBoolean("blocked")) { drawThread(id, inner, block, note, bar, scroll) }
                        }.show()
                }
            }

            // A non-empty send_note hides the reply bar and shows the note; an empty or missing
            // one restores the bar. A repaint after unblocking can therefore bring the bar back.
            val sendNote = j.optString("send_note")
            note.text = sendNote
            note.visibility = if (sendNote.isEmpty()) View.GONE else View.VISIBLE
            bar.visibility = if (sendNote.isEmpty()) View.VISIBLE else View.GONE
            // Posted so the scroll runs after layout has measured the new bubbles, not against the
            // column's old height.
            scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
        }
    }

    /** One message bubble; the user's own messages are red. */
    private fun bubble(m: JSONObject, people: Map<Int, JSONObject>, group: Boolean): View {
        val mine = m.optBoolean("mine")
        val box = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            background = k.round(if (mine) Shell.RED else k.panel, 16)
            setPadding(dp(12), dp(8), dp(12), dp(8))
        }
        // Group threads name the sender of each received message.
        if (group && !mine) {
            // A sender missing from people still gets a label, but with an empty name.
            val p = people[m.optInt("sender")]
            val name = p?.optString("name").orEmpty()
            box.addView(k.text(name, k.base - 2.5f, Shell.RED, k.bold))
        }
        box.addView(k.text(m.optString("text"), k.base, if (mine) Color.WHITE else k.text).apply { setTextIsSelectable(true) })
        // The timestamp on own messages is white at alpha 200 of 255, so it reads dimmer than the
        // message text.
        box.addView(k.text(timeLabel(m.optLong("date")), k.base - 4f, if (mine) Color.argb(200, 255, 255, 255) else k.muted).apply { gravity = Gravity.END })

        return LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            // The row inherits right-to-left from the body, so START is the right side: own
            // messages sit right, others left. The 48dp margin on the far side keeps bubbles from
            // spanning the full width.
            gravity = if (mine) Gravity.START else Gravity.END
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) }
            addView(box, LinearLayout.LayoutParams(-2, -2).apply { if (mine) marginEnd = dp(48) else marginStart = dp(48) })
        }
    }

    /** Persian clock time, or the Persian date for anything not today. */
    private fun timeLabel(unix: Long): String {
        // Zero or negative values, including a missing date read as 0, give an empty label.
        if (unix <= 0) return ""
        // Dates arrive in seconds and are multiplied to milliseconds for DateUtils and Date.
        val ms = unix * 1000
        // The calendar keyword makes ICU format days and month names in the Persian calendar.
        val fa = ULocale("fa_IR@calendar=persian")
        // Messages from today show a 24-hour clock such as 14:05. Older ones show day and month
        // name, with no year.
        val fmt = if (DateUtils.isToday(ms)) SimpleDateFormat("HH:mm", fa) else SimpleDateFormat("d MMMM", fa)
        return fmt.format(Date(ms))
    }

    /**
     * Named wrapper so callbacks read as clearing a column before redrawing it.
     */
    private fun clear(g: ViewGroup) = g.removeAllViews()
}
