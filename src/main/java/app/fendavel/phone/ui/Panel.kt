/*
 * Base for a screen tab: it owns a vertical layout that subclasses fill through add and redraw in
 * refresh. It reaches the host's Kit and Cfg through getters. Its lifecycle hooks do nothing
 * unless a subclass overrides them.
 */
package app.fendavel.phone.ui

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import app.fendavel.phone.R
import org.json.JSONObject

// One of the screen's tabs.
abstract class Panel(val h: Host) {
    val view: LinearLayout = LinearLayout(h.act).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Read from the host on every access and not cached in the panel.
     */
    val k: Kit get() = h.k
    val cfg: Cfg get() = h.cfg
    fun add(v: View) { view.addView(v) }

    open fun refresh() {}
    open fun tick() {}
    open fun close() {}
    open fun focused() {}
    open fun lines() {}
    open fun result(requestCode: Int, resultCode: Int, data: Intent?) {}

    // A note that the active built-in profile can't be changed, with a button to copy it.
    // Null when it's yours to edit.
    fun lockNote(): View? {
        if (!cfg.locked()) return null
        // A locked state without an active profile also yields no note.
        val c: JSONObject = cfg.activeProfile() ?: return null
        // The copy button duplicates the active profile and asks the host to rerender, so the copy
        // takes over.
        val line = k.row(
            k.icon(R.drawable.ic_lock, k.accentUi, 18),
            k.grow(k.text(T("\u201c{name}\u201d is built in and can't be changed.", "name" to c.optString("name")),
                k.base - 1f, k.text, k.bold)),
            k.button(T("Make a copy"), true) { cfg.copyProfile(cfg.activeProfile()!!); h.rerender() },
            gap = 10,
        )
        return line.apply {
            background = k.round(k.accentSoft, 12, k.accentUi)
            setPadding(k.dp(12), k.dp(10), k.dp(10), k.dp(10))
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(12) }
        }
    }
}
