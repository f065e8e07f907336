/*
 * Reads the player's display and audio choices from the "gamefa" preferences, each with its own
 * default when unset. It also turns a translated line into the text shown on screen and moves an
 * overlay view clear of any display cutout. The id and area lists name which game areas each
 * setting applies to. The tvShowing flag is shared state visible to every thread.
 */
package app.fendavel.phone.ui

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.fendavel.phone.App
import app.fendavel.phone.Prefs
import app.fendavel.phone.R
import app.fendavel.phone.card.CardAudio
import app.fendavel.phone.core.Line
import app.fendavel.phone.ps.VideoOut
import app.fendavel.phone.ps.chiaki.Chiaki
import app.fendavel.phone.run.Dub
import app.fendavel.phone.run.Live
import app.fendavel.phone.run.Offline
import app.fendavel.phone.run.TranslateService
import app.fendavel.phone.xbox.XboxActivity
import app.fendavel.phone.xbox.XboxConsole
import org.json.JSONObject
import kotlin.jvm.internal.Ref

internal val INFO_IDS = listOf("instructions", "mission_card", "help")

internal val PAGE_IDS = listOf("wasted", "pause_menu", "game_notices", "weapon_wheel")

// A speaker's name leading a line, such as "Name: ".
private val NAME_FA = Regex("^\\s*[^:\n]{1,40}:\\s*")

internal val INFO_AREAS = app.fendavel.phone.core.GameAreas.INFO

/**
 * INFO_AREAS entries come first, followed by the GAME entries.
 */
internal val BOX_AREAS = INFO_AREAS + app.fendavel.phone.core.GameAreas.GAME

internal val MORE_AREAS = listOf("phone", "notices", "car_card")

/**
 * Gives "sub" both when the key is missing and when the stored string is null.
 */
fun showMode(ctx: Context): String =
    ctx.getSharedPreferences("gamefa", Context.MODE_PRIVATE).getString("show_mode", "sub") ?: "sub"

fun pagesOn(ctx: Context): Boolean =
    ctx.getSharedPreferences("gamefa", Context.MODE_PRIVATE).getBoolean("more_on", false)

fun gameAudioOn(ctx: Context): Boolean =
    ctx.getSharedPreferences("gamefa", Context.MODE_PRIVATE).getBoolean("game_audio", true)

fun xboxAudioOn(ctx: Context): Boolean =
    ctx.getSharedPreferences("gamefa", Context.MODE_PRIVATE).getBoolean("xbox_audio", false)

fun namesOn(ctx: Context): Boolean =
    ctx.getSharedPreferences("gamefa", Context.MODE_PRIVATE).getBoolean("show_names", true)

// With names off, a line that names a speaker is shown without the
// leading "Name:"; if nothing would be left, the whole line stays.
fun shownText(ctx: Context, en: String, fa: String): String {
    // Whether a speaker is named is judged from the English source line, so a Persian line is
    // trimmed only when its English line is named.
    if (namesOn(ctx) || !Dub.named(en)) return fa
    // The regex takes at most 40 characters before the first colon, so "Ali: salam" becomes
    // "salam". A line whose first colon comes later than that stays whole, and "Ali: " would leave
    // a blank, so it also stays whole.
    return NAME_FA.replaceFirst(fa, "").ifBlank { fa }
}

// Puts a view at its base position, then moves it clear of any
// display cutout it overlaps, keeping `gap` pixels of space.
fun clearOfCamera(root: android.view.View, v: android.view.View, baseX: Float, baseY: Float, gap: Int) {
    v.translationX = baseX; v.translationY = baseY
    // Cutout data needs API 28, so older devices keep the view at its base position.
    if (android.os.Build.VERSION.SDK_INT < 28) return
    val ci = root.rootWindowInsets?.displayCutout ?: return
    val rects = ci.boundingRects ?: return
    val x = baseX.toInt(); val y = baseY.toInt()
    val bx = android.graphics.Rect(v.left + x, v.top + y, v.right + x, v.bottom + y)
    for (z in rects) {
        if (!android.graphics.Rect.intersects(bx, z)) continue
        when {
            // Cutouts at the top edge are checked first. For example, a notch whose bottom is 80
            // and a view top of 50 with a gap of 8 give translationY = 38 + baseY. Left, right and
            // other cutouts follow in that order.
            z.top <= 0      -> v.translationY = (z.bottom - bx.top + gap) + baseY
            z.left <= 0     -> v.translationX = (z.right  - bx.left + gap) + baseX
            z.right >= root.width -> v.translationX = baseX - (bx.right - z.left + gap)
            else            -> v.translationY = (z.bottom - bx.top + gap) + baseY
        }
    }
}

// Read and written from more than one thread.
@Volatile
var tvShowing = false

// dub_extra turns dubbing on whatever show_mode says.
fun dubOn(ctx: Context): Boolean {
    // Dubbing is on in the "dub" and "both" modes, or whenever dub_extra is set.
    val m = showMode(ctx)
    return m == "dub" || m == "both" ||
        ctx.getSharedPreferences("gamefa", Context.MODE_PRIVATE).getBoolean("dub_extra", false)
}

/**
 * Draws the lines of the areas with a known place ("areas_in_place") in their own rectangle of
 * the black screen, each while it is fresh: listed as shown, or under 15 s old when no list came.
 */
internal fun subtitleScreenPlaceAreas(panel: PlayPanel, placed: FrameLayout, rects: HashMap<String, FloatArray>,
                                      placedViews: HashMap<String, TextView>, lines: List<Line>, shown: Set<String>?, nowMs: Long) {
    val act = panel.h.act
    val k = panel.k
    val on = SubStyle.on(act, "areas_in_place", false)
    placed.visibility = if (on) View.VISIBLE else View.GONE
    if (!on) return
    for ((id, r) in rects) {
        val l = lines.lastOrNull { it.areaId == id && it.translated.isNotBlank() }
        val v = placedViews.getOrPut(id) {
            TextView(act).apply {
                setTextColor(Color.WHITE); gravity = Gravity.CENTER
                background = k.round(0x99000000.toInt(), 8); setPadding(k.dp(8), k.dp(4), k.dp(8), k.dp(4))
            }.also { placed.addView(it, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.LEFT)) }
        }
        val fresh = l != null && (shown?.contains(id) ?: (nowMs - l.timeMs < 15000))
        v.visibility = if (fresh) View.VISIBLE else View.GONE
        if (l == null || !fresh) continue
        v.text = shownText(act, l.original, l.translated.replace("🎮", "⌨"))
        v.textSize = SubStyle.size(act) * 0.6f; v.typeface = SubStyle.face(act)
        v.maxWidth = (r[2] * placed.width).toInt().coerceAtLeast(k.dp(120))
        clearOfCamera(placed, v, r[0] * placed.width, r[1] * placed.height, k.dp(8))
    }
}

/**
 * PLAY - how the translation is shown (the black subtitle screen, the game and subtitles on the
 * phone, dub, or both), Start/Stop for the source chosen in Source and, under the button, why a
 * run can't start or stopped, with its fix. The black subtitle screen opens from here and
 * [SubtitlePoll] fills it; [LiveFull] shows the recent lines full screen.
 */
class PlayPanel(h: Host) : Panel(h) {

    companion object {
        /** The black screen stays landscape (↔) instead of turning with the phone (↕). */
        private var landscape = false
        private val MODES = listOf("sub" to "فقط زیرنویس (صفحهٔ سیاه)", "game" to "بازی و زیرنویس روی گوشی",
            "dub" to "فقط دوبله", "both" to "زیرنویس و دوبله")
        private val RUNNING = listOf(Live.State.STARTING, Live.State.CONNECTING, Live.State.READING)
    }

    /** The game's picture with the translations on their areas: the reader's copies, or the
     *  video itself through [VideoOut] under it. */
    private val preview = PreviewView(k, cfg).apply { overVideo = true }
    private val video = SurfaceView(h.act).apply {
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(s: SurfaceHolder) = VideoOut.set(s.surface)
            override fun surfaceChanged(s: SurfaceHolder, format: Int, w: Int, hh: Int) {}
            override fun surfaceDestroyed(s: SurfaceHolder) = VideoOut.clear(s.surface)
        })
    }
    private val stage = FrameLayout(h.act).apply {
        addView(video, FrameLayout.LayoutParams(-1, -1)); addView(preview, FrameLayout.LayoutParams(-1, -2))
    }
    /** Why the last Start couldn't run, with the control that fixes it. */
    private var blocked: Pair<String, View>? = null
    /** The black subtitle screen while it is open. */
    private var screen: Dialog? = null
    private var full: LiveFull? = null
    /** The lines LiveFull draws, read off the main thread. */
    private var recent = emptyList<Line>()

    override fun refresh() {
        view.removeAllViews()
        val p = Prefs(h.act)
        val mode = showMode(h.act)
        val running = Live.state in RUNNING
        val source = when (p.console) { "ps5" -> "PS5"; "xbox" -> "Xbox"; "card" -> T("Capture card"); else -> "—" }
        add(k.pageTitle(T("Play"), "منبع: $source"))
        add(k.field("حالت نمایش", k.select(MODES, mode, "حالت نمایش") {
            SubStyle.put(h.act, "show_mode", it)
            // The game's picture comes to the phone in its own mode only.
            p.preview = it == "game"
            refresh()
        }))
        if (mode == "sub" || mode == "game") add(k.check("دوبله هم پخش شود", dubOn(h.act)) { SubStyle.flip(h.act, "dub_extra", false) })
        if (p.console == "xbox" && p.xboxWebPlayer) add(k.muted("با ایکس‌باکس: تصویر بازی روی گوشی است و زیرنویس زیر آن؛ برای صفحهٔ سیاه، «زیرنویس تمام‌صفحه» پایین پخش‌کنندهٔ ایکس‌باکس.", true))
        add(k.button(if (running) "توقف ترجمه" else "شروع ترجمه", primary = !running, danger = running) {
            if (running) TranslateService.stop(h.act) else start()
        }.apply { if (!running) background = k.sunset(14); minHeight = k.dp(54); layoutParams = lp(16) })
        // Under the button: what is missing, or why the run stopped, with the fix.
        val b = blocked
        when {
            b != null -> add(reason(b.first, b.second))
            Live.state == Live.State.FAILED || Live.state == Live.State.ENDED && Live.detail != null -> add(reason(
                if (p.console == "ps5") Setup.explain(Live.detail) else Live.detail ?: Setup.explain(null),
                if (p.console == "card") null else k.button("راهنمای رفع خطا") { fixSteps() }))
            running && Live.detail != null -> add(k.muted(Live.detail ?: "", true).apply { layoutParams = lp(8) })
        }
        add(k.row(k.grow(k.button("صفحهٔ سیاه زیرنویس", icon = R.drawable.ic_subtitle) { subtitleScreen() }),
            k.button("تمام‌صفحه", icon = R.drawable.ic_fullscreen) { openFull() }, gap = 10).apply { layoutParams = lp(12) })
        if (mode == "game") {
            (stage.parent as? ViewGroup)?.removeView(stage)
            add(stage.apply { layoutParams = lp(14) })
        }
        add(k.section("بازی"))
        val box = k.box(16,
            k.check("هدف مأموریت و راهنمای بازی", areasOn(INFO_IDS)) { readAreas(INFO_IDS, it) },
            k.check("پیام‌های گوشی، منوها و اعلان‌ها", pagesOn(h.act)) { on ->
                SubStyle.flip(h.act, "more_on", false)
                readAreas(MORE_AREAS, on)
                val more = cfg.profileOpts().optJSONObject("more") ?: JSONObject().also { cfg.profileOpts().put("more", it) }
                PAGE_IDS.forEach { more.put(it, on); cfg.setShown("page", it, on) }
                cfg.touched("profile_opts")
            })
        if (p.console == "ps5") box.addView(k.check("صدای بازی روی گوشی", gameAudioOn(h.act)) { on ->
            SubStyle.flip(h.act, "game_audio")
            Chiaki.soundOn = on
            if (Chiaki.available) Chiaki.gameAudio(on)
        })
        add(box)
        if (dubOn(h.act)) add(k.button("امتحان دوبله") { dubTest() }.apply { layoutParams = lp(12) })
        // A paired TV that is on shows the translation too; the subtitle screen's notice says so.
        h.io { tvShowing = try { App.core.pairedTvs().any { it.online == true } } catch (_: Exception) { false } }
    }

    override fun focused() = refresh()
    override fun close() { screen?.dismiss() }

    override fun tick() {
        if (stage.parent != null) preview.fps = App.streamStats?.line(System.currentTimeMillis(), App.reader?.shown ?: 0)?.ifEmpty { null }
    }

    override fun lines() = h.io {
        val read = try { App.core.lines(LiveFull.MAX_LINES) } catch (_: Exception) { emptyList() }
        val on = try { App.core.onScreen() } catch (_: Exception) { emptyMap() }
        h.ui { recent = read; full?.update(); preview.shown = on }
    }

    /** A picture of the game from the reader. */
    fun picture(bmp: Bitmap) {
        preview.picture = bmp
        App.reader?.previewDrawn()
    }

    private fun lp(top: Int) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(top) }

    /** Start translating from the source chosen in Source; what is missing shows under the button. */
    private fun start() {
        val p = Prefs(h.act)
        val toSource = { k.button(T("Source")) { h.go("source") } }
        blocked = when (p.console) {
            "ps5" -> Setup.blocker(h.act)?.let { c ->
                c.fix to (if (c.action != null && c.open != null) k.button(c.action) { c.open.invoke(h.act) } else toSource()) }
            "xbox" -> if (p.xboxWebPlayer || XboxConsole.saved(h.act) != null) null
                else "هنوز ایکس‌باکسی انتخاب نشده: در «راه‌اندازی» › «منبع» وارد حساب مایکروسافت شوید و ایکس‌باکس را انتخاب کنید." to toSource()
            "card" -> null
            else -> "اول در «راه‌اندازی» › «منبع» انتخاب کنید بازی از کجا خوانده شود: PS5، ایکس‌باکس یا کارت کپچر." to toSource()
        }
        if (blocked == null) {
            when (p.console) {
                "ps5" -> TranslateService.start(h.act, TranslateService.Source.PS5)
                // The web player shows the game with its own subtitle; signed in, it goes straight to the game.
                "xbox" -> if (p.xboxWebPlayer) XboxActivity.openForSetup(h.act)
                    else TranslateService.start(h.act, TranslateService.Source.XBOX)
                else -> {
                    // Android counts the card as a camera; its sound needs the microphone, asked once.
                    val ask = listOfNotNull(
                        Manifest.permission.CAMERA.takeIf { h.act.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED },
                        Manifest.permission.RECORD_AUDIO.takeIf { p.cardSound && !p.cardSoundAsked && !CardAudio.allowed(h.act) })
                    if (ask.isEmpty()) TranslateService.start(h.act, TranslateService.Source.CARD)
                    else {
                        if (Manifest.permission.RECORD_AUDIO in ask) p.cardSoundAsked = true
                        h.act.requestPermissions(ask.toTypedArray(), MainActivity.ASK_CAMERA)
                    }
                }
            }
            if (showMode(h.act).let { it == "sub" || it == "both" } && !(p.console == "xbox" && p.xboxWebPlayer)) subtitleScreen()
        }
        refresh()
    }

    /** A reason in red, with the control that fixes it. */
    private fun reason(why: String, fix: View?): View = k.column(k.callout(why, k.err)).apply {
        // The same fix button comes back on every redraw: it leaves the last one first.
        if (fix != null) addView(fix.also { (it.parent as? ViewGroup)?.removeView(it) }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = k.dp(8) })
        layoutParams = lp(10)
    }

    /** The numbered fix steps for the last failure. */
    private fun fixSteps() = k.sheet("راهنمای رفع خطا",
        k.text(Setup.fixSteps(Live.detail, Prefs(h.act).console), k.base - 0.5f).apply { setLineSpacing(0f, 1.35f) })

    /** Whether any of the read areas [ids] is on. */
    private fun areasOn(ids: List<String>): Boolean {
        val a = cfg.areas()
        return (0 until a.length()).any { i -> a.optJSONObject(i)?.let { it.optString("id") in ids && it.optBoolean("enabled", true) } == true }
    }

    /** Turns the read areas [ids] on or off, in this profile's shown map too. */
    private fun readAreas(ids: List<String>, on: Boolean) {
        val a = cfg.areas()
        for (i in 0 until a.length()) a.optJSONObject(i)?.takeIf { it.optString("id") in ids }?.put("enabled", on)
        ids.forEach { cfg.setShown("area", it, on) }
        cfg.touched("areas")
    }

    private fun openFull() {
        val target = cfg.str("target_lang", "fa")
        val rtl = App.core.languages().find { it.code == target }?.rtl ?: true
        full = LiveFull(h.act, k, rtl) { recent }.apply { onClose = { full = null }; show() }
        lines()
    }

    /** Plays the dub of the last three lines read, one after another. */
    private fun dubTest() = h.io {
        val en = (try { App.core.lines(30) } catch (_: Exception) { emptyList() })
            .map { it.original }.filter { it.isNotBlank() }.distinct().takeLast(3)
        h.ui {
            if (en.isEmpty()) Toast.makeText(h.act, "هنوز جمله‌ای خوانده نشده؛ اول «شروع ترجمه» را بزنید.", Toast.LENGTH_LONG).show()
            else say(en, 0)
        }
    }

    private fun say(en: List<String>, i: Int) {
        if (i >= en.size) return
        val key = Dub.key(en[i])
        val mp = MediaPlayer()
        // Each clip plays to its end, or fails, before the next one.
        val next = { mp.release(); say(en, i + 1) }
        try {
            mp.setDataSource(Offline.audioFile(key)?.path ?: (Offline.AUDIO[0] + key + ".m4a"))
            mp.setOnPreparedListener { it.start() }
            mp.setOnCompletionListener { next() }
            mp.setOnErrorListener { _, _, _ -> next(); true }
            mp.prepareAsync()
        } catch (e: Exception) {
            next()
        }
    }

    /** A round white control over the black screen. */
    private fun control(res: Int, about: String, click: () -> Unit): ImageView = k.iconButton(res, about, click).apply {
        setImageDrawable(k.tinted(res, Color.WHITE, 22)); background = k.round(0x33FFFFFF, 999)
    }

    /** The black subtitle screen over everything; [SubtitlePoll] fills it while it is open. */
    private fun subtitleScreen() {
        if (screen != null) return
        val act = h.act
        fun white(size: Float) = TextView(act).apply { setTextColor(Color.WHITE); textSize = size; gravity = Gravity.CENTER }
        val now = white(30f).apply { setLineSpacing(0f, 1.25f) }
        val before = white(19f).apply { alpha = 0.5f }
        val browsing = white(12f).apply { alpha = 0.6f; textDirection = View.TEXT_DIRECTION_LTR }
        val center = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setPadding(k.dp(24), k.dp(60), k.dp(24), k.dp(60))
            addView(before); addView(now); addView(browsing)
        }
        val phoneBox = white(21f).apply { background = k.round(0xFF1C1F26.toInt(), 16); setPadding(k.dp(16), k.dp(12), k.dp(16), k.dp(12)) }
        val phoneHalf = FrameLayout(act).apply {
            visibility = View.GONE; setPadding(k.dp(12), k.dp(60), k.dp(12), k.dp(12))
            addView(phoneBox, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
        }
        val hintBox = white(17f).apply {
            visibility = View.GONE; background = k.round(0xCC1C1F26.toInt(), 14); setPadding(k.dp(14), k.dp(10), k.dp(14), k.dp(10))
        }
        val noticeTitle = white(22f).apply { typeface = k.bold }
        val noticeText = white(15f).apply { alpha = 0.8f; setPadding(0, k.dp(8), 0, k.dp(16)) }
        val noticeStart = k.button("شروع ترجمه", true) { start() }
        val noticeFix = k.button("راهنمای رفع خطا") { fixSteps() }
        val notice = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(k.dp(28), 0, k.dp(28), 0)
            addView(noticeTitle); addView(noticeText); addView(k.row(noticeStart, noticeFix, gap = 10).apply { gravity = Gravity.CENTER })
        }
        val diag = white(11f)
        val placed = FrameLayout(act)
        val root = FrameLayout(act).apply { setBackgroundColor(Color.BLACK) }
        root.addView(placed, FrameLayout.LayoutParams(-1, -1))
        root.addView(center, FrameLayout.LayoutParams(-1, -1))
        root.addView(phoneHalf, FrameLayout.LayoutParams(-1, -1))
        root.addView(hintBox, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = k.dp(64) })
        root.addView(notice, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
        root.addView(diag, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply { bottomMargin = k.dp(10) })

        val history = ArrayList<CharSequence>()
        val historyEn = ArrayList<String?>()
        val pos = Ref.IntRef().apply { element = -1 }
        val touched = Ref.LongRef()
        // ‹ › and swipes step through the history; stepping past the newest line goes back to live.
        fun browse(step: Int) {
            if (history.isEmpty()) return
            touched.element = System.currentTimeMillis()
            val i = (if (pos.element < 0) history.size - 1 else pos.element) + step
            if (step > 0 && i >= history.size - 1) { pos.element = -1; browsing.text = ""; return }
            pos.element = i.coerceAtLeast(0)
            now.text = history[pos.element]; before.text = ""
            browsing.text = "${pos.element + 1} / ${history.size}"
        }
        var downX = 0f
        root.setOnTouchListener { _, e ->
            if (e.actionMasked == MotionEvent.ACTION_DOWN) downX = e.x
            if (e.actionMasked == MotionEvent.ACTION_UP && Math.abs(e.x - downX) > k.dp(60)) browse(if (e.x > downX) -1 else 1)
            true
        }
        // ☰: the earlier lines with their English; a tap shows that line.
        fun list() {
            val col = k.column()
            lateinit var d: Dialog
            history.forEachIndexed { i, s ->
                col.addView(k.column(k.muted(historyEn[i] ?: "", true).apply { textDirection = View.TEXT_DIRECTION_LTR },
                    k.text(s, k.base + 1f)).apply {
                    setPadding(0, k.dp(8), 0, k.dp(8))
                    setOnClickListener { d.dismiss(); pos.element = i; browse(0) }
                })
            }
            if (history.isEmpty()) col.addView(k.muted(T("Translations appear here as the game shows text.")))
            d = k.sheet("جمله‌های قبلی", col, true)
        }

        lateinit var dlg: Dialog
        lateinit var rotate: ImageView
        // The arrow at the top left: ↕ turns with the phone, ↔ stays landscape.
        fun turn() {
            act.requestedOrientation = if (landscape) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                else ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            rotate.setImageDrawable(RotatedDrawable(k.tinted(R.drawable.ic_chevron, Color.WHITE, 22), if (landscape) 0f else 90f))
            rotate.contentDescription = if (landscape) "↔" else "↕"
        }
        rotate = control(R.drawable.ic_chevron, "") { landscape = !landscape; turn() }
        val menu = control(R.drawable.ic_menu, "جمله‌های قبلی") { list() }
        val close = control(R.drawable.ic_close, T("Close")) { dlg.dismiss() }
        fun arrow(s: String, step: Int) = white(30f).apply {
            text = s; textDirection = View.TEXT_DIRECTION_LTR; setOnClickListener { browse(step) }
        }
        for ((v, g) in listOf(rotate to (Gravity.TOP or Gravity.LEFT), menu to (Gravity.TOP or Gravity.CENTER_HORIZONTAL),
            close to (Gravity.TOP or Gravity.RIGHT), arrow("‹", -1) to (Gravity.BOTTOM or Gravity.LEFT),
            arrow("›", 1) to (Gravity.BOTTOM or Gravity.RIGHT)))
            root.addView(v, FrameLayout.LayoutParams(k.dp(k.touch), k.dp(k.touch), g).apply { setMargins(k.dp(12), k.dp(12), k.dp(12), k.dp(12)) })
        // The top controls keep clear of the camera cutout, whichever way the screen turns.
        root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            for (v in listOf(rotate, menu, close)) clearOfCamera(root, v, 0f, 0f, k.dp(8))
        }

        // Where each area sits, for "areas_in_place": every area on but the subtitles and the info boxes.
        val rects = HashMap<String, FloatArray>()
        val areas = cfg.areas()
        for (i in 0 until areas.length()) {
            val a = areas.optJSONObject(i) ?: continue
            val id = a.optString("id")
            if (a.optBoolean("enabled", true) && id != "subtitles" && id !in INFO_AREAS)
                rects[id] = floatArrayOf(a.optDouble("x").toFloat(), a.optDouble("y").toFloat(),
                    a.optDouble("w").toFloat(), a.optDouble("h").toFloat())
        }

        val isOpen = Ref.BooleanRef().apply { element = true }
        dlg = Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            setContentView(root)
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            setOnDismissListener { isOpen.element = false; screen = null; Orient.release(act) }
        }
        screen = dlg
        Orient.held++
        turn()
        dlg.show()
        val lastSubId = Ref.LongRef().apply { element = -1 }
        SubtitlePoll(isOpen, this, Handler(Looper.getMainLooper()), Ref.LongRef(), pos, touched, browsing,
            lastSubId, Ref.LongRef(), Ref.IntRef(), now, history, before, Ref.FloatRef(), Ref.ObjectRef<Typeface?>(),
            Ref.ObjectRef<Set<String>?>(), Ref.LongRef(), Ref.LongRef(), rects, root, Ref.IntRef(), Ref.IntRef(),
            center, phoneHalf, phoneBox, HashMap(), Ref.LongRef(), HashMap(), hintBox, Ref.ObjectRef<String?>(),
            Ref.IntRef(), noticeTitle, noticeText, noticeStart, noticeFix, notice, diag, historyEn, placed, HashMap()).run()
    }
}
