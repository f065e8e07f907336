/*
 * Runs Microsoft's Xbox web player in a WebView whose cookies and web storage persist, so the
 * Microsoft sign-in made here is kept for next time. signedIn reads the sign-in ticket cookie that
 * Microsoft's sign-in site leaves, and signOut clears every web cookie and all web storage. Under
 * the player, the newest translated dialogue line shows as a subtitle, read from the core every
 * 250 ms while the activity is in front; the full-screen subtitle button opens the black LiveFull
 * view over the same lines. The screen stays on while the player is open.
 */
package app.fendavel.phone.xbox

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import app.fendavel.phone.App
import app.fendavel.phone.Lang
import app.fendavel.phone.Prefs
import app.fendavel.phone.core.Line
import app.fendavel.phone.ui.Kit
import app.fendavel.phone.ui.LiveFull
import app.fendavel.phone.ui.SubStyle
import app.fendavel.phone.ui.clearOfSystemBars
import java.util.concurrent.Executors
import org.json.JSONObject

/** Microsoft's Xbox web player in the app, with the game's translated subtitle under it. */
class XboxActivity : Activity() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(Lang.wrap(base))
    }

    private lateinit var web: WebView
    private lateinit var subtitle: TextView
    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor()   // core reads, off the UI thread
    /** The lines the last poll read; the full-screen view draws from them. */
    private var lines = emptyList<Line>()
    private var full: LiveFull? = null

    // Reposts itself every 250 ms from onResume until onPause.
    private val poll = object : Runnable {
        override fun run() {
            io.execute {
                // A failing core read counts as no lines, like the subtitle screen.
                val read = try { App.core.lines(30) } catch (_: Exception) { emptyList() }
                runOnUiThread { show(read) }
            }
            main.postDelayed(this, 250)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.mediaPlaybackRequiresUserGesture = false
        CookieManager.getInstance().setAcceptCookie(true)
        // Microsoft's sign-in moves between its own sites, so third-party cookies are kept too.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)
        // The sign-in and the player stay inside the WebView.
        web.webViewClient = WebViewClient()
        val dp = resources.displayMetrics.density
        subtitle = TextView(this).apply {
            gravity = Gravity.CENTER; textSize = 20f; maxLines = 3
            setPadding((16 * dp).toInt(), (8 * dp).toInt(), (16 * dp).toInt(), (8 * dp).toInt())
        }
        val fullButton = TextView(this).apply {
            text = "زیرنویس تمام‌صفحه"; setTextColor(Color.WHITE); textSize = 15f; gravity = Gravity.CENTER
            setBackgroundColor(0x22FFFFFF)
            setPadding(0, (12 * dp).toInt(), 0, (12 * dp).toInt())
            setOnClickListener { openFull() }
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.BLACK)
            addView(web, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(subtitle, LinearLayout.LayoutParams(-1, -2))
            addView(fullButton, LinearLayout.LayoutParams(-1, -2))
        }
        clearOfSystemBars(root)
        setContentView(root)
        web.loadUrl(PLAY)
    }

    /** Shows the newest translated dialogue while it is fresh: 12 s plus 50 ms a character, as on the subtitle screen. */
    private fun show(read: List<Line>) {
        val changed = read != lines
        lines = read
        val l = read.lastOrNull { it.dialogue && it.translated.isNotBlank() }
            ?.takeIf { System.currentTimeMillis() - it.timeMs < 12000L + it.translated.length * 50L }
        subtitle.text = if (l == null) "" else SubStyle.styled(this, l.original, l.translated.replace("🎮", ""))
        subtitle.setTextColor(SubStyle.color(this)); subtitle.typeface = SubStyle.face(this)
        // The full-screen list is rebuilt only when new lines came.
        if (changed) full?.update()
    }

    /** The black full-screen subtitle, in the direction of the language translated into. */
    private fun openFull() {
        val target = JSONObject(App.core.configJson()).optString("target_lang", "ar")
        val rtl = App.core.languages().find { it.code == target }?.rtl ?: true
        full = LiveFull(this, Kit(this, Prefs(this).dark), rtl) { lines }.apply { onClose = { full = null }; show() }
    }

    override fun onResume() {
        super.onResume()
        web.onResume()
        main.post(poll)
    }

    override fun onPause() {
        main.removeCallbacks(poll)
        web.onPause()
        // Written to disk now, so the sign-in survives the process being killed.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onDestroy() {
        io.shutdown()
        web.destroy()
        super.onDestroy()
    }

    companion object {
        const val PLAY = "https://www.xbox.com/play"
        /** Microsoft's sign-in site; its MSPAuth cookie is the account's sign-in ticket. */
        private const val LOGIN = "https://login.live.com"

        /** True while the player's Microsoft sign-in is kept. Reads the process-wide cookie store, so it is cheap to poll. */
        fun signedIn(): Boolean = CookieManager.getInstance().getCookie(LOGIN)?.contains("MSPAuth=") == true

        /** Opens the player, to sign in and choose the console. */
        fun openForSetup(act: Activity) = act.startActivity(Intent(act, XboxActivity::class.java))

        /** Forgets the sign-in: every web cookie and all web storage. */
        fun signOut() {
            CookieManager.getInstance().run { removeAllCookies(null); flush() }
            WebStorage.getInstance().deleteAllData()
        }
    }
}
