/*
 * Builds the app's main screen and switches between its pages. The screen is a vertical frame
 * holding an update banner, a notice bar, a stack of pages and a bottom tab row. Pages are created
 * on their first visit and stacked in one FrameLayout over the translator view, so switching tabs
 * only changes visibility and each page keeps its state. show() is the single navigation entry and
 * records the tab before the map and before the profile menu, which back() uses to return there.
 * resumed() starts the background work: account refresh, forced minimum version, the 12-hour
 * update check, notices and support replies, all backed by one SharedPreferences file.
 */
package app.fendavel.phone.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import app.fendavel.phone.Gtr
import app.fendavel.phone.R

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONObject

import kotlin.math.max

// The outer shell: bottom navigation with five pages; the translator view stays alive.
class Shell(private val act: Activity, private val kit: Kit, private val translator: View) {

    /**
     * The root layout, assigned at the end of the second init block; it is the only view this
     * class exposes.
     */
    val view: LinearLayout
    /**
     * Stack of every page: the translator is added first, and other pages are appended when first
     * needed. Exactly one page is made visible by show().
     */
    private val panes = FrameLayout(act)
    private val nav = LinearLayout(act)
    /**
     * Home site WebView, built once by webView(). Its parent frame, which also holds the progress
     * bar, is what gets shown and hidden, not the WebView itself.
     */
    private var web: WebView? = null
    private var progress: ProgressBar? = null
    /**
     * Non-null only while the web page shows a full-screen video; back() and endVideo() test it,
     * and onShowCustomView refuses a second video while it is set.
     */
    private var videoView: View? = null
    /**
     * Callback handed over with the video view; endVideo() calls it once and then clears it.
     */
    private var videoDone: WebChromeClient.CustomViewCallback? = null
    /**
     * Shared store for the last tab, the age flag, avatar and profile URLs, the last site page,
     * the update cache, the forced minimum version and the seen notice ids.
     */
    private val prefs = act.getSharedPreferences("gamefa", Activity.MODE_PRIVATE)
    /**
     * Tab to return to when back leaves the map; show() sets it on entering the map.
     */
    private var beforeMap = "translator"
    private var about: About? = null
    private val banner = LinearLayout(act)        // update banner at the top
    private var bannerText: TextView? = null
    private var forcedDialog: Dialog? = null      // shown while the server's minimum version is newer than this one
    /**
     * Converts density-independent pixels to pixels through kit.
     */
    private fun dp(v: Int) = kit.dp(v)

    /**
     * The banner starts hidden; the update methods fill it, and showBanner() reveals it unless the
     * user has closed it.
     */
    init {
        banner.orientation = LinearLayout.HORIZONTAL
        banner.gravity = Gravity.CENTER_VERTICAL
        banner.setBackgroundColor(RED)
        banner.setPadding(dp(14), dp(8), dp(14), dp(8))
        banner.visibility = View.GONE
        banner.layoutDirection = View.LAYOUT_DIRECTION_RTL   // right to left regardless of app language
    }

    private val notice = LinearLayout(act)        // a dismissible news bar below the update banner (every user)
    /**
     * Notices are fetched at most once per Shell instance, on the first resume.
     */
    private var noticesAsked = false

    /**
     * Tab id to tab view, kept in insertion order, so iteration follows the order of the add()
     * calls.
     */
    private val items = LinkedHashMap<String, LinearLayout>()
    /**
     * Empty until the first show() in init, so that first call never hits the same-tab early
     * return.
     */
    private var cur = ""
    /**
     * Page to return to when the profile menu is closed. It is not overwritten when the menu is
     * reached from chat or groups.
     */
    private var beforeProfile = "home"
    private var menuOpen = false           // whether the profile menu is showing
    private var menuPage = ""     // page opened from the profile menu; back walks the site history down to it
    private val badge = TextView(act)
    /**
     * Last unread chat count from the account call; showUnread() renders it on both badges.
     */
    private var unread = 0
    private var menuCount: TextView? = null
    private var menuPic: ImageView? = null
    private var profileMenu: ScrollView? = null
    private var messages: Messages? = null
    private var groups: Groups? = null
    private var map: MapPane? = null
    private var guide: ScrollView? = null
    private var guideBox: LinearLayout? = null   // help page: guide fixed at the top, content below
    private var guidePanel: GuidePanel? = null
    /**
     * URL last passed to open(); a repeat request for the same URL is skipped. profileAt() clears
     * it to force a new open.
     */
    private var loaded = ""
    /**
     * The token login POST is attempted at most once per instance.
     */
    private var webLogin = false
    private var updateAsked = false
    /**
     * Time in milliseconds of the last support-reply check, used for the five-minute throttle.
     */
    private var repliesAt = 0L
    /**
     * Main-thread handler for delayed retries, the reply re-check and the 12-hour update timer.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Builds the tab row and the page frame, then restores the last tab.
     */
    init {
        nav.orientation = LinearLayout.HORIZONTAL
        nav.setBackgroundColor(kit.panel)
        nav.layoutDirection = View.LAYOUT_DIRECTION_RTL
        nav.setPadding(0, dp(4), 0, dp(4))
        // RTL: profile first, then home, translator, map, help; chat lives in the profile menu.
        add("profile", "", R.drawable.ic_menu)
        add("home", "", R.drawable.ic_home)
        add("translator", "", R.drawable.ic_translator)
        add("map", "", R.drawable.ic_globe)
        add("guide", "", R.drawable.ic_help)     // help page (also holds about)
        // translator page comes first and everything else stacks on top of it, so the translator
        // screen is never gone or re-created when switching tabs (it keeps its state)
        panes.addView(translator, FrameLayout.LayoutParams(-1, -1))
        val frame = LinearLayout(act)
        frame.orientation = LinearLayout.VERTICAL
        frame.setBackgroundColor(kit.bg)
        frame.addView(banner, LinearLayout.LayoutParams(-1, -2))
        frame.addView(notice, LinearLayout.LayoutParams(-1, -2))
        // Weight 1 with zero height lets the page stack take all height left over by the banner,
        // the notice bar, the divider and the tabs.
        frame.addView(panes, LinearLayout.LayoutParams(-1, 0, 1f))
        val divider = View(act)
        divider.setBackgroundColor(kit.line)
        frame.addView(divider, LinearLayout.LayoutParams(-1, dp(1)))
        frame.addView(nav, LinearLayout.LayoutParams(-1, -2))
        view = frame
        // Restores the last saved tab. If that is the translator and the age flag is not set,
        // show() raises the age dialog instead, and cur stays empty until the user answers.
        val last = prefs.getString("nav", "home") ?: "home"
        show(if (last == "about") "guide" else last)     // guide and about are one page
    }

    // Opens the guide page at the section matching the prefix and scrolls to it.
    fun openGuide(prefix: String) {
        show("guide")
        val host = guide
        val panel = guidePanel
        if (host == null || panel == null) return
        val found = panel.find(prefix)
        panel.show(found?.first ?: "")
        panel.open(prefix)
        host.postDelayed({
            val view = found?.second
            var top = 0
            var at = view as? View
            while (at != null && at != panel.view) {
                top += at.top
                at = at.parent as? View
            }
            if (view != null) host.smoothScrollTo(0, max(0, top - kit.dp(8)))
            else host.smoothScrollTo(0, 0)
        }, 150)
    }

    /**
     * Builds one tab: the icon inside a FrameLayout so a badge can overlap it, with a label below.
     * The tab view is stored in items under its id.
     */
    private fun add(id: String, label: String, icon: Int) {
        val ic = kit.icon(icon, kit.muted, 24)
        val text = kit.text(label, kit.base - 2.5f, kit.muted, kit.bold)
        text.gravity = Gravity.CENTER
        val iconWrap = FrameLayout(act)
        iconWrap.addView(ic, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        // Only the profile tab carries the unread badge, anchored to the top end corner of its
        // icon.
        if (id == "profile") {
            // unread chat badge on the account icon
            badge.textSize = 10f
            badge.setTextColor(Color.WHITE)
            badge.gravity = Gravity.CENTER
            badge.background = GradientDrawable().apply { setColor(RED); cornerRadius = dp(9).toFloat() }
            badge.setPadding(dp(5), 0, dp(5), 0)
            badge.visibility = View.GONE
            iconWrap.addView(badge, FrameLayout.LayoutParams(
                -2, dp(17), Gravity.TOP or Gravity.END
            ).apply { marginEnd = dp(18) })
        }
        val box = LinearLayout(act)
        box.orientation = LinearLayout.VERTICAL
        box.gravity = Gravity.CENTER
        box.setPadding(0, dp(6), 0, dp(6))
        box.addView(iconWrap, LinearLayout.LayoutParams(-1, dp(26)))
        box.addView(text)
        box.setOnClickListener { show(id) }
        // remember the icon/text views so active/inactive colours can update on switch
        items[id] = box
        // show() reads this pair back with an unchecked cast to recolour the icon and the label.
        box.tag = Pair(ic, text)
        nav.addView(box, LinearLayout.LayoutParams(0, -2, 1f))
    }

    /**
     * The single navigation entry. It handles the about alias, repeat taps and the age gate,
     * records back targets, recolours the tabs and toggles page visibility. Then it creates or
     * refreshes the page being shown.
     */
    fun show(id: String) {
        // about and guide are a single page: the about panel is its first section
        if (id == "about") {
            // Recursing through show("guide") keeps cur as "guide" and builds the page if needed;
            // the about section and a scroll to the top are then applied on top.
            show("guide")
            guidePanel?.show("about")
            guide?.post { guide?.smoothScrollTo(0, 0) }
            return
        }
        // Tapping the current tab again does nothing, except the profile tab, which toggles its menu.
        if (id == cur && id != "profile") return
        // A repeat tap on profile toggles: if the menu is open it goes back to the page before the
        // menu. If a site page opened from the menu is showing, the menu is rebuilt instead.
        if (id == "profile" && cur == "profile") {
            if (menuOpen) {
                // menu open: return to the page before it
                val back = beforeProfile.takeIf { it != "profile" } ?: "home"
                show(back); return
            }
            profile(); return
        }
        // the translator tab asks once for age confirmation, stored locally
        if (id == "translator" && !prefs.getBoolean("age18", false)) {
            AlertDialog.Builder(act)
                .setTitle("\u062a\u0623\u06cc\u06cc\u062f \u0633\u0646")
                .setMessage("")
                .setPositiveButton("\u0628\u0644\u0647\u060c \u06f1\u06f8 \u0633\u0627\u0644 \u06cc\u0627 \u0628\u06cc\u0634\u062a\u0631 \u062f\u0627\u0631\u0645") { _, _ -> prefs.edit().putBoolean("age18", true).apply(); show("translator") }
                .setNegativeButton("") { _, _ -> if (cur.isEmpty() || cur == "translator") show("home") }
                .setCancelable(false).show()
            return
        }
        // remember where we were before opening the profile menu, so back can go there
        if (id == "profile" && cur != "messages" && cur != "groups") beforeProfile = cur.ifEmpty { "home" }
        // remember the tab before the map, so back returns there
        if (id == "map" && cur != "map") beforeMap = cur.ifEmpty { "translator" }
        // menuOpen is reset on leaving profile; for "profile" itself, profile() sets it to true
        // further down.
        if (id != "profile") menuOpen = false     // only the profile tab has an inner menu
        profileMenu?.visibility = View.GONE        // switching tab closes an open account menu
        cur = id
        // Saved on every switch, so the next launch opens the same tab.
        prefs.edit().putString("nav", id).apply()
        // Only the current tab is tinted red. The profile tab also stays red for chat and groups,
        // because both open from its menu.
        for ((key, box) in items) {
            val (ic, text) = box.tag as Pair<ImageView, TextView>
            val active = key == id || (key == "profile" && (id == "messages" || id == "groups"))
            val tint = if (active) RED else kit.muted
            // A new tinted drawable replaces the icon each time; iconOf() must therefore return
            // the same resources that add() used.
            ic.setImageDrawable(kit.tinted(iconOf(key), tint, 24))
            text.setTextColor(tint)
        }
        translator.visibility = if (id == "translator") View.VISIBLE else View.GONE
        // For "profile" the home frame is hidden here. Site pages opened from the menu make it
        // visible again through open(), while cur stays "profile".
        web?.let { (it.parent as? View)?.visibility = if (id == "home") View.VISIBLE else View.GONE }
        messages?.view?.visibility = if (id == "messages") View.VISIBLE else View.GONE
        groups?.view?.visibility = if (id == "groups") View.VISIBLE else View.GONE
        guideBox?.visibility = if (id == "guide") View.VISIBLE else View.GONE
        map?.web?.visibility = if (id == "map") View.VISIBLE else View.GONE
        when (id) {
            "home" -> openSite()
            "messages" -> {
                // Created once, with a callback that logs the user out, and added on top of the
                // page stack.
                val m = messages ?: Messages(act, kit) { Gamefa.logout(act) }.also {
                    panes.addView(it.view, FrameLayout.LayoutParams(-1, -1))
                    messages = it
                }
                m.view?.visibility = View.VISIBLE
                // The list is reloaded on every visit, not only the first.
                messages?.list()
            }
            "groups" -> {
                val g = groups ?: Groups(act, kit) { Gamefa.logout(act) }.also {
                    panes.addView(it.view, FrameLayout.LayoutParams(-1, -1))
                    groups = it
                }
                g.view?.visibility = View.VISIBLE
                groups?.list()
            }
            "map" -> {
                // The map page's WebView is added directly to the stack; it is created only once
                // unless destroyed() has cleared it.
                val m = map ?: MapPane(act).also {
                    panes.addView(it.web, FrameLayout.LayoutParams(-1, -1))
                    map = it
                }
                m.web?.visibility = View.VISIBLE
            }
            "guide" -> {
                // help page, with the about panel as its first section
                if (guide == null) {
                    val about = aboutPanel()
                    val panel = GuidePanel(act as Host)
                    guidePanel = panel
                    panel.aboutView = about.content()
                    panel.supportView = about.supportCol
                    panel.moreView = about.moreCol
                    panel.pollView = about.pollCol
                    panel.onShow = { part -> if (part == "poll") about.loadPoll() }
                    panel.refresh()
                    val host = ScrollView(act)
                    host.setBackgroundColor(kit.bg)
                    host.addView(panel.view, FrameLayout.LayoutParams(-1, -2))
                    guide = host
                    // guide strip fixed at the top, content below scrolls
                    val box = LinearLayout(act)
                    box.orientation = LinearLayout.VERTICAL
                    box.setBackgroundColor(kit.bg)
                    // The fixed strip's callback scrolls the content below back to the top.
                    box.addView(panel.strip { host.scrollTo(0, 0) }, LinearLayout.LayoutParams(-1, -2))
                    val line = View(act)
                    line.setBackgroundColor(kit.line)
                    box.addView(line, LinearLayout.LayoutParams(-1, kit.dp(1)))
                    box.addView(host, LinearLayout.LayoutParams(-1, 0, 1f))
                    guideBox = box
                    panes.addView(box, FrameLayout.LayoutParams(-1, -1))
                }
                guideBox?.visibility = View.VISIBLE
                // Each visit resets the page to the about section at the top and refreshes account
                // data, which may update the subscription shown there.
                guidePanel?.show("about")
                guide?.scrollTo(0, 0)
                loadAccount()      // refresh account info shown on the page
            }
            "profile" -> profile()       // the profile tab opens the account menu
        }
    }

    /**
     * Icon for each tab id, matching the resources passed to add(). Unknown ids fall back to the
     * translator icon.
     */
    private fun iconOf(id: String) = when (id) {
        "profile" -> R.drawable.ic_menu
        "home" -> R.drawable.ic_home
        "translator" -> R.drawable.ic_translator
        "messages" -> R.drawable.ic_message
        "map" -> R.drawable.ic_globe
        "guide" -> R.drawable.ic_help
        else -> R.drawable.ic_translator
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun webView(): WebView {
        // Later calls return the existing instance; only the first call configures it and attaches
        // it to the stack.
        web?.let { return it }
        val w = WebView(act)
        w.setBackgroundColor(kit.bg)
        w.settings.javaScriptEnabled = true
        w.settings.domStorageEnabled = true
        // Appends an app marker with this version to the browser's user agent string.
        w.settings.userAgentString = w.settings.userAgentString + " SitehubApp/0.6.10"
        // fixed text size, wide viewport scaled to fit the screen, no zoom
        w.settings.textZoom = 100
        w.settings.useWideViewPort = true
        w.settings.loadWithOverviewMode = true
        w.settings.setSupportZoom(false)
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(w, true)
        w.webViewClient = object : WebViewClient() {
            // Returning false keeps http and https links to the site's host or its subdomains
            // inside the WebView. Any other link is handed to the system as a view intent, with a
            // missing handler ignored, and returning true stops the WebView from loading it.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val u = request.url
                val host = u.host ?: ""
                return if ((u.scheme == "https" || u.scheme == "http")
                    && (host == "sitehub.example" || host.endsWith(".sitehub.example"))) false
                else { try { act.startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (_: Exception) {}; true }
            }
            override fun onPageFinished(view: WebView, url: String) {
                // Only pages on the site are saved as the last page; siteLast() applies the same
                // prefix check when reading it back.
                if (url.startsWith("https://sitehub.example")) prefs.edit().putString("site_last", url).apply()
                // keep pages from scrolling sideways
                view.evaluateJavascript(
                    "(function(){var s=document.createElement('style');" +
                    "s.textContent='html,body{max-width:100%;overflow-x:clip}';" +
                    "document.head&&document.head.appendChild(s)})()", null)
            }
        }
        w.webChromeClient = object : WebChromeClient() {
            // landscape + fullscreen for video playback
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                // A second full-screen request while one is showing is dismissed at once through
                // its own callback.
                if (videoView != null) { callback.onCustomViewHidden(); return }
                videoView = view; videoDone = callback
                view.setBackgroundColor(Color.BLACK)
                (act.window.decorView as ViewGroup).addView(view, FrameLayout.LayoutParams(-1, -1))
                // The system bars are hidden only on API 30 and above, where the insets controller
                // exists; on older versions they stay visible.
                if (Build.VERSION.SDK_INT >= 30) {
                    act.window.insetsController?.let {
                        it.hide(WindowInsets.Type.systemBars())
                        it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    }
                }
                // Paired with Orient.release() in endVideo(), after which landscape is requested
                // for the video.
                Orient.held++
                act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
            override fun onHideCustomView() { endVideo() }
            override fun onProgressChanged(view: WebView, p: Int) {
                progress?.progress = p
                // The bar is visible only for progress from 1 to 99, so both 0 and 100 hide it.
                progress?.visibility = if (p in 1..99) View.VISIBLE else View.GONE
            }
        }
        // A 3dp horizontal bar, overlaid at the top of the WebView's frame.
        val bar = ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal)
        bar.max = 100
        bar.progressTintList = ColorStateList.valueOf(RED)
        bar.visibility = View.GONE
        progress = bar
        val frame = FrameLayout(act)
        frame.addView(w, FrameLayout.LayoutParams(-1, -1))
        frame.addView(bar, FrameLayout.LayoutParams(-1, dp(3), Gravity.TOP))
        panes.addView(frame, FrameLayout.LayoutParams(-1, -1))
        web = w
        return w
    }

    /**
     * If the WebView already has a page, it is shown as it is, keeping the page and its history.
     * Otherwise the last saved site page, or the site root, is opened.
     */
    private fun openSite() {
        val w = web
        if (w != null && !w.url.isNullOrEmpty()) {
            (w.parent as View).visibility = View.VISIBLE
            return
        }
        open(siteLast())
    }

    /**
     * Falls back to the site root when nothing is saved or the saved value is not on the site.
     */
    private fun siteLast() = prefs.getString("site_last", "")
        ?.takeIf { it.startsWith("https://sitehub.example") } ?: "https://sitehub.example/"

    /**
     * Makes sure the WebView exists and is visible, then loads the URL unless it is already
     * showing it or was the last URL requested.
     */
    private fun open(url: String) {
        val w = webView()
        (w.parent as View).visibility = View.VISIBLE
        if (w.url?.trimEnd(*charArrayOf()) == url.trimEnd(*charArrayOf())) { loaded = url; return }
        if (loaded == url) return
        loaded = url
        // log the site in through the app token, so the server sets its wordpress cookies
        val cookies = CookieManager.getInstance().getCookie("https://sitehub.example") ?: ""
        val token = Gamefa.token(act)
        // The token login runs only when a token exists, the site's logged-in cookie is absent and
        // no login has been tried yet. It posts the token and the encoded target as form data, so
        // the server can set its cookies; in every other case the URL loads directly.
        if (!webLogin && token.isNotEmpty() && !cookies.contains("wordpress_logged_in_")) {
            webLogin = true
            val data = "token=" + URLEncoder.encode(token, "UTF-8") +
                "" + URLEncoder.encode(url, "UTF-8")
            w.postUrl("https://sitehub.example/?gfapp_web=1", data.toByteArray())
        } else w.loadUrl(url)
    }

    /**
     * Rebuilds the whole menu on each call, so the name, avatar and unread count are current. It
     * also hides the home frame and marks the menu as open.
     */
    private fun profile() {
        menuOpen = true
        web?.let { (it.parent as? View)?.visibility = View.GONE }
        val host = profileMenu ?: ScrollView(act).also {
            it.setBackgroundColor(kit.bg)
            profileMenu = it
            panes.addView(it, FrameLayout.LayoutParams(-1, -1))
        }
        host.removeAllViews()
        // Falls back to the site root, and a trailing slash is added so page paths can be
        // appended; for example "a/b" becomes "a/b/", and the notifications page is
        // "a/b/notifications/".
        val profUrl = prefs.getString("profile", "").orEmpty().ifEmpty { "https://sitehub.example/" }
            .let { if (it.endsWith("/")) it else "$it/" }
        val col = kit.column().apply { setPadding(dp(16), dp(14), dp(16), dp(40)) }
        // profile header
        val name = Gamefa.name(act)
        // Starts as a centred placeholder icon; showPic() switches to CENTER_CROP when a real
        // picture loads.
        val pic = ImageView(act).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(kit.line) }
            clipToOutline = true; scaleType = ImageView.ScaleType.CENTER_CROP
            layoutParams = LinearLayout.LayoutParams(dp(52), dp(52))
            setImageDrawable(kit.tinted(R.drawable.ic_user, RED, 34))
            scaleType = ImageView.ScaleType.CENTER
        }
        menuPic = pic
        // The cached avatar shows at once; loadAccount() below may replace it with a newer one.
        prefs.getString("avatar", "")?.takeIf { it.isNotEmpty() }?.let { showPic(it) }
        val head = kit.row(
            pic,
            kit.grow(kit.column(
                kit.text(name.ifEmpty { "\u062d\u0633\u0627\u0628 Sitehub" }, kit.base + 2f, kit.text, kit.bold),
                kit.muted("\u062d\u0633\u0627\u0628 \u06a9\u0627\u0631\u0628\u0631\u06cc \u0634\u0645\u0627 \u062f\u0631 Sitehub", small = true)
            )),
            gap = 12
        ).apply { setPadding(dp(4), dp(6), dp(4), dp(14)) }
        col.addView(head)
        // menu items
        val card = kit.card(4).apply { background = kit.round(kit.panel, 14, kit.line, 1) }
        // Adds one menu row. listOfNotNull drops the badge when none is given. A row with soon set
        // gets no divider after it, which is how the last row ends without one.
        fun item(icon: Int, title: String, soon: Boolean = false, badge: TextView? = null, action: () -> Unit) {
            val row = kit.row(
                *listOfNotNull(
                    kit.icon(icon, kit.muted, 22), kit.grow(kit.text(title, kit.base, kit.text, kit.bold)),
                    badge, kit.icon(R.drawable.ic_chevron, kit.muted, 18).apply { rotation = 180f }
                ).toTypedArray(),
                gap = 14
            ).apply {
                setPadding(dp(12), dp(14), dp(12), dp(14))
                isClickable = true; setOnClickListener { action() }
            }
            card.addView(row)
            if (!soon) card.addView(View(act).apply { setBackgroundColor(kit.line) },
                LinearLayout.LayoutParams(-1, dp(1)))
        }
        // profile pages are addresses under the member's profile URL
        item(R.drawable.ic_home, "\u0635\u0641\u062d\u0647\u0654 \u0627\u0635\u0644\u06cc Sitehub") { profileAt("https://sitehub.example/") }
        item(R.drawable.ic_profile, "\u067e\u0631\u0648\u0641\u0627\u06cc\u0644 \u0645\u0646") { profilePage(profUrl, "") }
        item(R.drawable.ic_notify, "") { profilePage(profUrl, "notifications/") }
        // chat opens in the app and shows the unread count from the API
        menuCount = TextView(act).apply {
            textSize = 12f; setTextColor(Color.WHITE); gravity = Gravity.CENTER; minWidth = dp(24)
            background = GradientDrawable().apply { setColor(RED); cornerRadius = dp(12).toFloat() }
            setPadding(dp(7), dp(2), dp(7), dp(2))
        }
        showUnread()
        item(R.drawable.ic_message, "", badge = menuCount) { show("messages") }
        // friends and the lists open under the profile URL; groups open in the app
        item(R.drawable.ic_user, "") { profilePage(profUrl, "friends/") }
        item(R.drawable.ic_pages, "") { show("groups") }
        item(R.drawable.ic_play, "\u0644\u06cc\u0633\u062a \u0628\u0627\u0632\u06cc\u200c\u0647\u0627") { profilePage(profUrl, "game-lists/") }
        item(R.drawable.ic_tv, "\u0644\u06cc\u0633\u062a \u0641\u06cc\u0644\u0645\u200c\u0647\u0627") { profilePage(profUrl, "film-lists/") }
        item(R.drawable.ic_setup, "\u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u062d\u0633\u0627\u0628", true) { profilePage(profUrl, "settings/") }
        col.addView(card)
        // Logging out first asks for confirmation through kit.ask.
        col.addView(kit.button("\u062e\u0631\u0648\u062c \u0627\u0632 \u062d\u0633\u0627\u0628", danger = true) {
            kit.ask("\u0627\u0632 \u062d\u0633\u0627\u0628 Sitehub \u062e\u0627\u0631\u062c \u0634\u0648\u06cc\u062f\u061f \u0628\u0631\u0627\u06cc \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u062f\u0648\u0628\u0627\u0631\u0647 \u0628\u0627\u06cc\u062f \u0648\u0627\u0631\u062f \u0634\u0648\u06cc\u062f.", "") { Gamefa.logout(act) }
        }.apply {
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) }
        })
        host.addView(col)
        host.visibility = View.VISIBLE
        host.scrollTo(0, 0)
        // The account is refreshed each time the menu opens.
        loadAccount()
    }

    /**
     * Joins the normalised profile URL and a page path.
     */
    private fun profilePage(members: String, path: String) {
        profileAt(members + path)
    }

    // Opens a site page from the profile menu; back walks the site history down to it.
    private fun profileAt(target: String) {
        menuOpen = false
        profileMenu?.visibility = View.GONE
        menuPage = target
        loaded = ""
        open(target)
    }

    /**
     * Does nothing until the profile menu has created its picture view.
     */
    private fun showPic(url: String) {
        val pic = menuPic ?: return
        pic.scaleType = ImageView.ScaleType.CENTER_CROP
        Api.picture(url, pic)
    }

    /**
     * Refreshes the account: a 401 logs the user out, and a missing body is ignored.
     */
    private fun loadAccount() {
        Api.post(act, "", JSONObject()) { code, json ->
            if (code == 401) { Gamefa.logout(act); return@post }
            val js = json ?: return@post
            var avatar = js.optString("avatar")
            if (avatar.startsWith("//")) avatar = "https:$avatar"
            // The avatar is saved and reloaded only when it is an http(s) URL that differs from
            // the stored one.
            if (avatar.startsWith("http") && avatar != prefs.getString("avatar", ""))
                prefs.edit().putString("avatar", avatar).apply().also { showPic(avatar) }
            val profile = js.optString("profile")
            if (profile.isNotEmpty() && profile != prefs.getString("profile", ""))
                prefs.edit().putString("profile", profile).apply()
            // A missing unread field counts as 0, which hides both badges.
            setUnread(js.optInt("unread"))
            // subscription state, stored for the about panel
            js.optJSONObject("sub")?.let { s ->
                prefs.edit()
                    .putBoolean("sub_active", s.optBoolean("active", true))
                    .putBoolean("sub_free", s.optBoolean("free"))
                    .putLong("sub_until", s.optLong("until"))
                    .apply()
                about?.sub()    // refresh the about panel if it exists
            }
        }
    }

    /**
     * Stores the count and redraws both badges.
     */
    private fun setUnread(count: Int) { unread = count; showUnread() }

    /**
     * Counts above 99 show as "99+", so 150 shows as "99+"; zero or less hides both badges.
     */
    private fun showUnread() {
        val text = if (unread > 99) "99+" else unread.toString()
        val visible = if (unread > 0) View.VISIBLE else View.GONE
        badge.text = text; badge.visibility = visible
        menuCount?.text = text; menuCount?.visibility = visible
    }

    /**
     * videoView is cleared first, so a second call returns early. The view is then removed, the
     * bars restored on API 30 and above, the orientation released, and the WebView told the video
     * has ended.
     */
    private fun endVideo() {
        val v = videoView ?: return
        videoView = null
        (act.window.decorView as ViewGroup).removeView(v)
        if (Build.VERSION.SDK_INT >= 30)
            act.window.insetsController?.show(WindowInsets.Type.systemBars())
        Orient.release(act)
        videoDone?.onCustomViewHidden(); videoDone = null
    }

    // Handles back. Returns whether it was consumed.
    fun back(): Boolean {
        if (videoView != null) { endVideo(); return true }
        // the map handles back itself first; otherwise return to the tab before it
        if (cur == "map") {
            // The map decides first through its back callback. If it does not handle back, the
            // saved tab is shown, never the map itself, with the translator as the fallback.
            // Without a map instance, the saved tab is shown directly. Back is always consumed
            // while on the map.
            map?.let { m -> m.back { handled ->
                if (!handled) { val back = beforeMap.takeIf { it != "map" }; show(back ?: "translator") }
            } } ?: show(beforeMap)
            return true
        }
        // profile: an open menu closes; a site page goes back down to the menu's page, then the menu shows
        if (cur == "profile") {
            // An open menu closes to the page it was opened from, or to home.
            if (menuOpen) {
                val back = beforeProfile.takeIf { it != "profile" } ?: "home"
                show(back); return true
            }
            val w = web
            // A site page from the menu steps back through history until the current URL equals
            // menuPage; at that point, or with no history, the menu is rebuilt.
            if (w != null && w.canGoBack() && w.url?.trimEnd(*charArrayOf()) != menuPage.trimEnd(*charArrayOf())) { w.goBack(); return true }
            profile(); return true
        }
        // home: go back in the site's history
        if (cur == "home") { web?.let { if (it.canGoBack()) { it.goBack(); return true } } }
        // chat and groups: their own back first, then the account menu
        if (cur == "messages" || cur == "groups") {
            if (cur == "messages") messages?.let { if (it.back()) return true }
            if (cur == "groups") groups?.let { if (it.back()) return true }
            // show("profile") from chat or groups opens the menu. beforeProfile is saved and put
            // back, so closing the menu still returns to the page before it.
            val back = beforeProfile; show("profile"); beforeProfile = back; return true
        }
        // False means no tab consumed back.
        return false
    }

    // Releases the web views when the screen is destroyed.
    fun destroyed() {
        listOfNotNull(web, map?.web).forEach { w ->
            try { w.stopLoading(); (w.parent as? ViewGroup)?.removeView(w); w.destroy() } catch (_: Exception) {}
        }
        web = null; map = null
    }

    // On return to the app: account info, forced and regular updates, notices and support replies.
    fun resumed() {
        loadAccount()
        checkForced()
        checkUpdate()
        checkNotices()      // news bar at the top
        checkReplies()      // has the admin answered a support message?
        // refresh the open chat or groups page
        if (cur == "messages") messages?.refresh()
        if (cur == "groups") groups?.refresh()
    }

    // The admin's answer to a support message. Shown as a dialog (it has to be read) and
    // reported back as seen.
    private fun checkReplies() {
        val now = System.currentTimeMillis()
        if (now - repliesAt < 300_000) return       // at most once every five minutes
        repliesAt = now
        val key = Gamefa.token(act)
        if (key.isEmpty()) return
        Api.get("${Gtr.url}/replies?key=$key") { json ->
            val list = json?.optJSONArray("replies") ?: return@get
            // The dialog is not shown while the activity is finishing.
            if (list.length() == 0 || act.isFinishing) return@get
            val one = list.getJSONObject(0)
            val asked = one.optString("question").trim()
            AlertDialog.Builder(act)
                .setTitle("\ud83d\udce9 \u062c\u0648\u0627\u0628 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc Sitehub")
                .setMessage((if (asked.isNotEmpty()) "\u067e\u06cc\u0627\u0645 \u0634\u0645\u0627: \u00ab" + asked + "" else "") +
                    one.optString("text"))
                .setPositiveButton("") { _, _ ->
                    replySeen(key, one.optInt(""))
                    // Any older answers are shown one at a time on the next check.
                    if (list.length() > 1) { repliesAt = 0; main.postDelayed({ checkReplies() }, 1_500) }
                }
                .setCancelable(false)
                .show()
        }
    }

    /**
     * Sends a JSON body with the key and the reply id on a background thread, with 10-second
     * timeouts. Reading responseCode makes the request complete; the result and any error are
     * ignored.
     */
    private fun replySeen(key: String, id: Int) {
        Thread {
            try {
                val c = URL(Gtr.url + "/reply-seen")
                    .openConnection() as HttpURLConnection
                c.requestMethod = "POST"; c.doOutput = true
                c.connectTimeout = 10_000; c.readTimeout = 10_000
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use {
                    it.write(JSONObject().put("key", key).put("", id)
                        .toString().toByteArray()) }
                c.responseCode; c.disconnect()
            } catch (_: Exception) {}
        }.start()
    }

    // About panel (update checks and downloads), created once on demand.
    private fun aboutPanel(): About {
        val existing = about
        if (existing != null) return existing
        val value = About(act, kit)
        about = value
        value.draw()
        value.ready = { installBanner() }          // once the new version is downloaded, offer installation
        value.progress = { p -> bannerText?.text = "\u0646\u0633\u062e\u0647\u0654 \u062a\u0627\u0632\u0647 \u062f\u0631 \u062d\u0627\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a\u2026 " + p + "" }
        return value
    }

    // Show download progress directly in the banner.
    private fun downloadingBanner(v: String) {
        banner.removeAllViews()
        val text = kit.text("\u0646\u0633\u062e\u0647\u0654 \u062a\u0627\u0632\u0647 (" + v + ") \u062f\u0631 \u062d\u0627\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a\u2026",
            kit.base - 1f, Color.WHITE, kit.bold)
        bannerText = text
        banner.addView(text, LinearLayout.LayoutParams(0, -2, 1f))
        showBanner()
    }

    // Adds the close button and shows the banner unless the user closed it.
    private fun showBanner() {
        banner.addView(kit.text("", kit.base + 3f, Color.WHITE, kit.bold).also {
            it.setPadding(kit.dp(14), kit.dp(6), kit.dp(4), kit.dp(6)); it.contentDescription = ""
            it.setOnClickListener { bannerClosed = true; banner.visibility = View.GONE } },
            LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(6) })
        if (!bannerClosed) banner.visibility = View.VISIBLE
    }

    // A small white button with red text on the update banner.
    private fun bannerButton(label: String, go: () -> Unit): TextView = TextView(act).apply {
        text = label; textSize = 14f; setTextColor(RED); paint.isFakeBoldText = true
        background = GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = dp(10).toFloat() }
        setPadding(dp(14), dp(6), dp(14), dp(6)); setOnClickListener { go() }
    }

    // Once downloaded: an install button and a re-download button.
    private fun installBanner() {
        banner.removeAllViews()
        banner.addView(kit.text("\u0646\u0633\u062e\u0647\u0654 \u062a\u0627\u0632\u0647\u0654 \u0628\u0631\u0646\u0627\u0645\u0647 \u062f\u0631\u06cc\u0627\u0641\u062a \u0634\u062f",
            kit.base - 1f, Color.WHITE, kit.bold), LinearLayout.LayoutParams(0, -2, 1f))
        banner.addView(bannerButton("") { about?.installReady() })
        banner.addView(bannerButton("\u062f\u0627\u0646\u0644\u0648\u062f \u062f\u0648\u0628\u0627\u0631\u0647") {
            val a = aboutPanel(); downloadingBanner(a.readyVersion()); a.redownload()
        }, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(6) })
        showBanner()
    }

    // Forced update: the server names a minimum version; older versions are blocked until updated.
    fun forcedNow() = checkForced()
    fun forcedKept() = enforce()

    /**
     * enforce() runs first from the cached minimum, so the block applies before the fetch returns
     * or when it fails. A missing "android" field stores "0.0.0", which never blocks and dismisses
     * any open dialog.
     */
    private fun checkForced() {
        enforce()                     // first from the cached minimum, then fetch the current one
        Api.get("${Gtr.url}/dl/min.json") { json ->
            if (json == null) return@get
            prefs.edit().putString("force_min", json.optString("android", "0.0.0"))
                .putString("force_msg", json.optString("msg")).apply()
            enforce()
        }
    }

    /**
     * Blocks this version when the stored minimum is newer. For example, "0.7.0" against "0.6.10"
     * compares 7 with 6 and blocks, while "0.6.10" against itself does not block and dismisses any
     * dialog. A dialog already showing is left as it is.
     */
    private fun enforce() {
        val minimum = prefs.getString("force_min", "0.0.0") ?: "0.0.0"
        val mustUpdate = newer(minimum, "0.6.10")
        if (!mustUpdate) { forcedDialog?.dismiss(); forcedDialog = null; return }
        forcedDialog?.let { if (it.isShowing) return }
        // Full-screen dialog that blocks the app until it is updated.
        val msg = prefs.getString("force_msg", "").orEmpty().ifBlank {
            "\u0627\u06cc\u0646 \u0646\u0633\u062e\u0647\u0654 \u0628\u0631\u0646\u0627\u0645\u0647 \u062f\u06cc\u06af\u0631 \u06a9\u0627\u0631 \u0646\u0645\u06cc\u200c\u06a9\u0646\u062f. \u0628\u0631\u0627\u06cc \u0627\u062f\u0627\u0645\u0647\u060c \u0647\u0645\u06cc\u0646\u200c\u062c\u0627 \u00ab\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc\u00bb \u0631\u0627 \u0628\u0632\u0646\u06cc\u062f."
        }
        val status = kit.muted("", small = true).apply { gravity = Gravity.CENTER }
        // Retry counter captured by step() and reset by both buttons.
        var retried = 0
        // Advances the update: a ready download opens installation, and a running one shows its
        // percent and polls every second. Otherwise it starts a download and polls after 2 s. If
        // the download never starts, attempts run at 0, 2, 4 and 6 s, and at 8 s the counter
        // reaches 4 and a retry message is shown. Polling stops once the dialog is no longer
        // showing.
        fun step() {
            val a = aboutPanel()
            when {
                a.isReady -> { status.text = "\u062f\u0627\u0646\u0644\u0648\u062f \u0634\u062f. \u00ab\u0646\u0635\u0628\u00bb \u0631\u0627 \u062f\u0631 \u067e\u0646\u062c\u0631\u0647\u0654 \u0627\u0646\u062f\u0631\u0648\u06cc\u062f \u0628\u0632\u0646\u06cc\u062f."; a.installReady() }
                a.isDownloading -> {
                    status.text = "\u062f\u0631 \u062d\u0627\u0644 \u062f\u0627\u0646\u0644\u0648\u062f \u0646\u0633\u062e\u0647\u0654 \u062a\u0627\u0632\u0647\u2026 " + a.percent() + ""
                    main.postDelayed({ if (forcedDialog?.isShowing == true) step() }, 1_000)
                }
                // after four tries, stop and ask the user to retry
                retried >= 4 -> {
                    retried = 0
                    status.text = "\u062f\u0627\u0646\u0644\u0648\u062f \u0634\u0631\u0648\u0639 \u0646\u0634\u062f\u061b \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646\u06cc\u062f \u0648 \u062f\u0648\u0628\u0627\u0631\u0647 \u00ab\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc\u00bb \u0631\u0627 \u0628\u0632\u0646\u06cc\u062f."
                }
                else -> {
                    retried++
                    status.text = "\u062f\u0631 \u062d\u0627\u0644 \u062f\u0627\u0646\u0644\u0648\u062f \u0646\u0633\u062e\u0647\u0654 \u062a\u0627\u0632\u0647\u2026"
                    a.downloadNow()
                    main.postDelayed({ if (forcedDialog?.isShowing == true) step() }, 2_000)
                }
            }
        }
        // The click handler given to kit.button is replaced right away by one that resets the
        // counter before stepping.
        val update = kit.button("", outline = true) { }
        update.setOnClickListener { retried = 0; step() }
        // A re-download starts only when no download is running.
        val redownload = kit.button("\u062f\u0627\u0646\u0644\u0648\u062f \u062f\u0648\u0628\u0627\u0631\u0647", outline = false) {
            val a = aboutPanel()
            if (!a.isDownloading) { a.redownload(); retried = 0; step() }
        }
        val box = kit.column(
            kit.text("\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0644\u0627\u0632\u0645 \u0627\u0633\u062a", kit.base + 3f, kit.text, kit.heavy).apply { gravity = Gravity.CENTER },
            kit.text(msg, kit.base, kit.text).apply {
                gravity = Gravity.CENTER; setLineSpacing(0f, 1.35f)
                setPadding(0, kit.dp(12), 0, kit.dp(16))
            },
            update,
            status.apply { setPadding(0, kit.dp(10), 0, 0) },
            kit.muted("", small = true).apply {
                gravity = Gravity.CENTER; setPadding(0, kit.dp(12), 0, kit.dp(6))
            },
            redownload,
            kit.muted("\u0644\u0627\u0632\u0645 \u0646\u06cc\u0633\u062a \u0627\u0632 \u0633\u0627\u06cc\u062a \u062f\u0627\u0646\u0644\u0648\u062f \u06a9\u0646\u06cc\u062f\u061b \u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0647\u0645\u06cc\u0646\u200c\u062c\u0627 \u0627\u0632 \u062f\u0627\u062e\u0644 \u0628\u0631\u0646\u0627\u0645\u0647 \u0627\u0646\u062c\u0627\u0645 \u0645\u06cc\u200c\u0634\u0648\u062f \u0648 \u0648\u0631\u0648\u062f \u0648 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0634\u0645\u0627 \u0645\u06cc\u200c\u0645\u0627\u0646\u062f.", small = true).apply {
                gravity = Gravity.CENTER; setPadding(0, kit.dp(14), 0, 0)
            }
        ).apply { setPadding(kit.dp(24), kit.dp(24), kit.dp(24), kit.dp(24)) }
        // Not cancellable; the back key closes the app.
        val dialog = Dialog(act, android.R.style.Theme_Material_NoActionBar_Fullscreen)
        val scroll = ScrollView(act).apply {
            setBackgroundColor(kit.bg); isFillViewport = true
            val center = LinearLayout(act).apply {
                gravity = Gravity.CENTER
                addView(box, LinearLayout.LayoutParams(-1, -2))
            }
            addView(center, FrameLayout.LayoutParams(-1, -1))
        }
        dialog.setContentView(scroll)
        dialog.setCancelable(false)
        // Releasing back finishes every activity in the task. Returning true for both the press
        // and the release of back keeps the dialog from handling it; other keys pass through.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) act.finishAffinity()
            keyCode == KeyEvent.KEYCODE_BACK
        }
        forcedDialog = dialog
        dialog.show()
        // start at once only if automatic updates are on
        if (About.autoOn(act)) step()
    }

    // Update check: at start and then every 12 hours while the app runs; the banner offers the update.
    private var bannerClosed = false   // set once the user closes the update banner
    /**
     * The first call starts a repeating 12-hour timer. The timer reruns this method and reposts
     * itself, and because updateAsked is already set no second timer starts.
     */
    private fun checkUpdate() {
        if (!updateAsked) {
            updateAsked = true
            // repeat every 12 hours while the app runs
            main.postDelayed(object : Runnable {
                override fun run() { checkUpdate(); main.postDelayed(this, UPDATE_EVERY_MS) }
            }, UPDATE_EVERY_MS)
        }
        // an already downloaded update only needs installing
        if (About.autoOn(act) && aboutPanel().isReady) { installBanner(); return }
        About.TEST
        // a cached result from another version is dropped
        if (prefs.getString("update_for", "") != "0.6.10/0") {
            prefs.edit()
                .remove("update_checked")
                .putString("update_for", "0.6.10/0")
                .apply()
        }
        val last = prefs.getLong("update_checked", 0)
        // UPDATE_EVERY_MS is 12 × 3,600,000 = 43,200,000 ms; a check newer than that reuses the
        // cached version and flag.
        if (System.currentTimeMillis() - last < UPDATE_EVERY_MS) {
            // within 12 hours, reuse the cached result
            val v = prefs.getString("update_v", "") ?: ""
            if (v.isNotEmpty() && prefs.getBoolean("update_newer", false)) offerUpdate(v)
            return
        }
        Api.get("${Gtr.url}${About.updateFile()}") { json ->
            if (json == null) return@get
            // An update is offered only when the response has a URL, a version and About.isNewer()
            // agrees. The version is cached only when a URL was given.
            val v = About.version(json)
            val url = json.optString("url")
            val newer = url.isNotEmpty() && v.isNotEmpty() && About.isNewer(json)
            // cache the result with the time of the check
            prefs.edit()
                .putLong("update_checked", System.currentTimeMillis())
                .putString("update_v", if (url.isEmpty()) "" else v)
                .putBoolean("update_newer", newer)
                .apply()
            if (newer) offerUpdate(v)
        }
    }

    /**
     * With automatic updates on: a ready file gets the install banner, otherwise the downloading
     * banner is shown unless a download is already running, and the automatic update starts. With
     * them off, the banner names the version and offers a button that starts the download.
     */
    private fun offerUpdate(v: String) {
        if (About.autoOn(act)) {
            if (aboutPanel().isReady) { installBanner(); return }     // installation only
            if (!aboutPanel().isDownloading) downloadingBanner(v)
            aboutPanel().autoUpdate(); return
        }
        banner.removeAllViews()
        banner.addView(kit.text("\u0646\u0633\u062e\u0647\u0654 \u062a\u0627\u0632\u0647\u0654 \u0628\u0631\u0646\u0627\u0645\u0647 \u0622\u0645\u062f\u0647: " + v,
            kit.base - 1f, Color.WHITE, kit.bold), LinearLayout.LayoutParams(0, -2, 1f))
        val btn = TextView(act).apply {
            text = ""; textSize = 14f; setTextColor(RED); paint.isFakeBoldText = true
            background = GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = dp(10).toFloat() }
            setPadding(dp(14), dp(6), dp(14), dp(6))
            setOnClickListener {
                // The banner switches to the downloading view before the download starts, so
                // progress updates have a text to write to.
                downloadingBanner(v)
                aboutPanel().downloadNow()
            }
        }
        banner.addView(btn)
        showBanner()
    }

    // News bar for everyone, at the top, with a close button; a closed notice is not shown again.
    private fun checkNotices() {
        if (noticesAsked) return; noticesAsked = true
        Api.get("${Gtr.url}/notices?v=0.6.10") { json ->
            json ?: return@get
            val arr = json.optJSONArray("notices") ?: return@get
            val seen = prefs.getStringSet("notices_seen", emptySet()) ?: emptySet()
            val pick = (0 until arr.length()).map { arr.getJSONObject(it) }
                .firstOrNull { it.optInt("").toString() !in seen && !it.optBoolean("update") }
                ?: return@get
            val idText = pick.optInt("").toString()
            val linkUrl = pick.optString("link")
            notice.removeAllViews()
            notice.orientation = LinearLayout.HORIZONTAL
            notice.gravity = Gravity.CENTER_VERTICAL
            notice.layoutDirection = View.LAYOUT_DIRECTION_RTL
            notice.background = kit.round(kit.accentSoft, 0)
            notice.setPadding(dp(14), dp(10), dp(14), dp(10))
            notice.addView(kit.text("" + pick.optString("text"),
                kit.base - 1f, kit.text, kit.bold).also { it.setLineSpacing(0f, 1.3f) },
                LinearLayout.LayoutParams(0, -2, 1f))
            // The open button appears only when the notice has a link; opening it goes through a
            // system view intent, and a missing handler is ignored.
            if (linkUrl.isNotEmpty()) {
                notice.addView(TextView(act).apply {
                    text = "\u0628\u0627\u0632 \u06a9\u0631\u062f\u0646"; textSize = 13f; setTextColor(Color.WHITE)
                    background = GradientDrawable().apply { setColor(RED); cornerRadius = dp(10).toFloat() }
                    setPadding(dp(12), dp(6), dp(12), dp(6))
                    setOnClickListener { try { act.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse(linkUrl))) } catch (_: Exception) {} }
                }, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(8) })
            }
            notice.addView(kit.text("", kit.base + 2f, kit.muted, kit.bold).also {
                it.setPadding(dp(12), dp(4), dp(4), dp(4))
                it.setOnClickListener {
                    // Closing a notice adds its id to a new copy of the seen set, so it is skipped
                    // from then on.
                    prefs.edit().putStringSet("notices_seen", seen + idText).apply()
                    notice.visibility = View.GONE
                }
            })
            notice.visibility = View.VISIBLE
        }
    }

    companion object {
        /**
         * The red used for the active tabs, the badges, the banner and the buttons.
         */
        val RED = Color.rgb(236, 32, 75)
        const val UPDATE_EVERY_MS = 12 * 3_600_000L      // every 12 hours

        // Numerically compare a.b.c versions: is a newer than b?
        fun newer(a: String, b: String): Boolean {
            val pa = a.split(".").map { it.toIntOrNull() ?: 0 }
            val pb = b.split(".").map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(pa.size, pb.size)) {
                val x = pa.getOrElse(i) { 0 } - pb.getOrElse(i) { 0 }
                if (x != 0) return x > 0
            }
            return false
        }
    }
}
