/*
 * Builds the Source settings page: three console tiles, a hint for the chosen source, that
 * source's setup controls, and foldable Timing and Streaming sections. refresh() clears the view
 * and rebuilds everything from Prefs and cfg, and most controls write a setting and then call
 * refresh() so the page redraws to match. Which folds are open is kept in a companion set, so it
 * is shared by all instances and survives rebuilds. The capture-card USB watcher starts when the
 * card setup is shown and stops when another source is picked or close() runs. tick() polls the
 * Xbox web player's sign-in state and redraws when it changes.
 */
package app.fendavel.phone.ui

import android.Manifest
import android.content.pm.PackageManager
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import android.widget.Toast
import app.fendavel.phone.Prefs
import app.fendavel.phone.R
import app.fendavel.phone.card.CardAudio
import app.fendavel.phone.card.UsbCards
import app.fendavel.phone.xbox.XboxActivity
import org.json.JSONObject

/**
 * SOURCE - where the app reads the game's picture from, plus the settings for
 * stream-based sources. The per-console connection setup folds out below the
 * chooser, so PS5 / Xbox / Card stay in one place.
 */
class SourcePanel(h: Host) : Panel(h) {

    /**
     * Because opened sits in the companion object, it outlives any one SourcePanel, so a fold left
     * open stays open after the panel is recreated.
     */
    companion object {
        // Ids of the folds that are open.
        private val opened = HashSet<String>()
    }

    /**
     * Each link gets a lambda that calls refresh(), so the link can redraw this whole panel;
     * close() releases both links.
     */
    private val ps5 = Ps5Link(h) { refresh() }
    private val xbox = XboxLink(h) { refresh() }

    /**
     * Rebuilds on focus, so settings changed elsewhere show up when the page comes back.
     */
    override fun focused() {
        refresh()
    }

    override fun refresh() {
        // Every rebuild starts from an empty view, so the helpers below must only append through
        // add() or view.addView; old listeners go away with their views.
        view.removeAllViews()
        val prefs = Prefs(h.act)
        add(k.pageTitle(T("Source"), T("Where the app reads the game's picture from")))

        // The source: stream the console over the network, or feed it an
        // HDMI capture card that takes the console's own output.
        val seg = LinearLayout(h.act).apply { orientation = LinearLayout.HORIZONTAL; isBaselineAligned = false }
        // Width 0 with weight 1 makes the three tiles share the row equally, and the 10dp start
        // margins space the second and third tiles.
        seg.addView(consoleTile("ps5", R.drawable.ic_profile, "PS5",
            prefs.console == "ps5"), LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
        seg.addView(consoleTile("xbox", R.drawable.ic_source, "Xbox",
            prefs.console == "xbox"), LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply { setMarginStart(k.dp(10)) })
        seg.addView(consoleTile("card", R.drawable.ic_camera, T("Capture card"),
            prefs.console == "card"), LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply { setMarginStart(k.dp(10)) })
        add(seg)

        // The else branch covers a console pref that is none of the three ids, for example before
        // a source has been picked.
        val hint = when (prefs.console) {
            "ps5" -> T("PS Remote Play: the phone streams the PS5's picture to read it (no sound). Works with the phone's screen off.")
            "xbox" -> if (prefs.xboxWebPlayer)
                T("Microsoft's Remote Play player, in the app. Keep the phone's screen on while playing.")
            else T("Xbox Remote Play: the phone streams the Xbox's picture to read it (no sound). Works with the phone's screen off.")
            "card" -> T("Any console: its HDMI goes into a USB capture card plugged into the phone. Works with the phone's screen off.")
            else -> T("The phone reads the game from your console over the home network; the TV keeps showing the console as usual. Only the translations go to the TV.")
        }
        add(k.muted(hint, true).apply { setPadding(k.dp(4), k.dp(12), k.dp(4), 0) })

        if (prefs.console == "ps5") ps5Setup()
        if (prefs.console == "xbox") xboxSetup()
        // Stopping the watcher on every non-card rebuild is harmless when none is running, because
        // stopWatchingCard only acts on a non-null unwatchCard.
        if (prefs.console == "card") cardSetup() else stopWatchingCard()

        fold("timing", R.drawable.ic_refresh, T("Timing")) { timing() }
        // The Xbox web player gets no Streaming fold, because its picture does not come through
        // the app's own stream.
        if (prefs.console == "ps5" || (prefs.console == "xbox" && !prefs.xboxWebPlayer)) {
            fold("streaming", R.drawable.ic_source, T("Streaming")) { streaming(prefs) }
        }
    }

    /**
     * One fold: a box with a title row and chevron that shows or hides [build]'s
     * output. Which folds are open is remembered in [opened].
     */
    private fun fold(id: String, icon: Int, title: String, build: () -> Unit) {
        // open is captured once per build, and the header's click listener toggles from that value
        // and then calls refresh(), so the chevron and the content redraw together.
        val open = id in opened
        val chev = k.chevron().apply {
            // Points down when open; the sweep is mirrored for right-to-left layouts.
            rotation = if (open) (if (T.rtl) -1 else 1) * 90f else 0f
        }
        // A 44dp tinted icon chip, bold title, trailing chevron.
        val header = k.row(
            k.iconChip(icon, k.accentUi, 44, 22),
            k.grow(k.text(title, k.base + 1.5f, k.text, k.heavy)),
            chev,
            gap = 14,
        ).apply {
            minimumHeight = k.dp(52)                // comfortably tappable
            isClickable = true
            setOnClickListener { if (open) opened.remove(id) else opened.add(id); refresh() }
        }
        // The box starts with only the header; while open, build()'s output is moved in below it.
        val folded = k.box(16, header).apply { layoutParams = lp(14) }
        add(folded)

        if (open) {
            // Records where build()'s views begin; this only works if build() appends to view and
            // never removes or inserts earlier children.
            val start = view.childCount
            build()
            // Move the controls build() just appended into the folded container,
            // in their original order.
            val built = (start until view.childCount).map { view.getChildAt(it) }
            built.forEach { view.removeView(it) }
            built.forEach { folded.addView(it) }
        }
    }

    private fun consoleTile(id: String, icon: Int, name: String, on: Boolean): View = k.column(
        k.icon(icon, if (on) k.orange else k.muted, 26),
        k.text(name, k.base - .5f, if (on) k.text else k.muted, k.bold).apply {
            gravity = Gravity.CENTER; setPadding(0, k.dp(6), 0, 0)
            // Keep the name on one line, shrinking the text to fit.
            maxLines = 1; setLineSpacing(0f, 1f)
            // Text shrinks from the largest size down to 9sp in 1sp steps. With k.base 14 the
            // largest size is 13sp; with k.base 10 it would drop to 9, so maxOf raises it to 10 to
            // keep it above the minimum.
            setAutoSizeTextTypeUniformWithConfiguration(9, maxOf(10, (k.base - .5f).toInt()), 1, TypedValue.COMPLEX_UNIT_SP)
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, k.dp(34))
        },
    ).apply {
        gravity = Gravity.CENTER
        background = if (on) k.round(k.panel2, 20, k.accentUi, 2) else k.round(k.panel, 20, k.line)
        setPadding(k.dp(6), k.dp(16), k.dp(6), k.dp(14))
        isClickable = true; contentDescription = name
        // Writes the pref and redraws only when a different tile is tapped; tapping the selected
        // tile does nothing.
        setOnClickListener { if (Prefs(h.act).console != id) { Prefs(h.act).console = id; refresh() } }
    }

    private fun lp(top: Int) = LinearLayout.LayoutParams(MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
        topMargin = k.dp(top)
    }

    private fun streaming(prefs: Prefs) {
        val items = Schema.items("streaming")
        // With no streaming items the fold still shows its header but has nothing inside.
        if (items.isEmpty()) return
        val ps5Stream = prefs.console == "ps5"
        // These stream settings only apply to the PS5.
        val ps5Only = listOf("stream_fps", "stream_bitrate_kbps", "stream_codec")
        for (it in items) {
            if (!ps5Stream && it.optString("key") in ps5Only) continue
            add(k.item(it, { key ->
                val v = cfg.value(key)
                if (v != null && v != 0) v else null
            }, { key, x ->
                cfg.put(key, x)
                // A resolution change redraws the panel.
                if (key == "ps5_resolution" || key == "xbox_resolution") refresh()
            }))
        }
        if (prefs.console == "ps5") {
            // Saved straight to Prefs without a redraw, since nothing else on the page depends on
            // it.
            add(k.check(T("Low-latency decoding"), prefs.streamLowLatency) { prefs.streamLowLatency = it })
            add(k.muted(
                T("With the hardware decoder: asks the phone's decoder to give each frame at once (Android 11 and later, and some phone makers' decoders). Off: as before."), true))
        }
    }

    /**
     * Holds the stop function returned by UsbCards.watch; null means no watcher is running.
     */
    private var unwatchCard: (() -> Unit)? = null

    /** The Capture card setup: how to wire it, a live status, and the knobs.
     *  Watches the bus while this panel is up, so plugging the card in updates
     *  the status on its own. */
    private fun cardSetup() {
        // A watcher is only started when none is held, so repeated rebuilds while the card is
        // selected do not stack watchers.
        if (unwatchCard == null) unwatchCard = UsbCards.watch(h.act) {
            // Stop watching once another source is chosen.
            if (Prefs(h.act).console == "card") refresh() else stopWatchingCard()
        }
        add(k.section(T("Capture card")))
        add(k.muted("1. " + T("Plug the console's HDMI into the card's HDMI in, and the card's HDMI out into the TV (if it has one).")))
        add(k.muted("2. " + T("Plug the card's USB into the phone (USB-C, or with a USB-C adapter or hub).")))
        add(k.muted("3. " + T("Press Start translating on Home.")))
        val status = UsbCards.check(h.act)
        // The camera and non-camera USB kinds are drawn in the full text colour rather than muted.
        val cardReady = status.kind == UsbCards.Kind.CAMERA || status.kind == UsbCards.Kind.USB_NOT_CAMERA
        add(k.row(
            k.grow(k.text(CardText.status(status), k.base - 1f,
                if (cardReady) k.text else k.muted, k.bold)),
            k.button(T("Check again")) { refresh() },
            gap = 10,
        ).apply { layoutParams = lp(10) })
        val dev = status.device
        // Shown only when a device was found and it still needs permission.
        if (status.kind == UsbCards.Kind.USB_NEEDS_PERMISSION && dev != null) {
            // Asks for the camera permission first, then for USB access to the card.
            add(k.button(T("Allow USB access"), true) {
                // The USB request is wrapped in a closure so it can run right away or later. When
                // the host is not a MainActivity, the closure is dropped and only the camera
                // permission is asked for.
                val open: () -> Unit = {
                    UsbCards.requestPermission(h.act, dev) { granted ->
                        if (!granted) Toast.makeText(h.act,
                            T("USB access wasn't allowed. Plug the card in again to be asked again."),
                            Toast.LENGTH_LONG).show()
                        // Redraws whether or not access was granted, so the status line shows the
                        // new state.
                        refresh()
                    }
                }
                if (h.act.checkSelfPermission(Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) open()
                else {
                    (h.act as? MainActivity)?.afterCamera = open
                    h.act.requestPermissions(arrayOf(Manifest.permission.CAMERA), MainActivity.ASK_CAMERA_USB)
                }
            }.apply { layoutParams = lp(8) })
        }
        val opts = listOf(
            "auto" to T("Automatic: as a camera, else the app's USB driver"),
            "camera" to T("As a camera (Android's)"),
            "usb" to T("The app's USB video driver"),
        )
        add(k.field(T("Read the card"),
            k.select(opts, Prefs(h.act).cardDriver, T("Read the card")) { Prefs(h.act).cardDriver = it },
            T("Automatic is right for most phones. Choose the app's USB driver if the card is listed as a camera but shows no picture.")))
        add(k.check(T("4K picture"), Prefs(h.act).card4k) { Prefs(h.act).card4k = it })
        add(k.muted(T("Off: 1080p, which is plenty for reading text and what most cards send. On: the card's largest picture, up to 4K (slower to read)."), true))
        // The pref is saved before the permission prompt, so it stays on even if the microphone
        // permission is then refused.
        add(k.check(T("The game's sound on the phone"), Prefs(h.act).cardSound) { on ->
            Prefs(h.act).cardSound = on
            // Asked each time it is switched on while not yet allowed.
            if (on && !CardAudio.allowed(h.act))
                h.act.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), MainActivity.ASK_MIC)
        })
        add(k.muted(T("Plays the card's sound on the phone's speaker or headphones. Android asks for the microphone permission for it: that's how an app hears a USB sound device. Off: the sound only goes out of the card's HDMI out."), true))
        add(k.gap(14))
    }

    private fun stopWatchingCard() { unwatchCard?.invoke(); unwatchCard = null }

    private fun ps5Setup() {
        add(Setup.card(h).apply { layoutParams = lp(12) })
        // ps5.build appends its controls to view after the Setup card, so they show up in that
        // order.
        ps5.build(view)
    }

    /** Console connect for the Xbox source. */
    private fun xboxSetup() {
        xbox.build(view)
    }

    /** Refreshes this panel when the web player's sign-in state changes, while the
     *  Xbox source with the web player is picked. */
    private var lastSigned: Boolean? = null
    /**
     * lastSigned starts null, so the first tick with the web player selected always redraws once.
     * The value is kept while other sources are selected.
     */
    override fun tick() {
        if (Prefs(h.act).console != "xbox" || !Prefs(h.act).xboxWebPlayer) return
        val now = XboxActivity.signedIn()
        if (now != lastSigned) { lastSigned = now; refresh() }
    }
    /**
     * Releases both console links and the USB watcher; refresh() does not need to run first.
     */
    override fun close() { ps5.close(); xbox.close(); stopWatchingCard() }

    private fun timing() {
        val items = Schema.items("timing")
        val timedKeys = items.filter { it.optBoolean("timed") }.map { it.optString("key") }
        // With no active profile or no timing object, an empty object makes every game lookup
        // return 0, which counts as no game timing.
        val game = cfg.activeProfile()?.optJSONObject("timing") ?: JSONObject()
        // True when the game sets at least one timed value above zero.
        val hasGameTiming = timedKeys.any { game.optDouble(it, 0.0) > 0.0 }

        for (it in items) {
            val key = it.optString("key")
            add(k.item(it, { _ ->
                if (key in timedKeys) timingInUse(game, key) else cfg.value(key)
            }, { _, x ->
                // Editing one timed value while the game's timing is in use copies
                // all the values in use into the user's own and switches to them.
                if (key in timedKeys && !cfg.bool("timing_custom")) {
                    // The copies are made before timing_custom is set to true, because timingInUse
                    // reads that flag. Once it is true, timingInUse returns the user's values. For
                    // example, a game value of 2.0 over a user value of 1.0 is copied as 2.0.
                    for (timed in timedKeys) cfg.c.put(timed, timingInUse(game, timed))
                    cfg.put("timing_custom", true)
                    for (timed in timedKeys) cfg.touched(timed)
                }
                // The edited key is written last, so it overrides the value that was just copied
                // for it.
                cfg.put(key, x)
            }))
        }
        // Offered only when the game has timing of its own and the user's values are currently in
        // use.
        if (hasGameTiming && cfg.bool("timing_custom")) {
            add(k.button(T("Use the game's timing")) {
                cfg.put("timing_custom", false); refresh()
            }.apply { layoutParams = lp(12) })
        }
    }

    /** The timing value in use - the game's own number while the game's timing
     *  is active, the user's otherwise - for showing on a slider. */
    private fun timingInUse(game: JSONObject, key: String): Double =
        if (cfg.bool("timing_custom") || game.optDouble(key, 0.0) <= 0.0) cfg.num(key)
        else game.optDouble(key)

}
