/*
 * Builds the tab that lists a game's own pages as translation switches, followed by two font
 * pickers. refresh clears the view and adds the lock note and headings. It then fetches the game's
 * page options on the IO side and parses them as JSON, and hands the result to draw on the UI
 * thread. Each switch state is kept in the profile options' "more" object under the option's id.
 * Font choices are written straight into the profile options, which are then marked as touched.
 */
package app.fendavel.phone.ui

import android.widget.LinearLayout
import app.fendavel.phone.App
import org.json.JSONArray
import org.json.JSONObject

class PagesPanel(h: Host) : Panel(h) {

    override fun refresh() {
        view.removeAllViews()
        lockNote()?.let(::add)
        add(k.h3(T("Game pages")))
        add(k.muted(T("The game's own pages that get a hand-made translation, in the game's look.")))
        val game = cfg.profileGame()
        val box = k.column().also(::add)
        // the page script is read off the UI thread, then drawn on it
        h.io {
            // Any exception from fetching or parsing turns into null, which draw treats the same
            // as a missing script.
            val script = try { App.core.pageOptions(game)?.let(::JSONObject) } catch (e: Exception) { null }
            h.ui { draw(box, script, game) }
        }
    }

    // option names arrive as {code: text} or as a bare string
    private fun scriptText(v: Any?): String = when (v) {
        is String -> v
        is org.json.JSONObject -> v.optString(T.code).ifEmpty { v.optString("en") }
            .ifEmpty { v.keys().asSequence().firstOrNull()?.let { v.optString(it) } ?: "" }
        else -> ""
    }

    /**
     * Clears the box first, so a repeated refresh replaces the cards instead of stacking them.
     */
    private fun draw(box: LinearLayout, script: org.json.JSONObject?, game: String) {
        box.removeAllViews()
        val pages = script?.optJSONArray("pages")
        // no known pages: a note instead of the switches
        if (script == null || pages == null || pages.length() == 0) {
            box.addView(k.callout(
                if (script == null)
                    T("The game pages' switches come to the phone app with an update. The pages themselves are translated as on the PC.")
                else T("{game}'s own pages aren't known yet, so none are translated for now. Subtitles and the read areas work as usual.", "game" to cfg.gameName(game))
            ).apply { layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(12) } })
            // The font card appears with the update note only; when a script exists but lists no
            // pages, the method returns without it.
            if (script == null) fontsCard(box)
            return
        }
        val opts = cfg.profileOpts()
        // A missing "more" object is created and stored in the profile options, so later toggles
        // land in the object that gets saved.
        val more = opts.optJSONObject("more") ?: org.json.JSONObject().also { opts.put("more", it) }
        val options = script.optJSONArray("options") ?: JSONArray()
        for (i in 0 until options.length()) {
            val o = options.getJSONObject(i)
            val id = o.optString("id")
            // A saved choice beats the script's default, e.g. "on": true with more[id] = false
            // draws the switch off.
            val on = if (more.has(id)) more.optBoolean(id) else o.optBoolean("on")
            val sw = k.switch(scriptText(o.opt("name")).ifEmpty { id }, on) {
                // Records the choice, updates the shown state for this page id and marks the
                // profile options as changed.
                more.put(id, it)
                cfg.setShown("page", id, it)
                cfg.touched("profile_opts")
            }
            val card = k.card(12, sw)
            // An empty description becomes null, so no muted line is added for it.
            val about = scriptText(o.opt("about")).ifEmpty { null }
            if (about != null) card.addView(k.muted(about, true))
            card.layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(10) }
            box.addView(card)
        }
        fontsCard(box)
    }

    // fonts for the translated pages' titles and their reason and button text
    private fun fontsCard(box: LinearLayout) {
        val o = cfg.profileOpts()
        // Falls back to Lalezar for titles and Tajawal for text when the profile has no saved
        // choice.
        val titleSel = k.select(Fonts.options(null), o.optString("title_font", "Lalezar"),
            T("Title font"), { Fonts.face(k, it) }) { o.put("title_font", it); cfg.touched("profile_opts") }
        val textSel = k.select(Fonts.options(null), o.optString("text_font", "Tajawal"),
            T("Reason and button font"), { Fonts.face(k, it) }) { o.put("text_font", it); cfg.touched("profile_opts") }
        val card = k.card(12, k.field(T("Title font"), titleSel), k.field(T("Reason and button font"), textSel))
        // For a locked profile the pickers stay visible but are disabled and dimmed to half
        // opacity.
        if (cfg.locked()) for (x in listOf(titleSel, textSel)) { x.setEnabled(false); x.alpha = 0.5f }
        card.layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(10) }
        box.addView(card)
    }
}
