/*
 * Builds a guide panel of collapsible sections and a dialog of version changes. Each section()
 * call adds a header row and a hidden bullet card. It registers the card and its chevron in bodies
 * under a "part|title" key and lists that key under its part in inPart. Header clicks and open()
 * both go through toggle(), which shows one card, collapses the other cards of the same part, then
 * scrolls the nearest ScrollView so the header sits near the top. Set into before building a
 * section, because the key is fixed from it at build time.
 */
package app.fendavel.phone.ui

import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class GuidePanel : Panel() {

    private val anchors = LinkedHashMap<String, View>()   // section title -> its header row
    private val partOf = HashMap<String, String>()        // section title -> the part it belongs to
    /**
     * Read only by section() when it forms a key, so changing it later does not move sections
     * already built.
     */
    private var into: String = "ps5"                      // part that newly built sections file under
    /**
     * open() searches this part before any other.
     */
    private var shown: String = "about"                   // the part currently shown
    private val bodies = HashMap<String, Pair<View, TextView>>() // "part|title" -> (card, chevron)
    private val inPart = HashMap<String, ArrayList<String>>() // part -> its section keys, so expanding one collapses its siblings

    /**
     * Adds one section through section(), with the first string as its title and the rest as
     * bullet lines, filed under the part currently in into.
     */
    private fun dub() {
        section(
            "\u062f\u0648\u0628\u0644\u0647\u0654 \u0641\u0627\u0631\u0633\u06cc",
            "\u06cc\u06a9\u06cc \u0627\u0632 \u062d\u0627\u0644\u062a\u200c\u0647\u0627\u06cc \u00ab\u0641\u0642\u0637 \u062f\u0648\u0628\u0644\u0647 \u0641\u0627\u0631\u0633\u06cc\u00bb \u06cc\u0627 \u00ab\u0632\u06cc\u0631\u0646\u0648\u06cc\u0633 \u0648 \u062f\u0648\u0628\u0644\u0647\u00bb \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u06cc\u062f.",
            "\u062f\u0631 \u0627\u06cc\u0646 \u062d\u0627\u0644\u062a\u060c \u062c\u0645\u0644\u0647\u0654 \u0641\u0627\u0631\u0633\u06cc \u0627\u0632 \u06af\u0648\u0634\u06cc \u0634\u0645\u0627 \u067e\u062e\u0634 \u0645\u06cc\u200c\u0634\u0648\u062f \u0648 \u062a\u0635\u0648\u06cc\u0631 \u0628\u0627\u0632\u06cc \u0647\u0645\u0686\u0646\u0627\u0646 \u0631\u0648\u06cc \u062a\u0644\u0648\u06cc\u0632\u06cc\u0648\u0646 \u0645\u06cc\u200c\u0645\u0627\u0646\u062f.",
            "\u062e\u06cc\u0644\u06cc \u0645\u0647\u0645: \u062f\u0631 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a GTA VI\u060c \u0639\u0644\u0627\u0648\u0647 \u0628\u0631 \u0632\u06cc\u0631\u0646\u0648\u06cc\u0633\u060c \u0628\u0627\u06cc\u062f \u06af\u0632\u06cc\u0646\u0647\u0654 \u00ab\u0646\u0645\u0627\u06cc\u0634 \u0646\u0627\u0645 \u06af\u0648\u06cc\u0646\u062f\u0647\u00bb (Speaker Names) \u0631\u0627 \u0647\u0645 \u0631\u0648\u0634\u0646 \u06a9\u0646\u06cc\u062f.",
            "\u062f\u0648\u0628\u0644\u0647 \u0641\u0642\u0637 \u0628\u0631\u0627\u06cc \u062c\u0645\u0644\u0647\u200c\u0647\u0627\u06cc\u06cc \u067e\u062e\u0634 \u0645\u06cc\u200c\u0634\u0648\u062f \u06a9\u0647 \u0646\u0627\u0645 \u06af\u0648\u06cc\u0646\u062f\u0647 \u062f\u0627\u0631\u0646\u062f\u060c \u062a\u0627 \u0635\u062f\u0627\u06cc \u0647\u0631 \u0634\u062e\u0635\u06cc\u062a \u0647\u0645\u06cc\u0634\u0647 \u062b\u0627\u0628\u062a \u0628\u0645\u0627\u0646\u062f. \u0628\u062f\u0648\u0646 \u0646\u0627\u0645 \u06af\u0648\u06cc\u0646\u062f\u0647\u060c \u062f\u0648\u0628\u0644\u0647 \u067e\u062e\u0634 \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.",
            "\u0628\u0647\u062a\u0631 \u0627\u0633\u062a \u06cc\u06a9 \u0647\u062f\u0641\u0648\u0646 \u0633\u06cc\u0645\u06cc \u06cc\u0627 \u0628\u0644\u0648\u062a\u0648\u062b \u0628\u0647 \u06af\u0648\u0634\u06cc \u0648\u0635\u0644 \u06a9\u0646\u06cc\u062f.",
            "\u062f\u0631 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a GTA VI \u0635\u062f\u0627\u06cc \u062f\u06cc\u0627\u0644\u0648\u06af\u200c\u0647\u0627 (Dialogue) \u0631\u0627 \u06a9\u0645 \u06a9\u0646\u06cc\u062f \u062a\u0627 \u0635\u062f\u0627\u06cc \u0641\u0627\u0631\u0633\u06cc \u0648 \u0627\u0646\u06af\u0644\u06cc\u0633\u06cc \u0631\u0648\u06cc \u0647\u0645 \u0646\u06cc\u0641\u062a\u0646\u062f.",
            "\u0644\u0648\u0633\u06cc\u0627 \u0648 \u062c\u06cc\u0633\u0648\u0646 \u0647\u0631\u06a9\u062f\u0627\u0645 \u0635\u062f\u0627\u06cc \u0645\u062e\u0635\u0648\u0635 \u062e\u0648\u062f\u0634\u0627\u0646 \u0631\u0627 \u062f\u0627\u0631\u0646\u062f \u0648 \u0628\u0642\u06cc\u0647\u0654 \u0634\u062e\u0635\u06cc\u062a\u200c\u0647\u0627 \u0647\u0645 \u0635\u062f\u0627\u06cc\u06cc \u062c\u062f\u0627 \u0648 \u0645\u062a\u0641\u0627\u0648\u062a \u0627\u0632 \u0627\u06cc\u0646 \u062f\u0648 \u062f\u0627\u0631\u0646\u062f.",
            "\u0647\u0631 \u062c\u0645\u0644\u0647 \u0641\u0642\u0637 \u06cc\u06a9 \u0628\u0627\u0631 \u0633\u0627\u062e\u062a\u0647 \u0645\u06cc\u200c\u0634\u0648\u062f \u0648 \u0628\u0631\u0627\u06cc \u0647\u0645\u0647 \u0630\u062e\u06cc\u0631\u0647 \u0645\u06cc\u200c\u0645\u0627\u0646\u062f.",
            "\u0627\u06af\u0631 \u062c\u0645\u0644\u0647\u200c\u0627\u06cc \u0628\u0631\u0627\u06cc \u0627\u0648\u0644\u06cc\u0646 \u0628\u0627\u0631 \u062a\u0648\u0633\u0637 \u06a9\u0633\u06cc \u062f\u06cc\u062f\u0647 \u0634\u0648\u062f \u0645\u0645\u06a9\u0646 \u0627\u0633\u062a \u0628\u06cc\u200c\u0635\u062f\u0627 \u0628\u0645\u0627\u0646\u062f\u060c \u0627\u0645\u0627 \u062f\u0641\u0639\u0647\u0654 \u0628\u0639\u062f \u0635\u062f\u0627 \u062e\u0648\u0627\u0647\u062f \u062f\u0627\u0634\u062a.",
            "\u0646\u0648\u0634\u062a\u0647\u200c\u0647\u0627\u06cc \u06a9\u0648\u062a\u0627\u0647 \u0648 \u062c\u0645\u0644\u0647\u200c\u0647\u0627\u06cc \u0645\u0646\u0648 \u062f\u0648\u0628\u0644\u0647 \u0646\u0645\u06cc\u200c\u0634\u0648\u0646\u062f\u061b \u062f\u0648\u0628\u0644\u0647 \u0641\u0642\u0637 \u0645\u062e\u0635\u0648\u0635 \u062f\u06cc\u0627\u0644\u0648\u06af\u200c\u0647\u0627 \u0627\u0633\u062a.",
            "\u0628\u0631\u0627\u06cc \u0627\u06cc\u0646\u06a9\u0647 \u0645\u0637\u0645\u0626\u0646 \u0634\u0648\u06cc\u062f \u062f\u0648\u0628\u0644\u0647 \u0631\u0648\u06cc \u06af\u0648\u0634\u06cc \u06a9\u0627\u0631 \u0645\u06cc\u200c\u06a9\u0646\u062f\u060c \u0646\u06cc\u0627\u0632\u06cc \u0628\u0647 \u067e\u0644\u06cc\u200c\u0627\u0633\u062a\u06cc\u0634\u0646 \u0646\u06cc\u0633\u062a\u061b \u062f\u0631 \u0628\u062e\u0634 \u062a\u0631\u062c\u0645\u0647 \u062f\u06a9\u0645\u0647\u0654 \u00ab\u0627\u0645\u062a\u062d\u0627\u0646 \u062f\u0648\u0628\u0644\u0647\u00bb \u0631\u0627 \u0628\u0632\u0646\u06cc\u062f \u062a\u0627 \u0633\u0647 \u062c\u0645\u0644\u0647\u0654 \u0646\u0645\u0648\u0646\u0647 \u067e\u062e\u0634 \u0634\u0648\u062f."
        )
    }

    // a dialog listing every version's changes, the installed one marked
    private fun showChanges() {
        val column = k.column()
        val title = k.text(
            "\u062a\u063a\u06cc\u06cc\u0631\u0627\u062a \u0646\u0633\u062e\u0647\u200c\u0647\u0627\u06cc \u0645\u062e\u062a\u0644\u0641",
            k.base + 1.0f, k.text, k.heavy
        )
        title.gravity = Gravity.CENTER
        column.addView(title)
        // Changes.list is walked in its own order; each entry is destructured into a version
        // string and its note lines and becomes one card below the centred title.
        for ((version, notes) in Changes.list) {
            // Only an entry whose version string equals "0.6.10" exactly gets the suffix on its
            // heading; if none matches, no card is marked.
            val current = version == "0.6.10"
            val heading = k.text(
                "\u0646\u0633\u062e\u0647\u0654 " + version + (if (current) " (\u0646\u0633\u062e\u0647\u0654 \u0634\u0645\u0627)" else ""),
                k.base - 0.5f, k.text, k.bold
            )
            // Notes are joined one per line, each with a bullet prefix; an empty notes list gives
            // an empty body under the heading.
            val body = k.muted(notes.joinToString("\n") { "\u2022 $it" }, true)
            body.setLineSpacing(0.0f, 1.3f)
            body.setPadding(0, k.dp(4), 0, 0)
            val card = k.card(14, heading, body)
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each card spans the column width and
            // wraps its height.
            val params = LinearLayout.LayoutParams(-1, -2)
            params.topMargin = k.dp(8)
            column.addView(card, params)
        }
        // Declared before the button so the close lambda can capture it; it stays null until
        // k.dialog returns, and the safe call makes an earlier click do nothing.
        var dialog: Dialog? = null
        val close = k.button("\u0628\u0633\u062a\u0646", true) { dialog?.dismiss() }
        val closeParams = LinearLayout.LayoutParams(-1, -2)
        closeParams.topMargin = k.dp(12)
        close.layoutParams = closeParams
        column.addView(close)
        // The column is wrapped in a ScrollView so a long change list scrolls inside the
        // fixed-size window.
        val scroll = ScrollView(h.act)
        scroll.addView(k.card(18, column))
        dialog = k.dialog(scroll)
        // Sizes the window after creation to 92% of the display width and 85% of its height,
        // truncated by toInt: a 1080 by 2400 pixel display gives 993 by 2040.
        dialog?.window?.setLayout(
            (h.act.resources.displayMetrics.widthPixels * 0.92).toInt(),
            (h.act.resources.displayMetrics.heightPixels * 0.85).toInt()
        )
        dialog?.show()
    }

    // expands the first section whose title starts with prefix, preferring the shown part
    fun open(prefix: String) {
        // An empty prefix would match every key, so it returns instead of opening an arbitrary
        // section.
        if (prefix.isEmpty()) return
        // The first pass matches only titles in the shown part; the second matches the text after
        // the first '|' in any part. With shown "about", prefix "Sup" hits "about|Support" before
        // "more|Super". Within one pass, the winner among several matches follows HashMap
        // iteration order, not build order. With no match, nothing happens.
        val key = bodies.keys.firstOrNull { it.startsWith("$shown|$prefix") }
            ?: bodies.keys.firstOrNull { it.substringAfter('|').startsWith(prefix) }
            ?: return
        // Forces open instead of flipping, so calling open() on an expanded section keeps it
        // expanded and still scrolls to it.
        toggle(key, true)
    }

    /**
     * A null want flips the current state; true or false forces it. A key missing from bodies is
     * ignored.
     */
    private fun toggle(key: String, want: Boolean? = null) {
        val (body, chevron) = bodies[key] ?: return
        val open = want ?: (body.visibility != View.VISIBLE)
        if (open) {
            // Opening collapses every other key listed for the same part (the text before the
            // first '|'), so at most one card per part stays expanded; other parts are untouched.
            for (other in inPart[key.substringBefore('|')] ?: ArrayList()) {
                if (other == key) continue
                val (otherBody, otherChevron) = bodies[other] ?: continue
                otherBody.visibility = View.GONE
                otherChevron.text = "\u25be"
            }
        }
        body.visibility = if (open) View.VISIBLE else View.GONE
        chevron.text = if (open) "\u25b4" else "\u25be"
        if (open) {
            val group = body.parent as? ViewGroup
            if (group != null) {
                // Relies on the header sitting directly before its body in the same parent. If the
                // body is not in the group, indexOfChild gives -1, getChildAt(-2) returns null,
                // and the scroll is skipped.
                val header = group.getChildAt(group.indexOfChild(body) - 1)
                if (header != null) {
                    // scroll the enclosing ScrollView so the opened section's header sits near the top
                    body.post {
                        // Runs after the visibility change has been laid out, so the tops read
                        // below are current; without a ScrollView ancestor the post returns and
                        // nothing scrolls.
                        var scroller = header.parent as? View
                        while (scroller != null && scroller !is ScrollView) {
                            scroller = scroller.parent as? View
                        }
                        val scroll = scroller as? ScrollView ?: return@post
                        // Sums each view's top up the parent chain to the ScrollView, giving the
                        // header's offset in the scroll content; a header at top 300 inside a
                        // column at top 40 gives 340.
                        var top = 0
                        var v: View? = header
                        while (v != null && v !== scroll) {
                            top += v.top
                            v = v.parent as? View
                        }
                        // Leaves a small gap above the header and clamps at 0, so a header near
                        // the start never asks for a negative scroll.
                        scroll.smoothScrollTo(0, maxOf(0, top - k.dp(8)))
                    }
                }
            }
        }
    }

    // a collapsible section: a header row with a chevron, and a hidden card of bullet lines
    private fun section(title: String, vararg lines: String) {
        // The chevron is kept with the card in bodies so toggle() can swap its glyph.
        val chevron = k.text("\u25be", k.base + 2.0f, k.muted, k.bold)
        val header = LinearLayout(h.act)
        header.orientation = LinearLayout.HORIZONTAL
        header.gravity = Gravity.CENTER_VERTICAL
        header.background = k.round(k.panel, 14, k.line, 1)
        header.setPadding(k.dp(14), k.dp(12), k.dp(14), k.dp(12))
        // Zero width with weight 1 lets the title take all space the chevron leaves, keeping the
        // chevron at the row's end.
        header.addView(k.text(title, k.base, k.text, k.bold), LinearLayout.LayoutParams(0, -2, 1.0f))
        header.addView(chevron, LinearLayout.LayoutParams(-2, -2))
        val params = LinearLayout.LayoutParams(-1, -2)
        params.topMargin = k.dp(8)
        header.layoutParams = params
        // Fixed from into at this moment, so the section stays in that part even if into changes
        // later.
        val key = "$into|$title"
        header.setOnClickListener { toggle(key) }
        // For a repeated title, putIfAbsent keeps the first header and part, while bodies keeps
        // the latest card under the same key and inPart lists the key a second time.
        anchors.putIfAbsent(title, header)
        partOf.putIfAbsent(title, into)
        inPart.getOrPut(into) { ArrayList() }.add(key)
        // The header is put immediately before its body; toggle() expects the header as the body's
        // previous sibling in the same parent.
        put(header)
        val column = k.column()
        for (line in lines) {
            val row = k.text("\u2022  $line", k.base - 0.5f, k.text)
            row.setLineSpacing(0.0f, 1.35f)
            row.setPadding(0, k.dp(4), 0, k.dp(4))
            column.addView(row, LinearLayout.LayoutParams(-1, -2))
        }
        val body = k.card(14, column)
        // Starts collapsed, matching the collapsed chevron glyph, so a click with no want opens it
        // the first time.
        body.visibility = View.GONE
        bodies[key] = body to chevron
        put(body)
    }

    private companion object {
        /**
         * Names the parts "about", "support", "poll" and "more"; "about" is also the initial value
         * of shown.
         */
        val APP_PARTS: Set<String> = setOf("about", "support", "poll", "more")
    }
}
