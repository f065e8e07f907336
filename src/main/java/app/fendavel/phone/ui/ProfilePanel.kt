/*
 * Builds the profile settings panel from scratch on each refresh: it clears the view, then adds
 * the profile picker, a card for the active profile and the translation-look switches. It reads
 * everything through cfg. Every action writes its change back through cfg and then calls
 * h.rerender(), so the panel is always drawn from the saved state. Built-in profiles are read-only
 * here: they show a fixed name and no Delete button. User profiles can be renamed in place and
 * deleted.
 */
package app.fendavel.phone.ui

import android.widget.LinearLayout

import org.json.JSONObject

// ── Profile panel ──────────────────────────────────────────
// Picks the game profile in use, lets the user rename, copy or delete
// their own, and sets how translations look.
class ProfilePanel(h: Host) : Panel(h) {
    /**
     * A missing or empty "game" field counts as GTA 6. So {} gives true, while {"game":"gta5"}
     * gives false.
     */
    private fun gta(o: JSONObject) = o.optString("game").ifEmpty { "gta6" } == "gta6"

    override fun refresh() {
        view.removeAllViews()
        add(k.h3(T("Game profile")))
        add(k.muted(T("A profile holds a game's read areas, how its translations look, and the game's own pages it translates. Built-in profiles can't be changed: make a copy to adjust one.")))

        // Only GTA 6 profiles are listed here, so a saved profile for
        // another game is swapped for a built-in GTA 6 one.
        if (cfg.profileGame() != "gta6") {
            // When no built-in profile is for GTA 6, nothing is switched, and the profile in use
            // stays the other game's.
            cfg.builtins().firstOrNull { gta(it) }?.let { cfg.useProfile(it.optString("id")) }
        }

        // With no active profile, the panel shows only the heading and the intro text.
        val active = cfg.activeProfile() ?: return
        val opts = buildList {
            // Built-in profiles are listed first, under their own group entry.
            add("\u0000group:b" to T("Built-in"))
            cfg.builtins().filter { gta(it) }.forEach { add(it.optString("id") to it.optString("name")) }
            val mine = cfg.profiles().filter { gta(it) }
            if (mine.isNotEmpty()) {
                // The "Your profiles" entry is added only when the user has at least one GTA 6
                // profile.
                add("\u0000group:m" to T("Your profiles"))
                mine.forEach { add(it.optString("id") to it.optString("name")) }
            }
        }
        add(k.field(T("Profile in use"), k.select(opts, active.optString("id")) { id ->
            cfg.useProfile(id)
            h.rerender()
        }))
        // This decides both the name row and whether a Delete button is offered.
        val builtIn = cfg.isBuiltin(active)
        val nameRow = if (builtIn)
            k.row(
                k.grow(k.text(active.optString("name"), k.base + 0.5f, k.text, k.bold)),
                k.badge(T("Built-in")),
            )
        else
            k.row(
                k.grow(k.input(active.optString("name")) { cfg.renameProfile(it) }),
                k.badge(T("Yours"), mine = true),
            )
        val actions = k.row(
            k.button(T("Make a copy")) {
                // Copies the profile that is active at click time, not the one captured when the
                // panel was drawn. The !! relies on a profile still being active.
                cfg.copyProfile(cfg.activeProfile()!!)
                h.rerender()
            },
        )
        if (!builtIn) {
            actions.addView(
                k.button(T("Delete"), danger = true) {
                    // Deletion waits for the user to confirm. It removes the profile captured when
                    // the panel was drawn.
                    k.ask(T("Delete the profile \u201c{name}\u201d? This can't be undone.", "name" to active.optString("name")), T("Delete")) {
                        cfg.deleteProfile(active)
                        h.rerender()
                    }
                },
                LinearLayout.LayoutParams(-2, -2).apply { setMarginStart(k.dp(8)) },
            )
        }
        add(
            k.card(14,
                nameRow,
                k.muted(
                    T("For {game} · {n} read area(s)",
                        "game" to cfg.gameName(active.optString("game")),
                        "n" to (active.optJSONArray("areas")?.length() ?: 0)),
                    smallSz = true,
                ).apply { setPadding(0, k.dp(8), 0, 0) },
                k.gap(12),
                actions,
            ).apply {
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(12) }
            },
        )
        add(k.muted(
            if (builtIn) T("Built-in profiles get updates for the game automatically. A copy keeps your changes and stays yours.")
            else T("Your changes to read areas, text style and game pages are saved in this profile."),
            smallSz = true,
        ).apply { setPadding(0, k.dp(10), 0, 0) })

        add(k.h3(T("How translations look")))
        val coverLook = cfg.coverLook()
        // Both switches are bound to one boolean, so exactly one of them shows as on.
        listOf(
            false to T("Above the game's text"),
            true to T("Over the game's text, on a black box that hides it"),
        ).forEach { (mode, title) ->
            // Turning one look off picks the other.
            val row = k.card(12, k.switch(title, coverLook == mode) { on ->
                if (on != (coverLook == mode)) {
                    cfg.setCoverLook(if (on) mode else !mode)
                    h.rerender()
                }
            })
            row.layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(8) }
            add(row)
            // Shown only under "Above", while that look is in use.
            if (!mode && !coverLook) {
                val follow = k.card(12, k.switch(
                    T("Follow the game's lines up and down"),
                    cfg.followLook(),
                ) { on -> cfg.setFollowLook(on) })
                follow.layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                    topMargin = k.dp(4)
                    marginStart = k.dp(16)
                }
                add(follow)
            }
        }
    }
}
