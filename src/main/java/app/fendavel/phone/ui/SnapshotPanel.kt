/*
 * Builds the snapshot panel and runs a whole-picture translation when asked. refresh() rebuilds
 * every child view from scratch but reuses one status callout, which stays hidden until take()
 * shows progress and then the result or error from Snaps.take. The controls write their choices
 * straight to cfg under snap_style and snap_save as they change.
 */
package app.fendavel.phone.ui

import android.view.View
import android.widget.LinearLayout

import app.fendavel.phone.R

/** "Translate the whole screen as a picture": translates all the text on the picture at once. */
class SnapshotPanel(h: Host) : Panel(h) {
    /**
     * One callout is kept across rebuilds, so take() updates the same view that the latest refresh
     * added.
     */
    private val status = k.callout()

    override fun refresh() {
        // Clearing first keeps repeated refresh calls from stacking duplicate controls.
        view.removeAllViews()
        add(k.h3(T("Snapshot")))
        add(
            k.muted(
                T("Translates all the text on the game's picture at once and shows it over the picture, like a translated photo: menus, the map, the phone, a car's stats.")
            )
        )
        add(
            k.button(T("Translate the whole picture"), primary = true,
                iconRes = R.drawable.ic_camera) { take() }
                .apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = k.dp(12) }
                },
        )
        // The callout is hidden on each rebuild, so old status text stays out of view until the
        // next take().
        status.visibility = View.GONE
        add(status.apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = k.dp(8) }
        })
        // Forget a service picked earlier, so snapshots use the live-translation engine.
        if (cfg.str("snap_service").isNotEmpty()) cfg.put("snap_service", "")
        add(k.h3("\u062a\u0646\u0638\u06cc\u0645\u0627\u062a"))
        // Any stored style other than "solid", including an empty value, selects "blur".
        add(
            k.field(
                T("Behind the translation"),
                k.select(
                    listOf("blur" to T("The picture, blurred"), "solid" to T("A solid colour")),
                    if (cfg.str("snap_style") == "solid") "solid" else "blur"
                ) { cfg.put("snap_style", it) },
            ),
        )
        // The box starts ticked when snap_save was never stored.
        add(
            k.check(
                "\u0647\u0631 \u0639\u06a9\u0633 \u062f\u0631 \u06af\u0627\u0644\u0631\u06cc \u06af\u0648\u0634\u06cc \u0647\u0645 \u0630\u062e\u06cc\u0631\u0647 \u0634\u0648\u062f",
                cfg.bool("snap_save", true)
            ) { cfg.put("snap_save", it) }
        )
    }

    private fun take() {
        status.visibility = View.VISIBLE
        // The colour is reset because an earlier failure left it at k.err.
        status.setTextColor(k.text)
        status.text = T("Translating the whole picture…")
        // The callback gets a response or an error. If both are null, the message shows an empty
        // detail.
        Snaps.take(h) { resp, err ->
            if (resp != null) status.text = Snaps.got(h, resp)
            else {
                status.text = T("Could not translate the picture: {e}", "e" to (err ?: ""))
                status.setTextColor(k.err)
            }
        }
    }

    private fun form() {
        val engine = cfg.str("engine")
        // The empty id means the live engine's setting is reused, and the label shows that
        // engine's name.
        val options = mutableListOf("" to T("Same as live translations ({name})", "name" to Schema.engineName(engine)))
        val picEngines = Schema.strings("snap_reads_picture")
        for (e in Schema.list("engines")) {
            val id = e.optString("id")
            // The "local" engine is left out of the choices.
            if (id == "local") continue
            val label =
                if (id in picEngines) T("{name} — reads the picture", "name" to T(e.optString("name")))
                else T(e.optString("name"))
            options.add(id to label)
        }
        for (s in Schema.list("snap_services")) options.add(s.optString("id") to T(s.optString("name")))
        val service = cfg.str("snap_service")
        val chosen = service.ifEmpty { cfg.str("engine") }
        // Help is looked up by the chosen id in snap_help, then under the empty key. If neither
        // has text, the field shows no help.
        val help = Schema.obj("snap_help").let {
            it.optString(chosen).ifEmpty { it.optString("") }
        }.takeIf { it.isNotEmpty() }?.let { T(it) }
        add(
            k.field(
                T("Service"),
                k.select(options, service) {
                    // The panel is rebuilt so the help text matches the new choice.
                    cfg.put("snap_service", it); refresh()
                },
                help,
            ),
        )
        configItems("snapshot")
        add(
            k.muted(
                T("Text a game page marks as private (other players' names) is never read or sent: it's covered in the picture."),
                true
            ).apply { setPadding(0, k.dp(10), 0, 0) }
        )
    }
}
