/*
 * The single screen of the app. It checks the login, loads the config on a background thread, and
 * then builds a header with two mode pills and a status pill, an update bar, and a body that holds
 * either the Play panel or Setup's tab strip with one tab's panel. Only one `panel` is live at a
 * time, and it receives tick, refresh, lines and result calls. Live state and core messages come
 * in through the Live.Watcher and CoreListener callbacks, are posted to the main thread, and are
 * painted by changed(). Panels reach this activity through Host: io runs work on the pool, ui
 * posts back to the main thread, and go/rerender switch or redraw screens. onResume registers the
 * watchers and the one-second tick, and onPause removes them and flushes the config.
 */
package app.fendavel.phone.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedDispatcher
import app.fendavel.phone.App
import app.fendavel.phone.Lang
import app.fendavel.phone.Prefs
import app.fendavel.phone.R
import app.fendavel.phone.Updater
import app.fendavel.phone.core.CoreListener
import app.fendavel.phone.core.StubCore
import app.fendavel.phone.ps.Ps5
import app.fendavel.phone.ps.PsConsole
import app.fendavel.phone.read.StreamOptions
import app.fendavel.phone.run.Live
import app.fendavel.phone.run.TranslateService
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The one screen: Setup / Play at the top (Setup holds the feature tabs),
 *  the live status beside them; each screen has its own help button. */
class MainActivity : Activity(), Live.Watcher, CoreListener, Host {

    /**
     * Main-thread handler. ui(), the tick, the saved-label timer and every callback coming off the
     * core or the updater are all posted through it.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A cached pool starts threads as they are needed, so io blocks such as the first config load
     * and a reset do not queue behind one another.
     */
    private val pool: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Assigned in onCreate only after the login check passes. onPause tests isInitialized because
     * an activity that redirected to login never gets one.
     */
    override lateinit var k: Kit
    /**
     * Built empty at construction. It holds real values only after onCreate's background load
     * hands them to cfg.set.
     */
    override val cfg: Cfg = Cfg(App.core)
    private lateinit var savedLabel: TextView // "Saved ✓" — saving must be visible
    /**
     * Empties the saved label. build() schedules it 1500 ms after each save report and cancels any
     * pending one first, so the label stays up for 1.5 s after the latest save.
     */
    private val clearSaved = Runnable { savedLabel.text = "" }
    /**
     * Holds the current screen. showMode empties it before it builds either mode.
     */
    private lateinit var body: FrameLayout
    /**
     * The one screen that takes live updates. open and openTab replace it, and showMode and
     * onDestroy close it.
     */
    private var panel: Panel? = null

    // Two top-level modes: Play (the default) shows the translation; Setup
    // holds the tools, one tab each (openTab below).
    private var mode = "play"
    /**
     * Setup's open tab id. It is kept across mode switches, so going back to Setup reopens the
     * same tab. It defaults to "source" when no saved state exists.
     */
    private var tab = "source"
    /**
     * Stays false until the config has arrived and build() has run. Every path that touches the
     * lateinit views (changed, showUpdate, tick, linesChanged, onNewIntent) checks it first.
     */
    private var loaded = false
    /**
     * The core's last non-blank message after passing through T(). changed() shows it in place of
     * the IDLE and READING defaults, and null brings those defaults back.
     */
    private var coreStatus: String? = null

    /**
     * Built in build() and filled or hidden by showUpdate.
     */
    private lateinit var updateBar: LinearLayout

    /**
     * Both are built in header() and repainted by changed() on every Live or core status change.
     */
    private lateinit var status: TextView
    private lateinit var statusDot: View
    /**
     * Null until build() runs. The back handlers use a safe call, so a back press before that
     * falls through to moving the task back (33+) or to the default behaviour.
     */
    private var shell: Shell? = null
    override val act: Activity get() = this

    // Setup's tabs: id, label and icon, in strip order.
    private val tabList = listOf(
        Triple("source", "Source", R.drawable.ic_source),
        Triple("trsource", "منبع ترجمه", R.drawable.ic_globe),
        Triple("show", "Show on", R.drawable.ic_show),
        Triple("snapshot", "Snapshot", R.drawable.ic_snapshot),
        Triple("translator", "Translator", R.drawable.ic_translator),
        Triple("looks", "ظاهر زیرنویس", R.drawable.ic_subtitle),
        Triple("profile", "Game profile", R.drawable.ic_profile),
        Triple("areas", "Read areas", R.drawable.ic_areas),
    )

    /**
     * Permission request codes. onRequestPermissionsResult switches on ASK_CAMERA and
     * ASK_CAMERA_USB.
     */
    companion object {
        const val ASK_CAMERA = 3
        /** A USB capture card reached through the phone's camera — same access. */
        const val ASK_CAMERA_USB = 5
        const val ASK_MIC = 4
    }

    // The guide page the help dialog's full-guide button opens, per screen.
    private val GUIDE_AT = mapOf(
        "show" to "تلویزیون: چطور کار می‌کند",
    )

    // Per-screen help: the ? button on every screen opens a dialog with what
    // is on it and the next step. The full guide stays one tap away.
    val HELP = mapOf(
        "play" to (
            "۱. حالت نمایش را انتخاب کنید: فقط زیرنویس (صفحهٔ سیاه)، بازی و زیرنویس " +
            "روی گوشی، فقط دوبله، یا زیرنویس و دوبله. (با ایکس‌باکس: تصویر بازی روی " +
            "گوشی است و زیرنویس زیر آن؛ برای صفحهٔ سیاه، «زیرنویس تمام‌صفحه» پایین " +
            "پخش‌کنندهٔ ایکس‌باکس.)\n" +
            "۲. «شروع ترجمه» را بزنید. اگر چیزی کم باشد، برنامه می‌گوید کدام مرحله.\n" +
            "۳. در صفحهٔ سیاه: ✕ می‌بندد. فلش بالا سمت چپ صفحه را می‌چرخاند: ↕ یعنی " +
            "صفحه با چرخاندن گوشی می‌چرخد، ↔ یعنی صفحه افقی می‌ماند (دوباره بزنید تا " +
            "برگردد). ☰ (بالا وسط) جمله‌های قبلی را با انگلیسی‌شان نشان می‌دهد؛ ‹ › یا " +
            "کشیدن انگشت، جملهٔ قبلی و بعدی.\n" +
            "۴. اگر قطع شد، متن قرمز زیر دکمه دلیل و راه حل را می‌گوید."
        ),
        "source" to (
            "اینجا کنسول را انتخاب می‌کنید: PS5 یا Xbox.\n" +
            "با ایکس‌باکس: «Open the Xbox player» را بزنید و با حساب مایکروسافت وارد شوید؛ " +
            "حساب PSN و مراحل زیر لازم نیست.\n" +
            "با PS5، گوشی را یک بار وصل می‌کنید:\n" +
            "۱. «پیش از شروع»: همهٔ ردیف‌ها باید سبز باشند (وای‌فای، VPN خاموش…).\n" +
            "۲. حساب PSN: آیدی «حساب دوم» را بنویسید (نه حسابی که با آن بازی می‌کنید).\n" +
            "۳. پیدا کردن PS5: PS5 روشن و روی همان وای‌فای باشد.\n" +
            "۴. کد PS5: در PS5، Settings › System › Remote Play › Pair Device و کد ۸ رقمی را بزنید.\n" +
            "در همان صفحهٔ Remote Play گزینهٔ Hide Remote Play را روشن کنید تا عنوان «Remote Play» بالای تلویزیون نماند.\n" +
            "۵. بعد از راه‌اندازی، بالای صفحه «بازی» را بزنید و بعد «شروع ترجمه»."
        ),
        "trsource" to (
            "منبع ترجمه: «ترجمهٔ آنلاین» (پیشنهادی، کم‌حجم: بستهٔ اصلی روی گوشی و جملهٔ تازه از سرور لومورا) یا «ترجمهٔ آفلاین»: نسخهٔ کامل آفلاین (حدود ۴۶۰ هزار جمله، حدود ۵۰ مگابایت) یک بار روی گوشی دانلود می‌شود و ترجمه بدون اینترنت می‌آید؛ بهتر است با وای‌فای. دوبله در هر دو حالت از سرور لومورا است."
        ),
        "looks" to "ظاهر صفحهٔ سیاه زیرنویس: اندازه، فونت و رنگ زیرنویس، نام گوینده (روشن یا خاموش، اندازه و رنگ) و جملهٔ قبلی. نمونهٔ بالای صفحه همان لحظه عوض می‌شود. برای دوبله، «Speaker Names» در تنظیمات زیرنویس خود بازی باید روشن بماند.",
        "show" to "نمایش ترجمه روی خود تلویزیون (به‌جای گوشی). فقط برای تلویزیون‌های Android TV / Google TV و سامسونگ Tizen از ۲۰۱۵ به بعد، با PS5 وصل به HDMI خود تلویزیون. برنامهٔ تلویزیون را با Downloader روی تلویزیون نصب کنید (نشانی: play.lumora.example/lumora-tv.apk)؛ کد ۶ رقمی نشان می‌دهد؛ «Connect a TV» را بزنید و کد را وارد کنید.",
        "snapshot" to "ترجمهٔ همهٔ نوشته‌های تصویر با یک دکمه: منوها، نقشه، گوشی داخل بازی، مشخصات ماشین. وقتی ترجمه روشن است «Translate the whole picture» را بزنید.",
        "translator" to "ترجمه با سرور لومورا انجام می‌شود و هر جمله برای همه ذخیره می‌ماند. خروج از حساب لومورا و حافظهٔ ترجمه هم اینجاست.",
        "profile" to "پروفایل بازی GTA VI: جای خواندن زیرنویس و ظاهر ترجمه. معمولاً لازم نیست چیزی را عوض کنید.",
        "areas" to "بخش‌هایی از صفحهٔ بازی که برنامه می‌خواند. روشن و خاموش کردنشان همان دو گزینهٔ «بازی» است («هدف مأموریت و راهنمای بازی» و «پیام‌های گوشی، منوها و اعلان‌ها»)؛ شکل متن در «ظاهر زیرنویس». جابه‌جا کردن جای خواندن فقط وقتی لازم است که ترجمه نمی‌آید (اول در «پروفایل بازی» یک کپی بسازید).",
    )

    /**
     * Runs every 1000 ms: it posts itself again at the end of each run. onResume starts it and
     * onPause removes it, so it never runs while paused.
     */
    private val tick = object : Runnable {
        override fun run() {
            // Status and lines arrive through CoreListener; this tick refreshes
            // the open panel once a second.
            if (loaded) {
                // Panels use this for once-a-second refreshes; nothing is ticked before the config
                // has loaded.
                panel?.tick()
                // Rebind the preview when Play is showing and the reader lost it.
                if (panel is PlayPanel && App.reader != null && App.reader?.preview == null &&
                    Prefs(this@MainActivity).preview) wirePreview()
            }
            // Reposting happens even while loaded is false, so the loop is already running when
            // the config arrives.
            main.postDelayed(this, 1000)
        }
    }

    override fun attachBaseContext(base: Context) {
        // The chosen UI language is baked into the base context, so the
        // resources this activity renders come out in that language.
        super.attachBaseContext(Lang.wrap(base))
    }

    /**
     * Order matters here: the login gate, then restoring mode and tab, then a themed placeholder,
     * then the back callback, and finally an async config load that either triggers a recreate or
     * builds the real UI.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Orient.upright(this, true)
        // Returning here skips the assignment of k, which is why onPause guards on it.
        if (Gamefa.token(this).isEmpty()) { Gamefa.toLogin(this); return } // not logged in: to the login screen
        // The restored mode and tab survive a re-create.
        val prefs = Prefs(this)
        // The saved instance state wins over the persisted last mode, so a rotation keeps the
        // current mode even before Prefs is updated.
        mode = savedInstanceState?.getString("mode") ?: prefs.lastMode
        tab = savedInstanceState?.getString("tab") ?: "source"
        // Strings ready too — the loading card below must not flash in English.
        T.load(this, prefs.uiLanguage.ifEmpty { "en" })
        // Built from the persisted dark flag. The check after the config loads compares the
        // config's theme against this same flag.
        k = Kit(this, prefs.dark)
        // No white splash card: the window already carries the theme's
        // background and the first screen paints the same color.
        window.decorView.setBackgroundColor(k.bg)
        // A plain themed placeholder. build() replaces it with the shell's view once the config is
        // ready.
        setContentView(FrameLayout(this).apply { setBackgroundColor(k.bg) })
        Gamefa.fitInsets(this) // pad the loading card clear of the cutout/bars too
        // Android 13+ routes the system back through this callback, so the
        // panel-back must run here as well.
        if (Build.VERSION.SDK_INT >= 33) {
            // When the shell does not consume back, the task moves to the background rather than
            // the activity finishing. Before build() the shell is null, so back always
            // backgrounds.
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT
            ) { if (shell?.back() != true) moveTaskToBack(true) }
        }
        // Config arrives before anything draws: no panel ever draws defaults first.
        io {
            // Runs on the pool. A failed load yields an empty object, so the UI still builds and
            // each cfg read falls back to its default.
            val first = try { cfg.loadBlocking() } catch (e: Exception) { JSONObject() }
            ui {
                // Applied on the main thread before any panel exists, so the first drawn values
                // are the loaded ones.
                cfg.set(first)
                cfg.mapPages()
                // The UI language is Persian; an empty one would fall back to
                // the phone's locale.
                val saved = "fa".ifEmpty {
                    T.load(this, "en")
                    T.fromLocale(Locale.getDefault())
                        .also { cfg.put("ui_lang", it) }
                }
                // Any theme value other than "light" counts as dark, including a missing key,
                // because the default is "dark".
                val dark = cfg.str("theme", "dark") != "light"
                // If the config's language or theme differs from the prefs that T and k were built
                // from, the prefs are updated and the activity recreated. For example, a config
                // theme of "light" with prefs.dark true triggers one recreate, and on the next
                // pass the values match and the UI builds.
                if (saved != prefs.uiLanguage || dark != prefs.dark) {
                    prefs.uiLanguage = saved; prefs.dark = dark
                    // Flushed before recreate so the new instance loads the same values.
                    cfg.flush()
                    recreate()
                    return@ui
                }
                // Set before build() because build calls changed() and showUpdate(), and both
                // return early while loaded is false.
                loaded = true
                build()
                // Uses the launching intent. Intents that arrive later go through onNewIntent.
                debugOptions(intent) // debug extras, once the UI is up
            }
        }
        // Only on API 33 and later, where notification posting needs a runtime grant. The result
        // is not acted on here.
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 2)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            ASK_CAMERA_USB -> {
                // The pending action is taken and cleared before the grant check, so a denial
                // drops it and a later grant cannot replay it.
                val pending = afterCamera.also { afterCamera = null }
                // Denied is denied — card readers attach as cameras too.
                // Start nothing over a missing permission; say why.
                if (grantResults.firstOrNull() != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "کارت کپچر به اجازهٔ دوربین نیاز دارد: اندروید کارت کپچر را دوربین می‌داند.", Toast.LENGTH_LONG).show()
                    return
                }
                // Runs the action a panel stored in afterCamera before asking for the permission.
                pending?.invoke()
            }
            ASK_CAMERA -> {
                // Looks CAMERA up among the permissions actually requested. If it was not among
                // them (index -1), the capture service starts anyway.
                val i = permissions.indexOf(android.Manifest.permission.CAMERA)
                if (i >= 0 && grantResults.getOrNull(i) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "کارت کپچر به اجازهٔ دوربین نیاز دارد: اندروید کارت کپچر را دوربین می‌داند.", Toast.LENGTH_LONG).show()
                    return
                }
                // Starts the translation service reading from the capture card.
                TranslateService.start(this, TranslateService.Source.CARD)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These keys are read back in onCreate ahead of prefs.lastMode and the "source" default.
        outState.putString("mode", mode); outState.putString("tab", tab)
    }

    /**
     * A one-shot action that panels set before requesting ASK_CAMERA_USB. It is cleared whether or
     * not the grant comes.
     */
    var afterCamera: (() -> Unit)? = null

    private lateinit var modeSetup: TextView
    private lateinit var modePlay: TextView

    /**
     * Assembles the real UI once the config is loaded. It must run after loaded is set, because
     * its final calls paint state.
     */
    private fun build() {
        // Every config write answers here — settings are not silent.
        cfg.saved = { ok ->
            savedLabel.text = if (ok) T("Saved ✓") else T("Save failed")
            // Cancelling first restarts the 1.5 s window on every save, so rapid saves do not
            // blank the label early.
            main.removeCallbacks(clearSaved); main.postDelayed(clearSaved, 1500)
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(k.bg)
            // Persian is RTL: the whole chrome mirrors before it inflates.
            layoutDirection = if (T.rtl) View.LAYOUT_DIRECTION_RTL
                              else View.LAYOUT_DIRECTION_LTR
        }

        root.addView(header())
        // The update notice sits right under the header on every screen, so an
        // update never hides behind whatever panel is open.
        updateBar = k.row().apply {
            background = k.round(k.accentSoft, 0)
            setPadding(k.dp(16), k.dp(8), k.dp(16), k.dp(8))
            visibility = View.GONE
        }
        root.addView(updateBar)
        body = FrameLayout(this)
        // Zero height with weight 1 gives the body whatever height the header and update bar
        // leave.
        root.addView(body, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        // The side menu shell wraps the screen.
        val sh = Shell(this, k, root)
        // Kept so both back paths, onResume, focus changes and onDestroy can reach the shell.
        shell = sh
        // Replaces the placeholder from onCreate.
        setContentView(sh.view)
        // The system bars take the theme's colors; light themes get dark glyphs.
        window.statusBarColor = k.panel
        window.navigationBarColor = k.bg // gesture/nav strips match the screen
        // Only light themes set the light-bar flags. Dark themes keep the default light glyphs on
        // the dark bars.
        if (!k.dark) {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }

        // Draws the mode first, then the status and any update; all three rely on views created
        // just above.
        showMode()
        changed() // paint the connection state right now
        showUpdate() // paint any update notice already found
        // Forced-update check on launch.
        if (Gamefa.token(this).isNotEmpty()) sh.forcedNow()
    }

    /** The top bar: the mode buttons and the live status, with a hidden brand
     *  row and hidden quick toggles. */
    private fun header(): View {
        val icon = ImageView(this).apply {
            setImageResource(R.mipmap.ic_launcher)
            clipToOutline = true
            outlineProvider = ViewOutlineProvider.BACKGROUND
            // Transparent so the corners' antialiasing blends with the bar
            // instead of ringing them in a grey/white square.
            background = k.round(Color.TRANSPARENT, 10)
            layoutParams = LinearLayout.LayoutParams(k.dp(36), k.dp(36))
        }
        // Shows Updater.current as the version text.
        val ver = k.text("v${Updater.current(this)}", k.base - 2.5f, k.muted, k.bold)
        ver.textDirection = View.TEXT_DIRECTION_LTR // reads left to right whatever the UI's RTL
        val title = k.column(k.text("Lumora", k.base + 1.5f, k.text, k.heavy), ver)
        // build() registered its setSaved callback just before calling header(), and that callback
        // writes here. No config write can report before this assignment.
        savedLabel = k.text("", k.base - 2.5f, k.muted)
        val langButton = k.iconButton(R.drawable.ic_globe, T("App language")) { pickLanguage() }
        // The language button is built but hidden, and its row is hidden too. pickLanguage is
        // still reachable through Host.
        langButton.visibility = View.GONE
        val theme = k.iconButton(
            if (k.dark) R.drawable.ic_sun else R.drawable.ic_moon,
            T("Switch between light and dark")
        ) {
            // The config and the pref are flipped together, so after recreate the onCreate
            // comparison matches and does not recreate a second time.
            cfg.put("theme", if (k.dark) "light" else "dark", true)
            Prefs(this).dark = !k.dark
            recreate() // a fresh Kit reads the flipped pref
        }
        val top = k.row(icon, title, k.grow(View(this)), savedLabel, langButton, theme, gap = 10)
        // The whole brand row stays hidden; only the mode and status bar shows.
        top.visibility = View.GONE
        // Setup and Play are the two modes.
        modeSetup = modeButton(T("Setup"), R.drawable.ic_setup) { setMode("setup") }
        modePlay = modeButton(T("Play"), R.drawable.ic_play) { setMode("play") }
        val modes = k.row(modeSetup, modePlay, gap = 4).apply {
            // A radius of 999 rounds the row into a pill whatever its height.
            background = k.round(k.panel2, 999)
            setPadding(k.dp(4), k.dp(4), k.dp(4), k.dp(4))
        }
        // The main screen's truth at a glance: a colored dot and one plain
        // status line.
        statusDot = View(this).apply {
            background = k.round(k.muted, 999)
            layoutParams = LinearLayout.LayoutParams(k.dp(7), k.dp(7))
        }
        status = k.text(T("Starting…"), k.base - 2.5f, k.muted, k.bold)
        // Long core messages wrap to two lines and then end in an ellipsis.
        status.maxLines = 2; status.ellipsize = TextUtils.TruncateAt.END
        val statusPill = k.row(statusDot, k.grow(status), gap = 7).apply {
            background = k.round(k.panel2, 999, k.line)
            setPadding(k.dp(12), k.dp(8), k.dp(12), k.dp(8))
        }
        // One row: the modes, then the status taking the rest of the bar.
        val bar = k.row(modes, k.grow(statusPill), gap = 10)
        // Quick toggles, each taking effect at once; the strip stays hidden.
        val quick = k.hscroll(k.row(
            chip(T("Overlays"), cfg.bool("overlays_enabled", true)) { on -> cfg.put("overlays_enabled", on) },
            chip(T("Live translations"), cfg.bool("live_translations", true)) { on -> cfg.put("live_translations", on); panel?.refresh() },
            chip(T("Preview"), Prefs(this).preview) { on -> Prefs(this).preview = on; panel?.refresh(); wirePreview() },
            gap = 8)).also { it.visibility = View.GONE }
        return k.column(
            k.column(top, bar, quick).also {
                it.setPadding(k.dp(16), k.dp(12), k.dp(16), k.dp(12))
                it.setBackgroundColor(k.panel)
            },
            // accent underline under the bar
            View(this).apply { background = k.sunset(0); alpha = 0.85f;
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, k.dp(2)) },
        )
    }

    /** A mode pill: the icon beside the label, filled when active. */
    private fun modeButton(label: String, icon: Int, click: () -> Unit): TextView =
        k.text(label, k.base, k.muted, k.bold).apply {
            gravity = Gravity.CENTER
            minHeight = k.dp(40)
            setPadding(k.dp(16), k.dp(8), k.dp(18), k.dp(8))
            compoundDrawablePadding = k.dp(6); tag = icon
            setOnClickListener { click() }
        }

    /** An on/off chip that takes effect instantly. */
    private fun chip(label: String, on: Boolean, set: (Boolean) -> Unit): SwitchRow =
        k.switch_(label, on, true, set).apply {
            background = k.round(k.panel2, 999, k.line)
            setPadding(k.dp(14), k.dp(2), k.dp(9), k.dp(2))
        }

    private fun setMode(m: String) {
        // Tapping the mode that is already active does not rebuild the screen.
        if (m == mode) return
        mode = m
        Prefs(this).lastMode = m // reopen where the user was
        showMode()
    }

    private fun paintMode(v: TextView, on: Boolean) {
        // The active pill gets the gradient and white text and icon; the inactive one is cleared
        // to muted.
        v.background = if (on) k.sunset(999) else null
        v.setTextColor(if (on) Color.WHITE else k.muted)
        v.setCompoundDrawablesRelativeWithIntrinsicBounds(
            k.tinted(v.tag as Int, if (on) Color.WHITE else k.muted, 15), null, null, null)
    }

    /**
     * Closes the old panel and clears the preview before building the new screen, so no stale
     * panel or canvas keeps receiving updates.
     */
    private fun showMode() {
        paintMode(modeSetup, mode == "setup"); paintMode(modePlay, mode == "play")
        body.removeAllViews()
        panel?.close() // the old screen stops taking live updates
        App.reader?.preview = null // and frees the preview canvas
        // Play has no tabs; open() fills the body and wires the preview.
        if (mode == "play") { open(PlayPanel(this)); return }
        // Setup: the top tab bar picks the screen; content fills below.
        val content = FrameLayout(this)
        // The tab strip sits on top with the content frame beneath it, weighted to fill the rest
        // of the body.
        body.addView(k.column(tabs()).apply {
            addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        })
        // Reopens the remembered tab, so switching modes keeps the Setup position.
        openTab(tab, content)
    }

    /** Setup's tab strip: icon above each label, the open tab highlighted. */
    private fun tabs(): View {
        // One text view per entry in tabList, in list order. showChosen relies on that order to
        // find the open tab's child.
        val row = k.row(gap = 4).apply { setPadding(k.dp(10), k.dp(8), k.dp(10), k.dp(8)) }
        for ((key, label, icon) in tabList) {
            val on = key == tab
            // The lock mark is only visual; tapping a locked tab still opens it.
            val locked = (key == "areas" || key == "pages") && cfg.locked()
            val shown = "${T(label)}${if (locked) " 🔒" else ""}"
            row.addView(k.text(shown, k.base - 2f, if (on) k.accentUi else k.muted, k.bold).apply {
                gravity = Gravity.CENTER
                val dr = k.tinted(icon, if (on) k.accentUi else k.muted, 22)
                setCompoundDrawablesRelativeWithIntrinsicBounds(null, dr, null, null) // icon above the label
                compoundDrawablePadding = k.dp(4)
                setPadding(k.dp(12), k.dp(9), k.dp(12), k.dp(9))
                minWidth = k.dp(72)
                background = if (on) k.round(k.accentSoft, 10) else null
                // Picking another tab rebuilds all of Setup through showMode, which redraws the
                // strip with the new highlight.
                setOnClickListener { if (tab != key) { tab = key; showMode() } }
            })
        }
        // The strip scrolls when the tabs don't fit; once laid out it centers
        // the open tab, so the selection is never off-screen.
        fun showChosen(row: LinearLayout, hs: android.widget.HorizontalScrollView) {
            // A tab id missing from tabList gives −1, getChildAt returns null, and nothing
            // scrolls.
            val i = tabList.indexOfFirst { it.first == tab }
            val tab = row.getChildAt(i) ?: return
            val maxX = (row.width - hs.width).coerceAtLeast(0)
            hs.scrollTo((tab.left - (hs.width - tab.width) / 2).coerceIn(0, maxX), 0)
        }
        val hs = k.hscroll(row)
        hs.setBackgroundColor(k.panel)
        // Only the first three layouts that have real widths scroll. After that, re-layouts leave
        // the user's scroll position alone.
        var tries = 0
        // Posted so the scroll runs after the layout pass has settled the children's positions.
        hs.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (row.width > 0 && hs.width > 0 && tries++ < 3) hs.post { showChosen(row, hs) }
        }
        // A hairline under the scrollable strip separates it from the content.
        val rule = View(this).apply {
            setBackgroundColor(k.line)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, k.dp(1))
        }
        return k.column(hs, rule)
    }

    /**
     * Any id without its own branch opens Source.
     */
    private fun openTab(id: String, into: FrameLayout) {
        val p: Panel = when (id) {
            "show" -> ShowPanel(this)
            "source" -> SourcePanel(this)
            "trsource" -> TrSourcePanel(this)
            "looks" -> LooksPanel(this)
            "areas" -> AreasPanel(this)
            "pages" -> PagesPanel(this)
            "guide" -> GuidePanel(this)
            "snapshot" -> SnapshotPanel(this)
            "profile" -> ProfilePanel(this)
            "translator" -> TranslatorPanel(this)
            else -> SourcePanel(this) // unknown tab ids open Source
        }
        // Becomes the live panel before refresh, so ticks and lines reach it right away.
        panel = p
        p.view.setPadding(k.dp(16), k.dp(4), k.dp(16), k.dp(12))
        // Tabs with a reset box get it below their panel, inside the same scroll.
        val reset = resetBox(id)
        into.addView(k.scroll(if (reset == null) p.view else k.column(p.view, reset)))
        // Gravity.LEFT is absolute, so the help button stays bottom-left even in the RTL layout.
        into.addView(helpButton(id), FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT or Gravity.BOTTOM))
        p.refresh()
    }

    /** The reset-to-default box for the screens that have one. Each resets
     *  only its own part, named in the hint under the button. */
    private fun resetBox(id: String): View? {
        // Ids with no entry return null and get no box. An empty id is treated like "source".
        val name = when (id) {
            "show" -> "جاهایی که ترجمه نشان داده می‌شود"
            "pages" -> "چه چیزی ترجمه شود، ناحیه‌های خواندن و صفحه‌های بازی"
            "areas" -> "چه چیزی ترجمه شود، ناحیه‌های خواندن و صفحه‌های بازی"
            "looks" -> "اندازه، فونت، رنگ و جای زیرنویس (گوشی و تلویزیون)"
            "profile" -> "چه چیزی ترجمه شود، ناحیه‌های خواندن و صفحه‌های بازی"
            "", "source" -> "کیفیت تصویر، استریم و سرعت خواندن"
            else -> return null
        }
        // Two taps: the first re-labels the button to arm it, a second tap
        // within five seconds resets.
        val hint = k.muted("فقط این بخش برمی‌گردد: $name.", true)
        // Starts at 0, so the first tap always only arms the button. A second tap within 5000 ms
        // resets; for example, a tap at t+3000 resets, while one at t+6000 arms again.
        var lastTap = 0L
        // lateinit because the click lambda relabels the button it belongs to.
        lateinit var button: TextView
        button = k.button("بازگشت این بخش به تنظیمات پیش‌فرض") {
            if (System.currentTimeMillis() - lastTap > 5000) {
                lastTap = System.currentTimeMillis(); button.text = "مطمئنید؟ برای برگرداندن دوباره بزنید"
                return@button
            }
            // The disabled button is not re-enabled here; the rerender after the reset rebuilds
            // Setup with a fresh one.
            button.isEnabled = false // one reset at a time
            // Collects only the keys this section resets. It goes to the core as one update.
            val p = org.json.JSONObject()
            when (id) {
                "show" -> p.put("overlays_enabled", true).put("device_overlays", false)
                    .put("obs_overlays", false).put("live_translations", true)
                "looks" -> {
                    // Clearing the saved overrides gives back the defaults —
                    // the TV look's keys go too, so the TV side resets as well.
                    val keys = listOf(
                        "sub_size", "sub_font", "sub_color", "name_size", "name_color",
                        "show_names", "show_before", "areas_in_place",
                        "tv_size", "tv_font", "tv_color", "tv_place", "tv_bg",
                        "tv_shift", "tv_look_set")
                    // These keys are removed from the "gamefa" shared preferences directly, and
                    // the gamefa_look config entry is set to null.
                    getSharedPreferences("gamefa", MODE_PRIVATE).edit()
                        .apply { keys.forEach { remove(it) } }.apply()
                    p.put("gamefa_look", org.json.JSONObject.NULL)
                }
                "pages", "areas", "profile" -> {
                    // The three share one map (shown): a reset clears it for
                    // every profile of this game.
                    val game = cfg.profileGame()
                    val clean = (cfg.obj("shown")?.let { Cfg.clone(it) }
                        ?: org.json.JSONObject())
                    cfg.allProfiles().filter { it.optString("game", it.optString("id")) == game }
                        .forEach { clean.remove(it.optString("id")) }
                    // Also points profile back at the game id and empties profile_opts.more and
                    // area_fx.
                    p.put("shown", clean).put("profile", game)
                        .put("profile_opts", org.json.JSONObject().put("more", org.json.JSONObject()))
                        .put("area_fx", org.json.JSONObject())
                    // GTA VI's all-areas mode goes back to off as well.
                    if (game == "gta6") p.put("gamefa_all_areas", false)
                }
                else -> p.put("timing_custom", org.json.JSONObject.NULL)
                    .put("stream_decoder", "").put("stream_codec", "h264")
                    .put("stream_fps", 0).put("stream_bitrate_kbps", 0).put("stream_read_fps", 0)
                    .put("stream_threaded", false)
                    .put("stream_fast_recovery", false).put("stream_stats", false)
                    .put("ps5_resolution", 0)
                    .put("xbox_resolution", StreamOptions.XBOX_AUTO)
            }
            cfg.flush() // the rebuild must read the cleared record, not a pending save
            io {
                // Defaults go to the engine, then the config is read back from it.
                val reseted = try { App.core.updateConfig(p.toString()); cfg.loadBlocking() }
                    catch (e: Exception) { null }
                ui {
                    if (reseted != null) cfg.set(reseted)
                    // For the looks reset, the TV look is reapplied, and the config is flushed
                    // when apply reports a change.
                    if (id == "looks" && TvLook.apply(this, cfg)) cfg.flush()
                    // In Setup this rebuilds the screen, which also replaces the disabled reset
                    // button.
                    rerender()
                    Toast.makeText(this, if (reseted != null)
                        "این بخش به تنظیمات پیش‌فرض برگشت." else
                        "برنگشت؛ دوباره امتحان کنید.", Toast.LENGTH_SHORT).show()
                }
            } }
        return k.column(
            View(this).apply { setBackgroundColor(k.line); layoutParams =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, k.dp(1)).apply {
                    topMargin = k.dp(18); bottomMargin = k.dp(12) } },
            button, hint,
        ).apply { setPadding(k.dp(16), 0, k.dp(16), k.dp(48)) }
    }

    /**
     * Used for Play only. Setup panels go through openTab.
     */
    private fun open(p: Panel) {
        panel = p
        // Breathing room on every panel.
        p.view.setPadding(k.dp(16), k.dp(14), k.dp(16), k.dp(40))
        body.addView(k.scroll(p.view), FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // A red ? opens this screen's help.
        body.addView(helpButton("play"), FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT or Gravity.BOTTOM))
        p.refresh()
        // Runs after panel is set, so wirePreview sees the PlayPanel and hooks the reader to it.
        wirePreview()
    }

    /**
     * An id with no HELP entry falls back to the Play text. An id with no GUIDE_AT entry passes an
     * empty page name to openGuide.
     */
    private fun helpButton(id: String): View {
        val q = k.text("؟", k.base + 3f, Color.WHITE, k.heavy).apply {
            gravity = Gravity.CENTER
            background = k.round(Shell.RED, 999)
            layoutParams = FrameLayout.LayoutParams(k.dp(34), k.dp(34))
            elevation = k.dp(6).toFloat()
            setOnClickListener {
                val msg = HELP[id] ?: HELP.getValue("play")
                lateinit var dlg: Dialog // kept so the tap-out close and the button share one call
                val guide = k.button("راهنمای کامل", true) {
                    dlg.dismiss(); shell?.openGuide(GUIDE_AT[id] ?: "")
                }
                dlg = k.dialog(k.card(18,
                    k.text("راهنمای این بخش", k.base + 1f, k.text, k.heavy),
                    k.text(msg, k.base - 0.5f, k.text).apply { setLineSpacing(0f, 1.35f); setPadding(0, k.dp(10), 0, k.dp(10)) },
                    guide))
                // Tapping outside the card closes too: the dialog's own layout
                // draws the scrim around it.
                (dlg.window?.decorView as? ViewGroup)?.getChildAt(0)?.setOnClickListener { dlg.dismiss() }
                dlg.show()
            }
        }
        // The button sits in a padded corner frame, clear of the screen edges.
        val corner = FrameLayout(this).apply {
            setPadding(k.dp(14), k.dp(8), k.dp(14), k.dp(14))
        }
        corner.addView(q, FrameLayout.LayoutParams(k.dp(40), k.dp(40)))
        return corner
    }

    /**
     * Always switches to Setup and rebuilds, even when the tab is already open, and persists the
     * mode like setMode does.
     */
    override fun go(tab: String) { this.tab = tab; mode = "setup"; Prefs(this).lastMode = mode; showMode() }
    /**
     * Setup is rebuilt from scratch; Play only refreshes its panel, so the preview and scroll stay
     * in place.
     */
    override fun rerender() { if (mode == "setup") showMode() else panel?.refresh() }
    /**
     * Runs the block on the cached pool; blocks may run concurrently.
     */
    override fun io(block: () -> Unit) { pool.execute(block) }
    /**
     * Posts the block to the main looper, even when called from the main thread.
     */
    override fun ui(block: () -> Unit) { main.post(block) }

    /** The UI-language picker; the activity re-creates in the chosen language. */
    override fun pickLanguage() {
        // Stores the choice in both the config and Prefs before recreate, so the onCreate
        // comparison agrees.
        k.pick(T("App language"), T.langs.map { it.code to it.name },
            T.code) { chosen ->
            cfg.put("ui_lang", chosen, true)
            Prefs(this).uiLanguage = chosen
            recreate()
        }
    }

    /**
     * Without a token nothing is registered, and the login redirect from onCreate stands.
     */
    override fun onResume() {
        super.onResume()
        Orient.upright(this)
        if (Gamefa.token(this).isEmpty()) return
        Gamefa.check(this)
        shell?.resumed()
        // Pairs with Live.unwatch in onPause, so state changes are only delivered while the screen
        // is in the foreground.
        Live.watch(this)
        App.core.setListener(this)
        main.post(tick)
        // Check for an update each time the app comes up.
        Updater.check(this) { main.post { showUpdate() } }
        // A config that is still loading skips these calls; build() paints them once loaded is
        // set.
        if (loaded) { changed(); showUpdate(); wirePreview() }
    }

    /**
     * Opens the shell's menu entry with that id, if the shell exists.
     */
    fun showMenu(id: String) { shell?.show(id) }

    // Before Android 13 the system back arrives here.
    @Deprecated("Android 12 and older")
    override fun onBackPressed() { if (shell?.back() == true) return; super.onBackPressed() }

    /** When the window gets focus back, the panel re-measures its layout (the
     *  screen may have turned meanwhile) and the shell re-checks the forced
     *  update. */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Both calls are skipped while the shell or panel is still null.
        if (hasFocus) panel?.focused()
        if (hasFocus) shell?.forcedKept()
    }

    override fun onPause() {
        // k is assigned late in onCreate (after the login check); an onPause
        // before that must not touch the UI.
        if (!::k.isInitialized) { super.onPause(); return }
        Live.unwatch(this) // core + panel keep going in the background
        App.core.setListener(null)
        main.removeCallbacks(tick)
        App.reader?.preview = null
        // Writes out any pending config changes before the app may be stopped.
        cfg.flush()
        super.onPause()
    }

    override fun onDestroy() {
        // Closes the live panel and the shell; both calls are skipped while they are still null.
        panel?.close(); shell?.destroyed(); super.onDestroy()
    }

    // ── Live updates: the core decides, the panels just render what arrives ──

    /** Points the reader's preview at Play's picture, or clears it when Play
     *  isn't showing or the preview is off. */
    private fun wirePreview() {
        // The lambda posts each bitmap to the main thread, so the reader may deliver frames from
        // any thread.
        val p = panel as? PlayPanel
        // With no reader there is nothing to hook, and no preview is set.
        val reader = App.reader ?: return
        reader.preview = if (p != null && Prefs(this).preview)
            { bmp -> main.post { p.picture(bmp) } } else null
    }

    override fun changed() {
        if (!loaded) return // before config: the later rebuild paints the truth
        // The core's message replaces the default text only in IDLE and READING. The other states
        // always show their fixed labels.
        val (text, dot) = when (Live.state) {
            Live.State.IDLE -> (coreStatus ?: T("Ready")) to k.muted
            Live.State.STARTING -> T("Starting…") to k.warn
            Live.State.CONNECTING -> T("Connecting to the PS5…") to k.warn
            Live.State.READING -> (coreStatus ?: T("Translating")) to k.ok
            Live.State.ENDED -> T("Stopped") to k.muted
            Live.State.FAILED -> "خطا" to k.err
        }
        status.text = text
        // Only FAILED colors the text itself; the other states color the dot alone.
        status.setTextColor(if (Live.state == Live.State.FAILED) k.err else k.text)
        statusDot.background = k.round(dot, 999)
        // The screen stays lit while reading.
        if (Live.state == Live.State.READING) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Lets the open panel redraw from the new Live state.
        panel?.refresh()
    }

    /** Asks for the account passcode the PS5 wants; a wrong one asks again. */
    override fun askPin(incorrect: Boolean) {
        // A new dialog each time the core asks. The wrong-passcode flag only changes the prompt.
        val input = k.input("", T("Passcode"), true) { }
        lateinit var dlg: Dialog
        dlg = k.dialog(k.card(18,
            k.text(T(if (incorrect) "Wrong passcode: try again" else "The PS5 asks for the account's passcode"), k.base + 0.5f),
            k.gap(12), input, k.gap(12),
            k.button(T("OK"), true) {
                // If no service instance exists, the passcode goes nowhere, but the dialog still
                // closes.
                TranslateService.instance?.pin(input.text.toString()); dlg.dismiss()
            },
        ))
        dlg.show()
    }

    /** Called off the UI thread — marshal to it. */
    override fun linesChanged() { main.post { if (loaded) panel?.lines() } }

    override fun status(message: String) {
        main.post {
            // A blank message becomes null, so changed() falls back to the default labels.
            coreStatus = message.ifBlank { null }?.let { T(it) }
            // Copied to Gamefa.coreStatus so code outside this activity can read the same text.
            Gamefa.coreStatus = coreStatus
            changed()
        }
    }

    // ── Update: a notice under the header ─────
    private fun showUpdate() {
        // The update bar is created in build(), so nothing is painted before the config loads.
        if (!loaded) return // before config the rebuild paints it
        val u = Updater.available
        // Rebuilt on every call, so the label follows Updater.state.
        updateBar.removeAllViews()
        updateBar.visibility = if (u != null) View.VISIBLE else View.GONE
        if (u == null) return
        // Failure is still a notice: the button stays.
        val label = when (Updater.state) {
            Updater.State.DOWNLOADING -> T("Downloading the update…")
            Updater.State.INSTALLING -> T("Installing…")
            Updater.State.FAILED -> T("The update failed: try again")
            // IDLE with an available update is the plain notice that names the version.
            Updater.State.IDLE -> T("Version {v} is available.", "v" to u.version)
        }
        updateBar.addView(k.grow(k.text(label, k.base - 1f)))
        updateBar.addView(k.button(T("Update now"), true) {
            // The install callback repaints, so the bar moves through downloading, installing or
            // failed. A failure keeps the button for another try.
            Updater.install(this, u) { main.post { showUpdate() } }
        })
    }

    /** Debug builds only: intent extras that open a screen directly and seed
     *  a fake console, so tests can reach any screen. */
    private fun debugOptions(i: Intent?) {
        // Release builds return here without reading any extra.
        if ((applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0) return
        // Let the stub core advertise a console for discovery tests.
        i?.getStringExtra("advertise")?.let { (App.core as? StubCore)?.advertise = it }
        i?.getStringExtra("fake_ps5")?.let { name ->
            Ps5.save(this, PsConsole(name, "fake PS5", ByteArray(6),
                "0123abcd".toByteArray() + ByteArray(8), ByteArray(16)))
            panel?.refresh()
        }
        if (i != null && i.hasExtra("ps5_steps")) Ps5Link.showSteps = i.getBooleanExtra("ps5_steps", false)
        i?.getStringExtra("mode")?.let { setMode(it) }
        i?.getStringExtra("tab")?.let { go(it) } // setMode("setup") re-opens the last panel, so the tab wins
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Before loaded, onCreate's own debugOptions call handles the launching intent.
        if (loaded) debugOptions(intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are forwarded unchanged to the live panel; they are lost when no panel is open.
        panel?.result(requestCode, resultCode, data)
    }

}
