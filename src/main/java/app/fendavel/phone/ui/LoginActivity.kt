/*
 * Runs the app's sign-in. Native forms post each step as JSON to the site's native endpoint, and
 * the server's reply picks the next form. Two fallbacks exist: an embedded WebView, and an
 * external browser that hands a token back through a loopback page and a claim poller. Every route
 * ends at one of three token gates: answer's done step, handle's return link, or siteDone via the
 * poller. Each gate accepts only a token matching gfa_ plus 48 lowercase hex digits, stores it,
 * then switches to MainActivity. Forms stack over a fixed welcome card, and current/stack keep
 * rebuild lambdas so back can redraw earlier steps. Network work runs on plain threads and returns
 * through the main-looper handler; busy blocks taps meanwhile and siteGen silences stale
 * browser-login threads.
 */
package app.fendavel.phone.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT as MATCH
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT as WRAP
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import app.fendavel.phone.R

import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.net.URL
import java.security.SecureRandom

import org.json.JSONObject

/**
 * ورود با حساب کاربری گیمفا: مراحل بومی (شماره، رمز، کد پیامکی، ثبت‌نام، رمز تازه) با
 * /gfapp/v1/native، ورود از طریق سایت در مرورگر، یا صفحهٔ ورود سایت در WebView.
 */
class LoginActivity : Activity() {
    /**
     * Main-thread handler: worker threads post their results through it, and the code screen's
     * once-per-second resend countdown runs on it.
     */
    private val ui = Handler(Looper.getMainLooper())

    private var phone = ""           // شمارهٔ استاندارد که در تمام مراحل پژواک می‌شود
    private var local = ""           // نمایش محلی شماره
    /**
     * Opaque value the server returns in a 200 reply; it is echoed back on verify, resend,
     * register and setpass, and phoneScreen clears it.
     */
    private var ticket = ""
    /**
     * Set from a code-step reply; it chooses the code screen's wording and whether verify and
     * resend carry the forgot or otp flag.
     */
    private var purpose = ""
    /**
     * True from the moment step starts until its reply is posted back; main buttons, links and
     * back ignore input while it is set.
     */
    private var busy = false
    private var waitUntil = 0L       // مهلت ارسال دوبارهٔ پیامک، در لحظهٔ ساعت دیواری
    /**
     * Mirrors onResume/onPause so siteDone knows whether it may switch to the main screen at once
     * or must leave that to onResume.
     */
    private var resumed = false
    /**
     * Loopback listener of the latest browser login; it is closed when a newer attempt starts, on
     * siteDone and in onDestroy.
     */
    private var siteServer: ServerSocket? = null
    /**
     * Generation counter for browser logins: each attempt captures ++siteGen, and its threads stop
     * once the value moves on. siteDone, onDestroy and a failed browser launch also bump it.
     */
    private var siteGen = 0
    /**
     * Set after a claimed token has been saved, so onResume can finish the switch if it arrived
     * while the activity was in the background.
     */
    private var siteToken: Pair<String, String>? = null
    private var web: WebView? = null  // صفحهٔ ورود سایت، تا وقتی باز است

    /**
     * Its first child is the welcome card; the current form and the WebView are added above it as
     * full-size children and removed to reveal it again.
     */
    private lateinit var root: FrameLayout
    private lateinit var cardMsg: TextView               // پیام‌های صفحهٔ اول (زیر دکمهٔ ورود با گیمفا)
    private lateinit var msg: TextView                   // پیام جاری (انتخاب‌شده در هر فرم)
    /** فرم مرحلهٔ بومی که روی کارت خوش‌آمد می‌نشیند؛ null یعنی کارت پیداست. */
    private var form: View? = null
    /** مرحلهٔ فعلی: کلید و تابع بازسازی. پشته مراحل پیشین را برای «برگشت» نگه می‌دارد. */
    private var current: Pair<String, () -> Unit>? = null
    /**
     * Each entry is a step key plus a lambda that redraws that step from scratch; screen pushes
     * the outgoing step here.
     */
    private val stack = ArrayList<Pair<String, () -> Unit>>()

    /**
     * A stored token skips straight to the main screen, unless the launch carries a data URI,
     * which handle must examine first.
     */
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // اگر از پیش وارد شده‌ایم، صفحهٔ ورود اصلاً نمایش داده نشود.
        if (Gamefa.token(this).isNotEmpty() && intent?.data == null) { toMain(); return }
        window.decorView.setBackgroundColor(BG)
        window.statusBarColor = BG; window.navigationBarColor = BG
        // ریشهٔ پنجره همیشه کارتِ خوش‌آمد است؛ فرم‌های بومی روی آن قرار می‌گیرند و
        // «برگشت» کاربر به کارت برمی‌گردد.
        root = FrameLayout(this).apply { addView(build(), FrameLayout.LayoutParams(MATCH, MATCH)) }
        setContentView(root)
        Gamefa.fitInsets(this)
        // اگر با پیوند برگشت از سایت باز شده‌ایم، همین‌جا بررسی می‌شود.
        handle(intent)
    }

    /**
     * A return link arriving while this activity already exists goes through the same checks in
     * handle.
     */
    override fun onNewIntent(i: Intent) { super.onNewIntent(i); handle(i) }

    /**
     * Converts dp to pixels, truncating; for example at density 2.75, dp(14) = 38.5, which becomes
     * 38.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    // ---------- کارت خوش‌آمد: نشانه + توضیح + «ورود با حساب گیمفا» ----------

    private fun build(): View {
        // The card's only action starts the native phone step. Building it also points msg at
        // cardMsg, which is why onCreate calls build before handle can call show.
        val logo = ImageView(this).apply {
            setImageResource(R.mipmap.ic_launcher)
            layoutParams = LinearLayout.LayoutParams(dp(96), dp(96)).apply { bottomMargin = dp(18) }
        }
        val title = TextView(this).apply {
            text = "Gamefa"; textSize = 24f; setTextColor(Color.WHITE)
            paint.isFakeBoldText = true; gravity = Gravity.CENTER
        }
        val desc = TextView(this).apply {
            text = "زیرنویس و ترجمهٔ فارسی بازی‌ها\nبرای استفاده با حساب کاربری گیمفا وارد شوید."
            textSize = 15f; setTextColor(MUTED); gravity = Gravity.CENTER; setLineSpacing(0f, 1.35f)
            setPadding(0, dp(10), 0, dp(28))
        }
        val gamefa = TextView(this).apply {
            text = "ورود با حساب گیمفا"; textSize = 17f; setTextColor(Color.WHITE)
            paint.isFakeBoldText = true; gravity = Gravity.CENTER
            background = GradientDrawable().apply { setColor(RED); cornerRadius = dp(14).toFloat() }
            setPadding(dp(16), dp(15), dp(16), dp(15))
            layoutParams = LinearLayout.LayoutParams(MATCH, WRAP)
            setOnClickListener { phoneScreen() }
        }
        val note = TextView(this).apply {
            text = "با شمارهٔ موبایل وارد شوید؛ حساب ندارید؟ همان‌جا مثل سایت ثبت‌نام کنید.\n" +
                "تا خودتان «خروج» را نزنید، در برنامه می‌مانید."
            textSize = 12.5f; setTextColor(MUTED); gravity = Gravity.CENTER
            setLineSpacing(0f, 1.35f); setPadding(0, dp(16), 0, 0)
        }
        // Hidden until show writes to it; it carries messages whenever no form covers the card.
        cardMsg = TextView(this).apply {
            textSize = 14f; setTextColor(Color.rgb(255, 150, 150))
            gravity = Gravity.CENTER; setPadding(0, dp(16), 0, 0); visibility = View.GONE
        }
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(28), dp(28), dp(28), dp(28))
            addView(logo); addView(title); addView(desc); addView(gamefa)
            addView(note); addView(cardMsg)
        }
        msg = cardMsg
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setBackgroundColor(BG)
            addView(card, LinearLayout.LayoutParams(MATCH, WRAP).apply {
                setMargins(dp(8), 0, dp(8), 0)
            })
        }
    }

    /** فرم و پشته را می‌بندد و صفحهٔ ورود سایت را در WebView باز می‌کند. */
    private fun open() {
        // Tears down the native flow completely so the WebView sits directly over the card and
        // later errors are written to the card's message line.
        form?.let { root.removeView(it) }; form = null
        current = null; stack.clear(); msg = cardMsg
        // state تصادفی که پیوند برگشت باید همان را بیاورد
        val state = ByteArray(18).also { SecureRandom().nextBytes(it) }
            .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }
        // Kept in preferences rather than a field so handle can still compare it if the activity
        // is recreated before the return link arrives; siteLogin writes the same key, so the
        // newest attempt wins.
        getSharedPreferences("gamefa", MODE_PRIVATE).edit().putString("login_state", state).apply()
        msg.visibility = View.GONE
        web?.let { root.removeView(it); it.destroy() }   // هر ورودِ تازه با صفحهٔ تمیز
        web = WebView(this).apply {
            setBackgroundColor(BG)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.textZoom = 100             // زوم همگام سیستم را لغو کن؛ صفحهٔ ورود یکدست بماند
            settings.userAgentString = settings.userAgentString + " GamefaApp/0.6.10"
            // Cookies, including third-party ones for this WebView, are accepted so the site's
            // sign-in session can persist across its pages.
            with(CookieManager.getInstance()) { setAcceptCookie(true); setAcceptThirdPartyCookies(this@apply, true) }
            webViewClient = object : WebViewClient() {
                // Routing: app-scheme links are diverted into handle, https pages on the site's
                // host or its subdomains stay in the WebView, and everything else goes to another
                // app.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val url = request.url
                    // پیوند برگشت به برنامه: همان پرس‌وجو به handle داده می‌شود
                    if (url.scheme == "intent" || url.scheme == "gamefatranslator") {
                        val uri = Uri.parse("gamefatranslator://login?" + (url.encodedQuery ?: ""))
                        // The WebView is closed before handle runs so handle's messages appear on
                        // the card instead of under a page that is being torn down.
                        close()
                        handle(Intent(Intent.ACTION_VIEW, uri))
                        return true
                    }
                    val host = url.host ?: ""
                    // Matches the exact host or any host ending in a dot plus it; a host that
                    // merely ends in the same letters without the dot falls through to the
                    // external-app branch.
                    if (url.scheme == "https" && (host == "gamefa.com" || host.endsWith(".gamefa.com"))) return false
                    // پیوندهای بیرونی در برنامهٔ دیگر باز می‌شوند
                    try { startActivity(Intent(Intent.ACTION_VIEW, url)) } catch (_: Exception) {}
                    return true
                }

                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    // Only failures of the main document in the WebView still held in web count;
                    // subresource errors and callbacks from a replaced WebView are ignored.
                    if (request.isForMainFrame && web == view) {
                        val m = when (error.errorCode) {
                            ERROR_FAILED_SSL_HANDSHAKE -> "ارتباط امن با سایت گیمفا برقرار نشد (TLS)."
                            ERROR_TIMEOUT -> "مهلت ارتباط با سایت گیمفا تمام شد. کمی بعد دوباره امتحان کنید."
                            ERROR_CONNECT -> "اتصال به سایت گیمفا برقرار نشد. با شبکهٔ دیگری امتحان کنید."
                            ERROR_HOST_LOOKUP -> "نشانی سایت گیمفا پیدا نشد (DNS). با شبکهٔ دیگری امتحان کنید."
                            else -> "صفحهٔ ورود باز نشد (کد مرورگر ${error.errorCode})."
                        }
                        close()
                        // When the phone has no active network, that explanation replaces the
                        // specific error text.
                        show(if (noActiveNetwork()) "گوشی اکنون به شبکه‌ای وصل نیست. وای‌فای یا دادهٔ همراه را روشن کنید." else m)
                    }
                }

                override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
                    if (request.isForMainFrame && web == view) {
                        close()
                        show(LoginErrors.http(response.statusCode))
                    }
                }

                override fun onPageFinished(view: WebView, url: String) {
                    // فرم ورود برنامه در صفحهٔ سایت یک بار خودکار فرستاده می‌شود
                    if (url.contains("gfapp_login=1")) {
                        // The window.__gf flag makes the script submit the site's app-login form
                        // once per document, even if onPageFinished fires more than once for it.
                        view.evaluateJavascript("(function(){if(window.__gf)return;var f=document.querySelector('form[action*=\"gfapp_login\"]');if(f){window.__gf=1;f.submit();}})()", null)
                    }
                }
            }
        }
        root.addView(web, FrameLayout.LayoutParams(MATCH, MATCH))
        // The state in the query is what the site must echo back in the return link for handle to
        // accept it.
        web!!.loadUrl("https://gamefa.com/?gfapp_login=1&state=$state")
    }

    /**
     * چارچوب یک مرحلهٔ بومی: عنوان + توضیح + پر کردن فیلدها + پیام.
     * هر بار فُرم را از صفر می‌سازد؛ مرحلهٔ قبلی به پشته می‌رود.
     */
    private fun screen(key: String, again: () -> Unit, title: String, words: String?,
                       body: LinearLayout.() -> Unit) {
        // The outgoing step is pushed unless the same key is being redrawn. For example, phone →
        // code → code again after a resend leaves the stack as [phone].
        current?.let { if (it.first != key) stack.add(it) }
        current = key to again
        val c = LinearLayout(this).apply {
            // Forms are laid out right-to-left, while box can still force single fields to
            // left-to-right.
            orientation = LinearLayout.VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(dp(26), dp(30), dp(26), dp(30)); setBackgroundColor(BG)
        }
        c.addView(ImageView(this).apply {
            setImageResource(R.mipmap.ic_launcher)
            layoutParams = LinearLayout.LayoutParams(dp(64), dp(64)).apply { gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = dp(14) }
        })
        c.addView(TextView(this).apply {
            text = title; textSize = 21f; setTextColor(Color.WHITE); paint.isFakeBoldText = true; gravity = Gravity.CENTER
        })
        if (words != null) c.addView(TextView(this).apply {
            text = words; textSize = 14f; setTextColor(MUTED); gravity = Gravity.CENTER
            setLineSpacing(0f, 1.35f); setPadding(0, dp(8), 0, dp(6))
        })
        // The caller's body adds its fields and buttons between the description and the message
        // line.
        c.body()
        // Each new form gets its own message line, and show always writes to the one belonging to
        // the newest form.
        msg = TextView(this).apply {
            textSize = 14f; setTextColor(Color.rgb(255, 150, 150))
            gravity = Gravity.CENTER; setPadding(0, dp(14), 0, 0); visibility = View.GONE
        }
        c.addView(msg)
        // پوسته: کارت را وسط صفحهٔ پیمایش‌پذیر می‌گیرد.
        val shell = ScrollView(this).apply {
            isFillViewport = true; setBackgroundColor(BG)
            addView(LinearLayout(this@LoginActivity).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                addView(c, LinearLayout.LayoutParams(MATCH, WRAP))
            }, FrameLayout.LayoutParams(MATCH, MATCH))
        }
        // فِرِمِ تازه جای قبلی را می‌گیرد.
        form?.let { root.removeView(it) }
        // codeScreen compares against this reference to tell that its countdown belongs to a form
        // that has been replaced.
        form = shell
        root.addView(shell, FrameLayout.LayoutParams(MATCH, MATCH))
    }

    /** برگشت به مرحلهٔ قبلی از پشته؛ پشتهٔ خالی یعنی بستن فرم و نمایش کارت خوش‌آمد. */
    private fun back() {
        // تا درخواستی در پرواز است برگشتی پذیرفته نشود
        if (busy) return
        // With an empty stack, the form is removed to reveal the welcome card, and messages go
        // back to the card's line.
        if (stack.isEmpty()) { form?.let { root.removeView(it) }; form = null; current = null; msg = cardMsg; return }
        // current is cleared first so that screen, run by the popped lambda, does not push the
        // step being left back onto the stack; the step is rebuilt empty, so earlier input is
        // lost.
        current = null; stack.removeAt(stack.size - 1).second()
    }

    /** یک فیلد + خطای زیرش (خطای هر فیلد از jsonِ fields می‌آید). */
    private fun box(into: LinearLayout, hint: String, type: Int, ltr: Boolean = true,
                    err: MutableMap<String, TextView>? = null, key: String = ""): EditText {
        val e = EditText(this).apply {
            this.hint = hint; inputType = type; textSize = 16f
            setTextColor(Color.WHITE); setHintTextColor(Color.rgb(110, 118, 132))
            isSingleLine = true
            // Left-to-right fields are centred; the others are aligned right for Persian text.
            if (ltr) { textDirection = View.TEXT_DIRECTION_LTR; gravity = Gravity.CENTER } else gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
            background = GradientDrawable().apply {
                setColor(Color.rgb(24, 27, 34)); setStroke(dp(1), Color.rgb(48, 54, 66)); cornerRadius = dp(12).toFloat()
            }
            setPadding(dp(14), dp(13), dp(14), dp(13))
        }
        into.addView(e, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(12) })
        if (err != null) {
            val t = TextView(this).apply {
                textSize = 12.5f; setTextColor(Color.rgb(255, 150, 150))
                setPadding(dp(4), dp(4), dp(4), 0); visibility = View.GONE
            }
            // The error label is stored under the server's field name so answer can match it
            // against the keys of the reply's fields object.
            into.addView(t); err[key] = t
        }
        return e
    }

    /** دکمهٔ اصلی قرمز (تا درخواستی در پرواز است کار نمی‌کند). */
    private fun main(into: LinearLayout, label: String, go: () -> Unit): TextView {
        return TextView(this).apply {
            text = label; textSize = 17f; setTextColor(Color.WHITE); paint.isFakeBoldText = true
            gravity = Gravity.CENTER
            background = GradientDrawable().apply { setColor(RED); cornerRadius = dp(14).toFloat() }
            setPadding(dp(16), dp(15), dp(16), dp(15))
            // Taps during a request are dropped rather than queued.
            setOnClickListener { if (!busy) go() }
        }.also {
            into.addView(it, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(18) })
        }
    }

    /** پیوند کم‌نقش زیر دکمهٔ اصلی. */
    private fun link(into: LinearLayout, label: String, go: () -> Unit): TextView {
        return TextView(this).apply {
            text = label; textSize = 14.5f; setTextColor(Color.rgb(120, 170, 255)); gravity = Gravity.CENTER
            // Links obey the same busy rule as the main button, so no second request can start
            // mid-flight.
            setPadding(dp(8), dp(12), dp(8), dp(4)); setOnClickListener { if (!busy) go() }
        }.also { into.addView(it, LinearLayout.LayoutParams(MATCH, WRAP)) }
    }

    // ---------- ۱) شماره:‌ ورود یا ثبت‌نام هر دو از همین صفحه ----------

    /**
     * نقطهٔ شروع: یک شمارهٔ موبایل؛ مرحلهٔ بعد را پاسخ سایت تعیین می‌کند.
     */
    fun phoneScreen() {
        ticket = ""; purpose = ""   // درخواستِ تازه زمینهٔ ثبت‌نامِ قدیمی را پاک می‌کند
        lateinit var num: EditText
        screen("phone", ::phoneScreen, "ورود یا ثبت‌نام",
            "شمارهٔ موبایلتان را بنویسید. اگر عضو گیمفا نیستید، بعد از کد پیامکی همین‌جا ثبت‌نام می‌کنید.") {
            // The hint shows the expected local number format; on return the field is refilled
            // with the local form, or the standard one when no local form is known.
            num = box(this, "۰۹۱۲۳۴۵۶۷۸۹", InputType.TYPE_CLASS_PHONE)
            if (phone.isNotEmpty()) num.setText(local.ifEmpty { phone })
            // The server decides from the number alone whether the next step is code, password,
            // register or something else.
            main(this, "ادامه") { step("phone", mapOf("phone" to num.text.toString())) }
            // راه‌های دیگر ورود: نام کاربری/ایمیل، یا از طریق سایت
            link(this, "ورود با نام کاربری یا ایمیل") { passScreen(byName = true) }
            link(this, "ورود از طریق سایت (اگر در سایت گیمفا وارد شده‌اید)") { siteLogin() }
        }
    }

    // ---------- ورود از طریق سایت گیمفا در مرورگر ----------

    /**
     * باز کردن ورود سایت در مرورگر. یک شنونده روی پورت اتفاقی لوپ‌بک صفحهٔ برگشت به برنامه را
     * می‌دهد و هم‌زمان تا ده دقیقه توکنِ همین state از سایت (claim) پرسیده می‌شود.
     */
    private fun siteLogin() {
        // Each attempt gets a fresh random state that replaces any stored one.
        val state = ByteArray(18).also { SecureRandom().nextBytes(it) }
            .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }
        getSharedPreferences("gamefa", MODE_PRIVATE).edit().putString("login_state", state).apply()
        // Captured generation: threads from any earlier attempt see the mismatch at their next
        // check and exit.
        val gen = ++siteGen
        try { siteServer?.close() } catch (_: Exception) {}
        val server = try {
            // Port 0 lets the system pick a free port, bound to loopback only. The 2 s accept
            // timeout wakes the loop so it can recheck the generation and deadline; if binding
            // fails, server is null and no port is sent to the site.
            ServerSocket(0, 4, InetAddress.getByName("127.0.0.1")).also { it.soTimeout = 2000 }
        } catch (_: Exception) { null }
        siteServer = server
        // A shared deadline of ten minutes (600,000 ms) bounds both the listener and the poller.
        val until = System.currentTimeMillis() + 10 * 60_000L
        val pkg = packageName
        server?.let { srv ->
            Thread {
                while (gen == siteGen && System.currentTimeMillis() < until) {
                    // A timeout just re-enters the loop check; any other error, such as the socket
                    // being closed by siteDone or onDestroy, ends the listener.
                    val sock = try { srv.accept() } catch (_: SocketTimeoutException) { continue } catch (_: Exception) { break }
                    try {
                        sock.soTimeout = 5000
                        // Only the request line is read. For example, "GET
                        // /gfapp-login?state=x&token=y HTTP/1.1" gives target
                        // "/gfapp-login?state=x&token=y" and q "state=x&token=y"; any other path
                        // gets an empty q and a bare page.
                        val req = sock.getInputStream().bufferedReader().readLine() ?: ""
                        val target = req.split(" ").getOrNull(1) ?: ""
                        val q = if (target.startsWith("/gfapp-login?")) target.substringAfter("?") else ""
                        // پیوند برگشت به برنامه با همان پرس‌وجوی سایت
                        val intent = "intent://login?$q#Intent;scheme=gamefatranslator;package=$pkg;end"
                        // The page follows the return link by itself after 300 ms and offers the
                        // same link as a button; single quotes are percent-encoded so the link
                        // cannot close the href attribute.
                        val html = if (q.isEmpty()) "<!DOCTYPE html><meta charset=utf-8>" else
                            "<!DOCTYPE html><html dir=rtl><head><meta charset=utf-8><meta name=viewport content='width=device-width'></head>" +
                            "<body style='background:#0f1115;color:#e9ecf1;font-family:sans-serif;text-align:center;padding:40px 18px'>" +
                            "<p>ورود انجام شد. اگر برنامه خودش باز نشد، روی دکمه بزنید.</p>" +
                            "<a href='${intent.replace("'", "%27")}' style='display:block;background:#e4002b;color:#fff;padding:14px;border-radius:12px;text-decoration:none'>بازگشت به برنامه</a>" +
                            "<script>setTimeout(function(){location.href=document.querySelector('a').href},300)</script></body></html>"
                        val bytes = html.toByteArray(Charsets.UTF_8)
                        sock.getOutputStream().run {
                            // Content-Length uses the UTF-8 byte count, not the character count,
                            // since the Persian text takes more than one byte per character.
                            write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n" +
                                "Cache-Control: no-store\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray())
                            write(bytes); flush()
                        }
                    } catch (_: Exception) {} finally { try { sock.close() } catch (_: Exception) {} }
                }
                // The listener closes itself once its generation is stale or the deadline passes.
                try { srv.close() } catch (_: Exception) {}
            }.start()
        }
        // پرسش توکن از سایت: هر دو ثانیه، تا ده دقیقه
        Thread {
            // The first poll waits 3 s, giving the browser time to open.
            Thread.sleep(3000)
            while (gen == siteGen && System.currentTimeMillis() < until) {
                var conn: HttpURLConnection? = null
                try {
                    conn = (URL("https://gamefa.com/wp-json/gfapp/v1/claim").openConnection() as HttpURLConnection).apply {
                        connectTimeout = 15000; readTimeout = 15000; requestMethod = "POST"
                        doOutput = true; setRequestProperty("Content-Type", "application/json")
                    }
                    // Posts only the state; a 200 reply carrying a well-formed token ends polling,
                    // and any other outcome is retried.
                    conn.outputStream.use { it.write(JSONObject().put("state", state).toString().toByteArray()) }
                    if (conn.responseCode == 200) {
                        val j = JSONObject(conn.inputStream.bufferedReader().readText())
                        val tok = j.optString("token")
                        if (Regex("gfa_[0-9a-f]{48}").matches(tok)) {
                            // The generation is checked again on the main thread because a newer
                            // attempt may have started while this reply was in transit.
                            ui.post { if (gen == siteGen) siteDone(tok, j.optString("name")) }
                            return@Thread
                        }
                    }
                } catch (_: Exception) {} finally { conn?.disconnect() }
                // Two seconds between polls; errors and non-200 replies simply wait for the next
                // round until the deadline.
                Thread.sleep(2000)
            }
        }.start()
        val port = server?.localPort ?: 0
        // The port is added only when the listener bound; for example port 41234 adds &port=41234.
        val url = "https://gamefa.com/?gfapp_login=1&state=$state" + if (port > 0) "&port=$port" else ""
        try {
            // BROWSABLE limits the target to activities that accept links from a browser.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE))
            show("در مرورگر، اگر در سایت گیمفا وارد شده‌اید «ورود و بازگشت به برنامه» را بزنید؛ " +
                "اگر نه، اول در سایت وارد شوید. بعد به برنامه برگردید.", false)
        } catch (_: Exception) {
            // Without a browser, bumping the generation makes both threads stop at their next
            // check.
            siteGen++
            show("مرورگری برای باز کردن سایت پیدا نشد؛ با شماره یا نام کاربری وارد شوید.")
        }
    }

    private fun siteDone(token: String, name: String) {
        // Bumping the generation stops the poller and listener of this attempt; closing the
        // listener also wakes its pending accept.
        siteGen++
        try { siteServer?.close() } catch (_: Exception) {}
        // If another route has already stored a token, this claim changes nothing.
        if (Gamefa.token(this).isNotEmpty()) return
        getSharedPreferences("gamefa", MODE_PRIVATE).edit().remove("login_state").apply()
        Gamefa.save(this, token, name.take(80))
        // Remembered so onResume can finish the switch when the token arrived while the user was
        // still in the browser.
        siteToken = token to name
        // اگر برنامه جلوی چشم است همین‌جا می‌رویم؛ وگرنه onResume
        if (resumed) toMain()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // Covers the user returning from the browser after the token was saved in the background.
        siteToken?.let {
            if (!isFinishing) toMain()
        }
    }

    override fun onPause() { super.onPause(); resumed = false }
    /**
     * Stops both browser-login threads when the activity goes away.
     */
    override fun onDestroy() { siteGen++; try { siteServer?.close() } catch (_: Exception) {}; super.onDestroy() }

    // ---------- ورود با نام کاربری یا ایمیل ----------

    /** byName: نام کاربری/ایمیل را هم می‌پرسد؛ وگرنه با شمارهٔ همین نشست. */
    private fun passScreen(byName: Boolean = false) {
        // The step key includes byName, so the two variants are distinct stack entries and one
        // never replaces the other.
        lateinit var who: EditText
        lateinit var pass: EditText
        screen("pass$byName", { passScreen(byName) }, "ورود با رمز",
            if (byName) null else "رمز حساب گیمفای $local را بنویسید.") {
            if (byName) who = box(this, "نام کاربری، ایمیل یا شمارهٔ موبایل", InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
            pass = box(this, "رمز", InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_PASSWORD)
            main(this, "ورود") {
                // The login is either the typed identifier or the standard phone number from
                // earlier replies.
                step("password", mapOf("login" to if (byName) who.text.toString() else phone,
                    "password" to pass.text.toString()))
            }
            if (!byName) {
                // Both links request a code step; otp asks for a sign-in code and forgot for a
                // reset code.
                link(this, "ورود با کد پیامکی") { step("code", mapOf("phone" to phone, "otp" to "1")) }
                link(this, "رمز را فراموش کرده‌ام") { step("code", mapOf("phone" to phone, "forgot" to "1")) }
            } else {
                // فراموشی رمز از راه شمارهٔ موبایل می‌گذرد.
                link(this, "رمز را فراموش کرده‌ام") {
                    // phoneScreen runs before show so the hint lands in the new phone form's
                    // message line; the pass screen stays on the stack for back.
                    phoneScreen()
                    show("شمارهٔ موبایل حسابتان را بنویسید، بعد «ادامه» و «رمز را فراموش کرده‌ام» را بزنید.")
                }
            }
        }
    }

    // ---------- ۲) کدِ پیامکی: ثبت‌نام از طریق سایت / بازیابی رمز ----------

    fun codeScreen() {
        lateinit var code: EditText
        lateinit var again: TextView
        // The wording depends on purpose, which was set just before by the code-step reply.
        val says = when (purpose) {
            "register" -> "کد پیامک‌شده به $local را بنویسید؛ بعد حساب گیمفایتان را می‌سازید."
            "forgot" -> "کد پیامک‌شده به $local را بنویسید؛ بعد رمز تازه می‌گذارید."
            else -> "کد پیامک‌شده به $local را بنویسید."
        }
        screen("code", ::codeScreen, "کد پیامکی", says) {
            code = box(this, "کد", InputType.TYPE_CLASS_NUMBER)
            main(this, "تأیید") {
                // Verify includes the ticket only when the server issued one, and the forgot flag
                // only for a reset.
                val f = mutableMapOf("phone" to phone, "code" to code.text.toString())
                if (ticket.isNotEmpty()) f["ticket"] = ticket
                if (purpose == "forgot") f["forgot"] = "1"
                step("verify", f)
            }
            // «ارسال دوبارهٔ کد» تا پایان مهلت کار نمی‌کند.
            again = link(this, "") {
                // Taps before the deadline do nothing; the label shows the remaining seconds.
                if (System.currentTimeMillis() < waitUntil) return@link
                val f = mutableMapOf("phone" to phone)
                if (ticket.isNotEmpty()) f["ticket"] = ticket
                if (purpose == "forgot") f["forgot"] = "1"
                if (purpose == "otp") f["otp"] = "1"   // کد دوم همان نوبت را حفظ کند
                step("code", f)
            }
            // The stack is cleared so back from the fresh phone step returns to the card instead
            // of this code step.
            link(this, "شمارهٔ دیگر") { stack.clear(); current = null; phoneScreen() }
        }
        // تایمر زندهٔ «کد دیگر» فقط روی همین فِرِم زیست می‌کند (فِرمِ تازه که آمد خودش می‌میرد).
        val mine = form
        object : Runnable {
            override fun run() {
                if (form != mine) return                     // فِرِمِ دیگری آمده، تایمر کهنه
                // Integer division truncates; for example, 59,500 ms left gives 59. Below one
                // second it reads 0 and the label is enabled; reposting goes on so a later wait shows.
                val s = ((waitUntil - System.currentTimeMillis()) / 1000).toInt()
                again.text = if (s > 0) "ارسال دوبارهٔ کد تا $s ثانیهٔ دیگر" else "ارسال دوبارهٔ کد"
                again.alpha = if (s > 0) 0.5f else 1f
                if (!isDestroyed) ui.postDelayed(this, 1000)
            }
        }.run()
    }

    // ---------- ۳) ثبت‌نام (به سبکِ سایت: نام کاربری/نام آشکار/ایمیل/رمز، هر کدام با خطای خودش) ----------

    fun registerScreen() {
        // Filled by box with one error label per field; passed to step so answer can put the
        // server's field errors under each field.
        val err = HashMap<String, TextView>()
        lateinit var user: EditText; lateinit var name: EditText; lateinit var mail: EditText; lateinit var pass: EditText
        screen("register", ::registerScreen, "ساخت حساب گیمفا",
            "مثل ثبت‌نام در سایت: نام کاربری (حرف و عدد انگلیسی و «_»)، نامی که بقیه می‌بینند، ایمیل و رمز.") {
            user = box(this, "نام کاربری (انگلیسی)", InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, err = err, key = "username")
            name = box(this, "نام نمایشی", InputType.TYPE_CLASS_TEXT, ltr = false, err = err, key = "name")
            mail = box(this, "ایمیل", InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, err = err, key = "email")
            pass = box(this, "رمز (دست‌کم ۸ نویسه)", InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_PASSWORD, err = err, key = "password")
            main(this, "ساخت حساب و ورود") {
                // پاکسازی خطاهای پیشین بین درخواست‌ها
                for (t in err.values) t.visibility = View.GONE
                // Text fields are trimmed, while the password is sent exactly as typed.
                step("register", mapOf("ticket" to ticket, "username" to user.text.toString().trim(),
                    "name" to name.text.toString().trim(), "email" to mail.text.toString().trim(),
                    "password" to pass.text.toString()), err)
            }
        }
    }

    fun setpassScreen() {
        val err = HashMap<String, TextView>()
        lateinit var pass: EditText
        screen("setpass", ::setpassScreen, "رمز تازه",
            "یک رمز تازه برای حسابتان بگذارید (دست‌کم ۸ نویسه).") {
            pass = box(this, "رمز تازه", InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_PASSWORD, err = err, key = "password")
            // Setpass sends the ticket from the verified code step together with the new password.
            main(this, "ذخیره و ورود") { step("setpass", mapOf("ticket" to ticket, "password" to pass.text.toString()), err) }
        }
    }

    /** یک مرحله در سایت؛ پاسخ را answer می‌خواند و مرحلهٔ بعد را می‌سازد. */
    private fun step(name: String, fields: Map<String, String>,
                     err: Map<String, TextView>? = null) {
        // Marks the form busy and shows a neutral progress mark in the muted colour.
        busy = true; show("…", false)
        Thread {
            // code stays 0 if the connection fails before a status arrives; answer treats anything
            // below 100 as unreadable.
            var code = 0; var j = JSONObject(); var down: String? = null
            var conn: HttpURLConnection? = null
            try {
                val body = JSONObject().put("step", name)
                for ((k, v) in fields) body.put(k, v)
                conn = (URL("https://gamefa.com/wp-json/gfapp/v1/native").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; doOutput = true; connectTimeout = 15000; readTimeout = 30000
                    // Redirects are not followed, so a 3xx status reaches answer as its own code.
                    useCaches = false; instanceFollowRedirects = false
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("User-Agent", "GamefaApp/0.6.10")
                }
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                code = conn.responseCode
                // For 4xx/5xx the error stream is read so the server's JSON error body is still
                // available; an unparsable body becomes an empty object.
                val raw = (if (code < 400) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.readText().orEmpty()
                j = try { JSONObject(raw) } catch (_: Exception) { JSONObject() }
            } catch (e: IOException) {
                // An I/O failure after a status of 300 or more is reported by that status;
                // otherwise a transport message is chosen, taking the network state into account.
                down = if (code >= 300) LoginErrors.http(code)
                    else LoginErrors.transport(e, noActiveNetwork())
            } catch (_: Exception) {
                down = "برنامه نتوانست درخواست ورود را کامل کند. دوباره امتحان کنید."
            } finally { conn?.disconnect() }
            // Copied into vals so the main-thread lambda captures fixed values.
            val rCode = code; val rErr = down; val rJ = j
            ui.post {
                busy = false
                // busy is cleared before this check, so a result for a finishing activity is
                // dropped without leaving the flag set.
                if (isFinishing) return@post
                if (rErr != null) { show(rErr); return@post }
                answer(rCode, rJ, err)
            }
        }.start()
    }

    /**
     * True only when the manager exists and reports no active network; a missing manager counts as
     * connected.
     */
    private fun noActiveNetwork(): Boolean =
        getSystemService(ConnectivityManager::class.java).let { it != null && it.activeNetwork == null }

    private fun answer(code: Int, j: JSONObject, err: Map<String, TextView>?) {
        // Reached when no status was received at all.
        if (code < 100) { show("پاسخ سایت برای ادامهٔ ورود قابل خواندن نبود. کمی بعد دوباره امتحان کنید."); return }
        // When the server has no such route, the flow falls back to the site's sign-in page in the
        // WebView.
        if (code == 404 && j.optString("code") == "rest_no_route") { open(); return }
        if (code != 200) {
            // خطای هر فیلد زیر همان فیلد
            j.optJSONObject("fields")?.let { f ->
                err?.forEach { (k, tv) -> if (f.has(k)) { tv.text = f.optString(k); tv.visibility = View.VISIBLE } }
            }
            // A wait value applies even to an error reply; for example, wait 45 enables resend 45
            // s from now.
            j.optInt("wait", 0).takeIf { it > 0 }?.let { waitUntil = System.currentTimeMillis() + it * 1000L }
            show(LoginErrors.http(code, j.optString("message")))
            return
        }
        // Phone and local change only when the reply carries a non-empty value, while ticket is
        // replaced whenever the key is present, even by an empty string.
        j.optString("phone").takeIf { it.isNotEmpty() }?.let { phone = it }
        j.optString("local").takeIf { it.isNotEmpty() }?.let { local = it }
        if (j.has("ticket")) ticket = j.optString("ticket")
        when (j.optString("step")) {
            "" -> { show("پاسخ سایت برای ادامهٔ ورود قابل خواندن نبود. کمی بعد دوباره امتحان کنید."); return }
            "code" -> {
                purpose = j.optString("purpose")
                // Defaults to 60 s when the reply gives no wait.
                waitUntil = System.currentTimeMillis() + j.optInt("wait", 60) * 1000L
                codeScreen(); return
            }
            "register" -> { registerScreen(); return }
            "password" -> { passScreen(); return }
            "setpass" -> { setpassScreen(); return }
            "emailsent" -> {
                // Starts a fresh phone step with an empty stack and shows the notice as neutral
                // text.
                stack.clear(); current = null
                phoneScreen()
                show("ایمیل تأیید به ${j.optString("email")} فرستاده شد. روی لینک آن بزنید، بعد همین‌جا وارد شوید.", false)
                return
            }
            "done" -> {
                // فقط توکنی به شکل gfa_ و ۴۸ رقم hex پذیرفته می‌شود.
                val t = j.optString("token")
                if (!Regex("gfa_[0-9a-f]{48}").matches(t)) {
                    show("ورود کامل نشد؛ دوباره امتحان کنید.")
                    return
                }
                // The display name is capped at 80 characters before saving.
                Gamefa.save(this, t, j.optString("name").take(80))
                toMain(); return
            }
        }
        // مرحلهٔ ناشناخته: ورود از راه صفحهٔ سایت
        open()
    }

    // ---------- صفحهٔ ورود سایت (WebView) ----------

    private fun close() {
        // Loading is stopped before the WebView is destroyed; the stored login state is left in
        // place for a later return link.
        web?.let { root.removeView(it); it.stopLoading(); it.destroy() }
        web = null
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Back goes first through the WebView's history, then closes the WebView, then walks the
        // form stack, and finally falls through to the default behaviour.
        val w = web
        when {
            w == null -> if (form != null) back() else super.onBackPressed()
            w.canGoBack() -> w.goBack()   // صفحهٔ قبلی سایت
            else -> close()               // ریشهٔ سایت: بستن صفحهٔ سایت
        }
    }

    /** برگشت از سایت با gamefatranslator://login؛ فقط با state همین گوشی و توکن درست پذیرفته می‌شود. */
    private fun handle(i: Intent?) {
        // Only app-scheme links with the login host are handled; any other data is ignored.
        val data = i?.data ?: return
        if (data.scheme != "gamefatranslator" || data.host != "login") return
        // Someone already signed in goes straight to the main screen.
        if (Gamefa.token(this).isNotEmpty()) { toMain(); return }
        val sp = getSharedPreferences("gamefa", MODE_PRIVATE)
        val expected = sp.getString("login_state", "").orEmpty()
        val t = data.getQueryParameter("token").orEmpty()
        val state = data.getQueryParameter("state").orEmpty()
        // With no stored state, every link is rejected; otherwise the link's state must match
        // exactly.
        if (expected.isEmpty() || state != expected) {
            show("این ورود از این گوشی شروع نشده بود؛ دوباره روی «ورود با حساب گیمفا» بزنید.")
            return
        }
        if (!Regex("gfa_[0-9a-f]{48}").matches(t)) {
            show("ورود کامل نشد؛ دوباره امتحان کنید.")
            return
        }
        // The state is removed after success, so the same link cannot sign in a second time.
        sp.edit().remove("login_state").apply()
        Gamefa.save(this, t, data.getQueryParameter("name").orEmpty().take(80))
        toMain()
    }

    private fun show(m: String, error: Boolean = true) {
        // Errors use the red tone and notices the muted one.
        msg.setTextColor(if (error) Color.rgb(255, 150, 150) else MUTED); msg.text = m; msg.visibility = View.VISIBLE
    }

    private fun toMain() {
        // CLEAR_TASK with NEW_TASK leaves the main screen as the only activity in the task, so
        // back cannot return to sign-in.
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    companion object {
        /**
         * Shared palette: window background, secondary text and main button colour.
         */
        private val BG = Color.rgb(15, 17, 21)
        private val MUTED = Color.rgb(167, 175, 189)
        private val RED = Color.rgb(236, 32, 75)
    }
}
