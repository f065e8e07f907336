/*
 * Builds the "Show on" screen, which offers three destinations for the translations: paired TVs,
 * overlays on this phone, and a page served on the home network. refresh() tears down and rebuilds
 * the whole page, but it re-attaches the kept holders and views held in fields. Each background
 * call made with h.io fills those holders later through h.ui, so a rebuild never waits on the
 * core. A TV is paired in steps: findTvs() or typeAddress() leads to askCode(), and a successful
 * pairing clears the found list and reloads the paired list. updateLan() reads the page address
 * and QR code from the core, polling while the page is still starting.
 */
package app.fendavel.phone.ui

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import app.fendavel.phone.App
import app.fendavel.phone.R
import app.fendavel.phone.core.PairResult
import app.fendavel.phone.core.Tv
import org.json.JSONObject

class ShowPanel(h: Host) : Panel(h) {

    // Holders for the TVs found on the network and the paired TVs, filled in after a background call.
    private val tvFound = k.column()
    private val tvConnected = k.column()

    // The LAN page's address and its QR code, set once we can read them off the core.
    private val lanInfo = k.callout()
    /**
     * Null whenever the core reports no address; the copy button checks it on each click, so a
     * stale or missing address copies nothing.
     */
    private var lanUrl: String? = null
    /**
     * The button is created once and hidden; updateLan() shows it only when an address is known.
     */
    private val copy: ImageView = k.iconButton(R.drawable.ic_copy, T("Copy the link")) {
        val u = lanUrl ?: return@iconButton
        h.act.getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText("VI Translator", u))
        Toast.makeText(h.act, T("Copied."), Toast.LENGTH_SHORT).show()
    }.apply { visibility = View.GONE }
    /**
     * Kept as a field, like the holders, so the loaded QR survives refresh(). The white background
     * keeps the square plain while the SVG loads.
     */
    private val qr: WebView = WebView(h.act).apply {
        setBackgroundColor(0xFFFFFFFF.toInt())
        visibility = View.GONE
        layoutParams = LinearLayout.LayoutParams(k.dp(170), k.dp(170)).apply { topMargin = k.dp(8) }
    }

    /**
     * Clears every child and adds them back in order. The TV holders are filled by listTvs() and
     * findTvs() after this returns. The LAN text and QR are filled by updateLan().
     */
    override fun refresh() {
        view.removeAllViews()
        add(k.pageTitle(T("Show on"), T("Where you want to see the translations")))

        // The TV card: a small drawn TV and a button that looks for TVs.
        val tvBox = k.row(k.grow(k.column(
            k.text(T("Show on a TV"), k.base + 4f, k.text, k.heavy),
            k.muted(T("The translations over the game on a Google TV, Android TV, LG or Samsung TV, " +
                "with the VI Translator app. Open the app on the TV, then connect it here with the " +
                "code it shows."), true).apply { setPadding(0, k.dp(6), 0, 0) }
        )), tvDrawing(), spacing = 14).apply { gravity = Gravity.TOP }
        // Starts a network search whose results land in tvFound, just below the card.
        val go = k.button(T("Connect a TV"), accent = true, icon = R.drawable.ic_tv) { findTvs() }.apply {
            background = k.sunset(999)
            minHeight = k.dp(54)
            layoutParams = lp(16)
        }
        val brands = k.text("Google TV · Android TV · LG · Samsung", k.base - 2f, k.muted)
            .apply {
                gravity = Gravity.CENTER
                textDirection = View.TEXT_DIRECTION_LTR // brands, not RTL words
                setPadding(0, k.dp(8), 0, 0)
            }
        val card = k.box(18, tvBox, go, brands).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                intArrayOf((k.pink and 0x00FFFFFF) or 0x2E000000, k.panel,
                           (k.orange and 0x00FFFFFF) or 0x14000000)).apply {
                cornerRadius = k.dp(24).toFloat()
                setStroke(k.dp(1), (k.pink and 0x00FFFFFF) or 0x55000000)
            }
        }
        add(card)
        // The kept holders are detached from the old page before they are added again.
        (tvFound.parent as? ViewGroup)?.removeView(tvFound)
        // tvFound keeps whatever the last search left in it, so results stay visible across a
        // rebuild.
        add(tvFound)
        add(k.link(T("Type the TV's address")) { typeAddress() })
        (tvConnected.parent as? ViewGroup)?.removeView(tvConnected)
        add(tvConnected)
        // Reloads the paired TVs on every rebuild, since pairing, removal or a switch may have
        // changed them.
        listTvs()

        add(k.section(T("Overlays on this phone")))
        add(k.box(16,
            k.row(k.iconChip(R.drawable.ic_phone, k.accentUi, 44, 22),
                k.grow(k.check(T("Show the overlays on this phone"),
                    cfg.bool("device_overlays", true)) { on ->
                    cfg.put("device_overlays", on, true)
                }), spacing = 14)
        ).apply { setPadding(k.dp(16), k.dp(6), k.dp(16), k.dp(6)) })

        add(k.section(T("Other devices")))
        add(
            k.box(16).also { card ->
                Schema.item("sharing", "lan_page")?.let { page ->
                    card.addView(k.item(page, { cfg.value(it) }) { key, on ->
                        cfg.put(key, on)
                        // Re-read right after the toggle, so turning the page on starts polling
                        // and turning it off hides the address, copy button and QR at once.
                        updateLan()
                    }.let { k.row(k.iconChip(R.drawable.ic_wifi, k.accentUi, 44, 22),
                        k.grow(it), spacing = 14).apply { gravity = Gravity.TOP } })
                }
                (lanInfo.parent as? ViewGroup)?.removeView(lanInfo)
                (qr.parent as? ViewGroup)?.removeView(qr)
                (copy.parent as? ViewGroup)?.removeView(copy)
                // The address text takes the free width and the copy icon sits at its end.
                card.addView(k.row(k.grow(lanInfo), copy, spacing = 10)
                    .apply { layoutParams = lp(8) })
                card.addView(qr)
                Schema.item("sharing", "lan_control")?.let { ctl ->
                    card.addView(k.item(ctl, { cfg.value(it) }) { key, on ->
                        cfg.put(key, on)
                    })
                }
                card
            }
        )
        // Runs once per rebuild, whatever the stored setting, so the card always shows the current
        // state.
        updateLan()

        // The preview rows are gathered into one card.
        add(k.section(T("Preview")))
        // The child count before configItems() marks where its rows begin. For example, with 14
        // children before and 3 preview rows added, children 14 to 16 are taken out and put into
        // one card.
        val pv = view.childCount
        // Changing the fps badge rebuilds the whole page rather than just this row.
        configItems("preview") { id -> if (id == "fps_badge") refresh() }
        val added = (pv until view.childCount).map { view.getChildAt(it) }
        // A view can have only one parent, so each row is removed from the page before the card
        // adopts it.
        added.forEach { view.removeView(it) }
        add(k.box(16).apply { setPadding(k.dp(16), k.dp(4), k.dp(16), k.dp(12)) }
            .apply { added.forEach { addView(it) } })
    }

    /** A small drawn TV: a sunset screen with a sun, a dark bar, and a stand under it. */
    private fun tvDrawing(): View {
        val screen = FrameLayout(h.act).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0xFF3A1A5C.toInt(), 0xFFC2407A.toInt(), 0xFFFF8A3D.toInt())).apply {
                cornerRadius = k.dp(10).toFloat()
                setStroke(k.dp(2), 0xFF8A7FA0.toInt())
            }
            // Clips the sun and bar to the screen's rounded corners, which come from the
            // background drawable's outline.
            clipToOutline = true
            outlineProvider = ViewOutlineProvider.BACKGROUND
            addView(View(h.act).apply { background = k.round(0xFFFFD98A.toInt(), 999) },
                FrameLayout.LayoutParams(k.dp(28), k.dp(28), Gravity.CENTER)
                    .apply { topMargin = k.dp(8) })
            addView(View(h.act).apply { setBackgroundColor(0xFF120C1C.toInt()) },
                FrameLayout.LayoutParams(-1, k.dp(18), Gravity.BOTTOM))
            addView(View(h.act).apply { background = k.round(0xFFFFFFFF.toInt(), 2) },
                FrameLayout.LayoutParams(k.dp(54), k.dp(3), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                    .apply { bottomMargin = k.dp(8) })
        }
        val foot = View(h.act).apply { background = k.round(0xFF8A7FA0.toInt(), 999) }
        // Stacks the screen above a short centred stand.
        return k.column().apply {
            gravity = Gravity.CENTER_HORIZONTAL
            addView(screen, LinearLayout.LayoutParams(k.dp(110), k.dp(70)))
            addView(foot, LinearLayout.LayoutParams(k.dp(34), k.dp(4))
                .apply { topMargin = k.dp(6) })
        }
    }

    /**
     * Full width, wrapped height, with the given top margin in dp.
     */
    private fun lp(top: Int) =
        LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(top) }

    /** Ask the core where the page is served, whether it runs, and as what address. */
    private fun updateLan(tries: Int = 0) {
        // Off: the hint replaces any old address, and the core is never asked.
        if (!cfg.bool("lan_page", false)) {
            lanInfo.setText(T("Off. Turn it on to read the live translations on another device on your home network."))
            qr.visibility = View.GONE
            copy.visibility = View.GONE
            return
        }
        // Saved before the background call, so the core is asked only after the toggle just made
        // is stored.
        cfg.flush()
        h.io {
            // A thrown error and a null reply both leave info null, which shows the "coming with
            // an update" text and stops the polling.
            val info = try {
                App.core.lanInfo()?.let { JSONObject(it) }
            } catch (e: Exception) {
                null
            }
            h.ui {
                // isNull is checked first because optString turns a JSON null into the text
                // "null", which would otherwise pass as an address.
                val url = info?.takeIf { !it.isNull("url") }?.optString("url") ?: ""
                val error = info?.takeIf { !it.isNull("error") }?.optString("error") ?: ""
                // The order decides precedence: a missing reply first, then an address, even if an
                // error is also set, then an error, else still starting.
                lanInfo.text = when {
                    info == null ->
                        T("Not in the phone app yet: coming with an update.")
                    url.isNotEmpty() ->
                        T("Open {url} on a phone, tablet or PC on the same network.", "url" to url)
                    error.isNotEmpty() ->
                        T("The page couldn't start ({error}). Another program may be using this port.",
                            "error" to error)
                    else -> T("Starting…")
                }
                lanUrl = url.ifEmpty { null }
                copy.visibility = if (url.isNotEmpty()) View.VISIBLE else View.GONE
                val svg = info?.takeIf { !it.isNull("qr") }?.optString("qr") ?: ""
                // The QR needs both an address and markup that contains an svg tag; otherwise it
                // stays hidden and nothing is loaded.
                qr.visibility = if (url.isNotEmpty() && svg.contains("<svg")) View.VISIBLE else View.GONE
                if (qr.visibility == View.VISIBLE) {
                    // The inline style stretches the SVG to fill the fixed 170dp square, whatever
                    // size the SVG declares.
                    qr.loadDataWithBaseURL(null, "<html><body style=\"margin:0;background:#fff\">" +
                        svg.replace("<svg", "<svg style=\"width:100%;height:100%\"") +
                        "</body></html>", "text/html", "utf-8", null)
                }
                // Still starting: ask again, up to 20 times
                if (url.isEmpty() && error.isEmpty() && info != null && tries < 20) {
                    // While the reply has neither address nor error, it polls every 400 ms. With
                    // tries 0 to 19 it polls at most 20 more times, about 8 seconds, then leaves
                    // "Starting…" shown.
                    view.postDelayed({ updateLan(tries + 1) }, 400)
                }
            }
        }
    }

    /** The paired TVs: each can be turned on or off, or removed. */
    private fun listTvs() {
        // The core is read off the UI thread and the result is drawn back on it.
        h.io {
            // A failure is treated like no paired TVs, so the section simply disappears.
            val set = try {
                App.core.pairedTvs()
            } catch (e: Exception) {
                emptyList()
            }
            h.ui {
                // Cleared first, so calls from refresh(), forget() and pairing never stack
                // duplicate lists.
                tvConnected.removeAllViews()
                // With no paired TVs, neither the heading nor the card is added.
                if (set.isEmpty()) return@ui
                tvConnected.addView(k.section(T("Connected TVs")))
                val card = k.box(12).apply {
                    setPadding(k.dp(14), k.dp(4), k.dp(8), k.dp(4))
                }
                tvConnected.addView(card)
                set.forEachIndexed { i, tv ->
                    if (i > 0) card.addView(k.divider())
                    // online can be true, false or null: only true gets the ok colour; false and
                    // null are muted.
                    val icon = k.iconChip(R.drawable.ic_tv, if (tv.online == true) k.ok else k.muted, 44, 22)
                    val lines = k.column(
                        k.text(tv.name + if (tv.address.isEmpty()) "" else " · ${tv.address}",
                            k.base, k.text, k.bold),
                        k.muted(when (tv.online) {
                            true -> T("Showing the translations")
                            false -> T("Not connected now (the TV is off, or VI Translator isn't open on it)")
                            // Unknown state leaves the status line empty rather than guessing.
                            null -> ""
                        }, true)
                    )
                    // The switch sends its new state to the core in the background; the list is
                    // not reloaded afterwards, so the switch itself shows the choice.
                    val on = k.switch_("", tv.on == true, true) { turnOn ->
                        h.io { App.core.setTvOn(tv.id, turnOn) }
                    }.apply {
                        contentDescription = T("Show the translations on this TV")
                    }
                    card.addView(k.row(icon, k.grow(lines), on,
                        k.link(T("Remove")) { forget(tv) },
                        spacing = 10).apply { setPadding(0, k.dp(10), 0, k.dp(10)) })
                }
            }
        }
    }

    private fun forget(tv: Tv) {
        // Removal happens only after confirmation. The list is then reloaded on the UI thread once
        // the core call has returned.
        k.ask(T("Disconnect {name}?", "name" to tv.name), T("Remove")) {
            h.io {
                App.core.forgetTv(tv.id)
                h.ui { listTvs() }
            }
        }
    }

    /** Look for TVs on the home network, and pair with the one chosen. */
    private fun findTvs() {
        // A searching message fills the holder at once and is replaced when the search ends.
        tvFound.removeAllViews()
        tvFound.addView(k.muted(T("Looking for TVs on the home network…"), true)
            .apply { setPadding(0, k.dp(10), 0, 0) })
        h.io {
            val set = App.core.findTvs()
            h.ui {
                tvFound.removeAllViews()
                // An empty result shows a callout that points to typing the address, the link
                // placed just below.
                if (set.isEmpty()) {
                    tvFound.addView(k.callout(T("No TV found. Is VI Translator open on the TV, on the same network? You can also type its address."))
                        .apply { layoutParams = lp(10) })
                    return@ui
                }
                // Each found TV gets a row whose button opens the code dialog with that TV's
                // address and name.
                set.forEach { tv ->
                    tvFound.addView(k.row(
                        k.icon(R.drawable.ic_tv, k.muted, 20),
                        k.grow(k.text(tv.name, k.base, k.text, k.bold)),
                        k.button(T("Connect"), accent = true) { askCode(tv.address, tv.name) },
                        spacing = 10
                    ).apply {
                        background = k.round(k.panel, 12, k.line)
                        setPadding(k.dp(12), k.dp(6), k.dp(6), k.dp(6))
                        layoutParams = lp(8)
                    })
                }
            }
        }
    }

    private fun typeAddress() {
        // The hint is only a sample address; nothing checks the format here.
        val inp = k.input("", "192.168.1.30", ltr = true) { }
        // Declared before it is assigned so the Next button's click handler can close its own
        // dialog.
        var d: Dialog? = null
        d = k.dialog(k.card(18, k.text(T("The TV's address"), k.base + 0.5f, k.text, k.bold),
            k.gap(10), inp, k.gap(12),
            k.button(T("Next"), accent = true) {
                d?.dismiss()
                // The dialog always closes; blank input stops there. Otherwise the trimmed address
                // is also used as the name shown in the code prompt.
                if (inp.text.isNotBlank()) askCode(inp.text.toString().trim(), inp.text.toString().trim())
            }))
        d.show()
    }

    private fun askCode(address: String, name: String) {
        // Placeholder shows the expected length of six digits.
        val inp = k.input("", "000000", number = true, ltr = true) { }
        val msg = k.muted("", true)
        var d: Dialog? = null
        // The message line under the input carries both validation errors and the pairing outcome,
        // so the dialog stays open for another try.
        d = k.dialog(k.card(18, k.text(T("Enter the code {name} shows", "name" to name), k.base + 0.5f, k.text, k.bold),
            k.gap(10), inp, msg, k.gap(12),
            k.button(T("Connect"), accent = true) {
                // Non-digits are dropped first, so "123 456" becomes "123456" and passes. "12345"
                // fails the length check and nothing is sent.
                val code = inp.text.toString().filter(Char::isDigit)
                if (code.length != 6) { msg.text = T("The code has 6 digits."); return@button }
                // Shown before the background call, since pairing waits on the TV's answer.
                msg.text = T("Connecting…")
                h.io {
                    val r = App.core.pairTv(address, code)
                    h.ui {
                        msg.text = when (r) {
                            PairResult.OK -> T("Connected")
                            PairResult.WRONG_CODE -> T("That isn't the code the TV shows.")
                            PairResult.NEW_CODE -> T("Too many wrong codes: the TV shows a new one.")
                            PairResult.NOT_SHARING -> T("This phone isn't on a home network: connect it to the same Wi-Fi as the TV.")
                            PairResult.UNREACHABLE -> T("The TV didn't answer. Is VI Translator still open on it?")
                        }
                        // Only success closes the dialog, clears the search results and reloads
                        // the paired list. Every other result leaves the dialog open with its
                        // message.
                        if (r == PairResult.OK) { d?.dismiss(); tvFound.removeAllViews(); listTvs() }
                    }
                }
            }))
        d.show()
    }
}
