/*
 * Builds the More screen by rebuilding its whole view on each refresh. The top holds two rows of
 * navigation tiles, each handing a screen key to the host. Below them, an App box holds language,
 * appearance, preview and version rows. Setting changes are written straight to the host or to
 * Prefs, so the panel keeps no state of its own. It shows current values only when refresh runs
 * again.
 */
package app.fendavel.phone.ui

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.fendavel.phone.Prefs
import app.fendavel.phone.R
import app.fendavel.phone.Updater

class MorePanel(h: Host): Panel(h) {
    override fun refresh() {
        // Clearing first keeps repeated refresh calls from stacking duplicate rows.
        view.removeAllViews()
        add(k.pageTitle(T("More"), T("Game and app settings")))
        val prof = cfg.activeProfile()
        // With no active profile, the profile tile's subtitle is empty.
        val profName = prof?.optString("name") ?: ""

        // Top tiles: Game profile + Read areas.
        add(tiles(
            tile("profile", R.drawable.ic_profile, k.accentUi, T("Game profile"), profName),
            tile("areas", R.drawable.ic_areas, k.orange, T("Read areas"), T("Where the app reads text in the picture"))
        ))
        // Only the second tile row gets a 12dp top margin, which spaces it from the first.
        add(tiles(
            tile("pages", R.drawable.ic_pages, k.neon, T("Game pages"), T("Game pages with ready translations")),
            tile("snapshot", R.drawable.ic_snapshot, k.warn, T("Snapshot"), T("Translate the whole picture"))
        ).apply { (layoutParams as LinearLayout.LayoutParams).topMargin = k.dp(12) })

        add(k.section(T("App")))
        // Falls back to the raw T.code when no entry in T.langs matches it.
        val lang = T.langs.firstOrNull { it.code == T.code }
        val langRow = k.row(
            k.text(lang?.name ?: T.code, k.base - 0.5f, k.muted),
            k.chevron(),
            gap = 6
        )
        // The selected key starts from k.dark; choosing a segment sets h.dark to true only for
        // "dark".
        val theme = k.segmented(
            listOf("dark" to T("Dark"), "light" to T("Light")),
            if (k.dark) "dark" else "light"
        ) { h.setDark(it == "dark") }.apply {
            layoutParams = LinearLayout.LayoutParams(k.dp(170), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // The toggle writes through a new Prefs instance and then notifies the host. Its setting
        // row forwards taps to the switch with performClick.
        val eye = k.switch_("", Prefs(h.act).preview, true) { Prefs(h.act).preview = it; h.previewChanged() }
            .apply { contentDescription = T("Preview") }
        val version = Updater.current(h.act)
        // A real version gets a "v" prefix, while "dev" is shown as is. Both are forced
        // left-to-right so they read correctly in right-to-left layouts.
        val ver: TextView = k.text(if (version != "dev") "v$version" else version, k.base - 0.5f, k.muted)
            .apply { textDirection = View.TEXT_DIRECTION_LTR }

        add(k.box(16,
            k.settingRow(R.drawable.ic_globe, T("App language"), langRow) { h.pickLanguage() },
            k.divider(),
            k.settingRow(if (k.dark) R.drawable.ic_moon else R.drawable.ic_sun, T("Appearance"), theme),
            k.divider(),
            k.settingRow(R.drawable.ic_eye, T("Preview"), eye) { eye.performClick() },
            k.divider(),
            k.settingRow(R.drawable.ic_info, T("Version"), ver)
        ).apply { setPadding(k.dp(16), k.dp(4), k.dp(16), k.dp(4)) })
    }

    private fun tiles(a: View, b: View): LinearLayout {
        val row = LinearLayout(h.act)
        row.orientation = LinearLayout.HORIZONTAL
        // Zero width with weight 1 splits the row evenly between the two tiles; the second adds a
        // 12dp start margin.
        row.addView(a, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        row.addView(b, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply { marginStart = k.dp(12) })
        row.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return row
    }

    private fun tile(screen: String, icon: Int, color: Int, title: String, sub: String): View =
        k.column(
            k.iconChip(icon, color),
            k.text(title, k.base + 2f, k.text, k.heavy).apply { setPadding(0, k.dp(14), 0, k.dp(2)) },
            k.text(sub, k.base - 1.5f, k.muted).apply { maxLines = 3 }
        ).apply {
            background = k.round(k.panel, 22, k.line)
            setPadding(k.dp(16), k.dp(16), k.dp(16), k.dp(16))
            gravity = Gravity.START
            // A 150dp minimum keeps paired tiles a similar height even when a subtitle wraps to
            // its three-line limit.
            minimumHeight = k.dp(150)
            isClickable = true
            // Tapping passes this tile's screen key to h.go.
            setOnClickListener { h.go(screen) }
            k.pressFeedback(this)
        }
}
