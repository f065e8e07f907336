/*
 * Builds an about screen entirely in code: an info card, subscription status read from shared
 * preferences, a community poll, a support-message form with a reply-history dialog, cache-size
 * and exit controls, and a self-update section. The update path runs check, then checkResult or
 * checkDownloading, then download or newer, then start. The background thread in start writes a
 * resumable .part file and hands it to finish, which verifies the SHA-256 and posts done to show
 * the install button. Download progress lives in the process-wide DownloadState object, so any
 * About instance can attach to a running download through watch and can read percent or isReady. A
 * generation counter in DownloadState lets a newer start stop older threads and tick loops without
 * joining them.
 */
package app.fendavel.phone.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.icu.text.SimpleDateFormat
import android.icu.util.ULocale
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import app.fendavel.phone.Gtr
import app.fendavel.phone.R
import app.fendavel.phone.run.ApkProvider
import app.fendavel.phone.run.Offline
import app.fendavel.phone.run.Storage
import app.fendavel.phone.run.TranslateService
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Date
import java.util.Locale

/** صفحهٔ «درباره»: اطلاعات برنامه، اشتراک، پشتیبانی، نظرسنجی و بررسی/دریافت/نصب نسخهٔ تازه (با بررسی هش). */
class About(private val act: Activity, private val k: Kit) {

    /**
     * Process-wide download state shared by every About instance and read by the companion's
     * inUse. The fields are volatile because the download thread writes them while the main
     * thread's tick loops read them.
     */
    private object DownloadState {
        /**
         * True while a download thread is meant to be running; finish, done and newer clear it.
         */
        @Volatile
        var downloading: Boolean = false
        /**
         * Version string of the download in progress or last started, used by inUse to build the
         * expected file name.
         */
        @Volatile
        var version: String = ""
        /**
         * File name of a verified APK waiting to be installed, or empty. A non-empty value
         * short-circuits check and makes downloadNow install instead of downloading.
         */
        @Volatile
        var ready: String = ""

        /**
         * Bytes already written to the .part file. It is seeded from the file's length, so a
         * resumed download reports progress from where it left off.
         */
        @Volatile
        var got: Long = 0L

        /**
         * Expected total size in bytes. It starts as the size from the update JSON and is replaced
         * by the server's Content-Length once a response arrives; zero makes percent return 0.
         */
        @Volatile
        var all: Long = 0L

        /**
         * Generation counter: each start takes a new value, and its thread and tick loop exit as
         * soon as the counter moves on, which is how newer abandons an older download.
         */
        @Volatile
        var run: Int = 0

        /**
         * The connection currently being read, kept so kick can disconnect it from another thread.
         */
        @Volatile
        var conn: HttpURLConnection? = null

        /**
         * Time of the last byte received, or of the last kick, compared by checkDownload against a
         * four-second stall threshold.
         */
        @Volatile
        var lastByte: Long = 0L
    }

    /**
     * Outer scroller that holds body until content detaches it.
     */
    val view = ScrollView(act).apply { setBackgroundColor(k.bg) }
    /**
     * Main-thread handler used by the download thread to post status text, and by the
     * once-per-second progress loops.
     */
    val main = Handler(Looper.getMainLooper())
    /**
     * Right-to-left centred column that draw fills; its child count doubles as draw's
     * already-built check.
     */
    private val body = LinearLayout(act).apply {
        orientation = LinearLayout.VERTICAL
        layoutDirection = View.LAYOUT_DIRECTION_RTL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(k.dp(20), k.dp(28), k.dp(20), k.dp(40))
    }
    // ستون‌های پشتیبانی، بیشتر و نظرسنجی که جدا نشان داده می‌شوند
    val supportCol = col()
    /**
     * These columns are filled here (supportCol and moreCol by draw, pollCol by loadPoll) but
     * never attached to view, so the host must place them.
     */
    val moreCol = col()
    val pollCol = col()

    init {
        view.addView(body)
    }

    /**
     * Same styling as body but with smaller top padding; each call returns a fresh column.
     */
    private fun col() = LinearLayout(act).apply {
        orientation = LinearLayout.VERTICAL
        layoutDirection = View.LAYOUT_DIRECTION_RTL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(k.dp(20), k.dp(20), k.dp(20), k.dp(40))
    }

    /**
     * Shows a waiting line, then asks the server for the poll with no vote. The callback either
     * replaces the waiting text with an error or redraws the whole column through drawPoll.
     */
    fun loadPoll() {
        pollCol.removeAllViews()
        pollCol.addView(k.h3("نظرسنجی").apply { gravity = Gravity.CENTER })
        val wait = k.muted("در حال گرفتن…", true).apply { gravity = Gravity.CENTER; setPadding(0, k.dp(10), 0, k.dp(10)) }
        pollCol.addView(wait)
        pollAsk("") { p ->
            if (p == null) wait.text = "گرفته نشد؛ اینترنت را بررسی کنید و دوباره همین زبانه را بزنید."
            else drawPoll(p)
        }
    }

    /** رأی (اگر داده شود) را می‌فرستد و JSON نظرسنجی را می‌گیرد (null = خطای شبکه یا پاسخ بی‌گزینه). */
    private fun pollAsk(vote: String, done: (JSONObject?) -> Unit) {
        // One endpoint serves both fetch and vote: an empty vote leaves the vote parameter off,
        // otherwise the option id is URL-encoded. The app version is sent as a fixed literal.
        val url = Gtr.url + "/poll?key=" + Gamefa.token(act) + "&v=0.6.10" +
                (if (vote.isNotEmpty()) "&vote=" + URLEncoder.encode(vote, "UTF-8") else "")
        // A response without an options array is treated like a network failure, so callers need
        // only one null check.
        Api.get(url) { j -> done(if (j == null || !j.has("options")) null else j) }
    }

    /**
     * Rebuilds the poll column from scratch on every call, so it serves both the first load and
     * the server reply after a vote.
     */
    private fun drawPoll(p: JSONObject) {
        pollCol.removeAllViews()
        pollCol.addView(k.h3("نظرسنجی").apply { gravity = Gravity.CENTER })
        pollCol.addView(k.text(p.optString("q"), k.base, k.text, k.bold).apply {
            gravity = Gravity.CENTER; setLineSpacing(0f, 1.35f); setPadding(0, k.dp(6), 0, k.dp(4))
        })
        val opts = p.optJSONArray("options") ?: return
        // isNull is checked first because optString on a JSON null yields the text "null", which
        // would otherwise look like an existing vote.
        val mine = if (p.isNull("mine")) "" else p.optString("mine")
        if (mine.isEmpty()) {
            // هنوز رأی نداده → گزینه‌ها. بعد از رأی، همین تابع با پاسخ سرور (با رأیش) اجرا می‌شود → حالت نتیجه.
            pollCol.addView(k.muted("هر عضو فقط یک بار می‌تواند رأی بدهد؛ بعد از رأی، نتیجه را می‌بینید.", true).apply { gravity = Gravity.CENTER })
            // One button per option; tapping it goes through a confirmation before any vote is
            // sent.
            for (i in 0 until opts.length()) {
                val o = opts.getJSONObject(i); val id = o.optString("id"); val nm = o.optString("name")
                pollCol.addView(k.button(nm) { confirmVote(nm, id) }
                    .apply { layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(8) } })
            }
        } else {
            // رأی داده → نوار نتیجه، بدون اجازهٔ رأی دوباره (فقط یک‌بار).
            val counts = p.optJSONObject("counts"); val total = maxOf(p.optInt("total"), 1)
            pollCol.addView(k.muted("رأی شما ثبت شد ✓ ممنون! نتیجه تا الان (${p.optInt("total")} رأی):", true).apply { gravity = Gravity.CENTER })
            for (i in 0 until opts.length()) {
                val o = opts.getJSONObject(i); val id = o.optString("id")
                // total was clamped to at least 1, so a poll with no votes divides safely. Integer
                // division truncates: 3 of 7 votes gives 300 / 7 = 42 percent, so the bars may not
                // sum to 100.
                val c = counts?.optInt(id) ?: 0; val pct = c * 100 / total
                val bar = ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal).apply {
                    max = 100; progress = pct
                    // The user's own option gets the accent colour and a bold label; all other
                    // options use the muted colour.
                    progressTintList = ColorStateList.valueOf(if (id == mine) Shell.RED else k.muted)
                }
                val name = o.optString("name") + (if (id == mine) "  (رأی شما)" else "") + "  ·  $pct٪"
                pollCol.addView(k.card(12,
                    k.text(name, k.base - 1f, k.text, if (id == mine) k.bold else k.regular),
                    bar).apply { layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(8) } })
            }
        }
    }

    /**
     * Confirmation dialog for a vote. On success, the server's reply now carries mine and is fed
     * to drawPoll, which switches the column to results; on failure only a toast appears and the
     * options stay in place.
     */
    private fun confirmVote(nm: String, id: String) {
        AlertDialog.Builder(act)
            .setTitle("رأی به «$nm»؟")
            .setMessage("هر عضو فقط یک بار رأی می‌دهد و بعداً عوض نمی‌شود.")
            .setNegativeButton("نه", null)
            .setPositiveButton("رأی می‌دهم") { _, _ ->
                pollAsk(id) { p -> if (p != null) drawPoll(p) else Toast.makeText(act, "ثبت نشد؛ اینترنت را بررسی کنید.", Toast.LENGTH_LONG).show() }
            }.show()
    }

    /**
     * Detaches body from the internal scroller so a host can place it elsewhere. Calling it again
     * is harmless, since removeView ignores a view that is not a child.
     */
    fun content(): View {
        view.removeView(body)
        return body
    }

    /**
     * Filled red call-to-action button, used for the update action button; the other buttons come
     * from k.
     */
    private fun button(text: String, click: () -> Unit) = TextView(act).apply {
        this.text = text; textSize = 16f; setTextColor(Color.WHITE); paint.isFakeBoldText = true
        gravity = Gravity.CENTER
        background = GradientDrawable().apply { setColor(Shell.RED); cornerRadius = k.dp(14).toFloat() }
        setPadding(k.dp(16), k.dp(14), k.dp(16), k.dp(14))
        setOnClickListener { click() }
    }

    /**
     * Returns at once if body already has children, so repeated calls do not duplicate the page.
     * supportCol and moreCol are filled in the same pass and rely on this guard too.
     */
    fun draw() {
        if (body.childCount > 0) return
        body.addView(ImageView(act).apply { setImageResource(R.mipmap.ic_launcher) },
            LinearLayout.LayoutParams(k.dp(88), k.dp(88)))
        body.addView(k.text("Arvand", k.base + 8f, k.text, k.heavy)
            .apply { gravity = Gravity.CENTER; setPadding(0, k.dp(12), 0, 0) })
        body.addView(k.text("نسخهٔ 0.6.10" + (if (TEST) " (آزمایشی، ساخت 0)" else ""), k.base - 1f, k.muted)
            .apply { gravity = Gravity.CENTER })
        body.addView(k.text("برنامهٔ رسمی اروند برای گیمرهای فارسی‌زبان: زیرنویس و ترجمهٔ فارسی بازی‌ها (فعلاً GTA VI)، خبرها و مطالب سایت، پروفایل و پیام‌های خصوصی شما.",
            k.base - 0.5f, k.text).apply {
            gravity = Gravity.CENTER; setLineSpacing(0f, 1.35f)
            setPadding(0, k.dp(16), 0, k.dp(8))
        })

        // The storage row's value contains a placeholder that card replaces with the measured
        // usage on a background thread.
        card("حساب" to Gamefa.name(act).ifEmpty { "حساب اروند" }, "سایت" to "arvand.example",
            "ترجمه" to "هر جمله یک بار با هوش مصنوعی ترجمه و برای همه ذخیره می‌شود",
            "روی گوشی" to "${Offline.size} جملهٔ ترجمه‌شده (بدون اینترنت و فوری)",
            "حافظه" to "… از ${Storage.budgetMb(act)} مگابایت (جدا از خود برنامه)")

        // بخش اشتراک
        body.addView(k.h3("اشتراک").apply { gravity = Gravity.CENTER })
        val subBtn = TextView(act).apply {
            text = "خرید اشتراک (به‌زودی)"; textSize = 15f; setTextColor(k.muted); gravity = Gravity.CENTER
            background = k.round(k.panel, 14, k.line, 1); setPadding(k.dp(16), k.dp(12), k.dp(16), k.dp(12))
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(12) }
            setOnClickListener { Toast.makeText(act, "خرید اشتراک به‌زودی از داخل برنامه ممکن می‌شود.", Toast.LENGTH_LONG).show() }
        }
        // subText, subNote and the update widgets used below are properties declared further down.
        // They are initialised during construction, so they exist by the time draw runs.
        body.addView(k.card(14, subText, subNote, subBtn), LinearLayout.LayoutParams(-1, -2))
        // Fills the subscription texts right after they are attached.
        sub()

        body.addView(k.h3("به‌روزرسانی").apply { gravity = Gravity.CENTER })
        body.addView(status, LinearLayout.LayoutParams(-1, -2))
        body.addView(bar, LinearLayout.LayoutParams(-1, k.dp(10)).apply { topMargin = k.dp(8) })
        body.addView(action, LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(12) })
        body.addView(checkBtn, LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(8) })
        body.addView(again, LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(8) })
        body.addView(autoRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(10) })
        // Builds the auto-update toggle into autoRow.
        drawAuto()
        body.addView(k.muted("نصب را خود اندروید انجام می‌دهد؛ اگر اولین بار اجازهٔ «نصب برنامه‌های ناشناس» را برای برنامهٔ فایل‌ها یا دانلودها خواست، اجازه دهید. اطلاعات و ورود شما بعد از به‌روزرسانی می‌ماند.", true).apply { gravity = Gravity.CENTER; setPadding(0, k.dp(10), 0, 0) })

        supportCol.addView(k.h3("پیام به پشتیبانی").apply { gravity = Gravity.CENTER })
        supportCol.addView(k.muted("مشکل، خطا یا پیشنهادتان را دقیق بنویسید (چه کردید و چه پیامی آمد). جواب را در پیام‌های اروند می‌گیرید.", true)
            .apply { gravity = Gravity.CENTER; setLineSpacing(0f, 1.3f) })
        val box = EditText(act).apply {
            hint = "مثلاً: تلویزیون وصل نمی‌شود و این پیام را می‌دهد…"
            setTextColor(k.text); setHintTextColor(k.muted); textSize = 15f; minLines = 4
            gravity = Gravity.START or Gravity.TOP
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
            background = k.round(k.panel, 14, k.line, 1)
            setPadding(k.dp(14), k.dp(12), k.dp(14), k.dp(12))
        }
        supportCol.addView(box, LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(10) })
        val sendStatus = k.text("", k.base - 1f, k.text, k.bold)
            .apply { gravity = Gravity.CENTER; setPadding(0, k.dp(8), 0, 0) }
        // The primary send button validates the text, then hands the message to the report sender.
        supportCol.addView(k.button("ارسال به پشتیبانی", primary = true) {
            val msg = box.text.toString().trim()
            // Fewer than five characters after trimming is refused locally with a hint, and
            // nothing is sent.
            if (msg.length < 5) { sendStatus.text = "اول مشکلتان را بنویسید (چند کلمه)."; return@button }
            sendStatus.text = "در حال ارسال…"
            // The callback gets a tracking id or null. On success the box is cleared; in either
            // case the result dialog is then shown with that id.
            Reports.manual(act, "support", msg) { id ->
                if (id != null) { box.setText(""); sendStatus.text = "پیام شما رسید ✓ کد پیگیری: $id" }
                else sendStatus.text = "ارسال نشد؛ اینترنت را بررسی کنید و دوباره بزنید."
                Reports.sentDialog(act, id)
            }
        }.apply { layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(10) } })
        supportCol.addView(sendStatus)

        // جواب‌های پشتیبانی به پیام‌های خودتان، هر وقت خواستید
        supportCol.addView(TextView(act).apply {
            text = "تاریخچهٔ جواب‌های پشتیبانی"; textSize = 14f; setTextColor(k.text); gravity = Gravity.CENTER
            background = k.round(k.panel, 14, k.line, 1); setPadding(k.dp(16), k.dp(10), k.dp(16), k.dp(10))
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(8) }
            setOnClickListener { answers() }
        })


        // حافظهٔ موقت (اندازهٔ کش روی گوشی + پاک کردن)
        moreCol.addView(TextView(act).apply {
            text = "اندازهٔ حافظهٔ موقت: ${mbText(Storage.budgetMb(act))} ›"; textSize = 14f; setTextColor(k.text)
            gravity = Gravity.CENTER
            background = k.round(k.panel, 14, k.line, 1); setPadding(k.dp(16), k.dp(10), k.dp(16), k.dp(10))
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(10) }
            // Passes itself as the anchor so the chosen size can be written back into this label.
            setOnClickListener { pickBudget(this) }
        })
        moreCol.addView(k.muted("صفحه‌های ذخیره‌شدهٔ سایت و صداهای دوبله تا این اندازه روی گوشی می‌مانند (بیشتر: دوبله و صفحه‌ها سریع‌تر و اینترنت کمتر). بستهٔ ترجمهٔ آفلاین و نقشه‌های دانلودشده جدا حساب می‌شوند.", true)
            .apply { gravity = Gravity.CENTER; setPadding(0, k.dp(6), 0, 0) })
        moreCol.addView(TextView(act).apply {
            text = "پاک کردن حافظهٔ موقت"; textSize = 14f; setTextColor(k.text); gravity = Gravity.CENTER
            background = k.round(k.panel, 14, k.line, 1); setPadding(k.dp(16), k.dp(10), k.dp(16), k.dp(10))
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(10) }
            setOnClickListener { confirmClear(this) }
        })
        // خروج کامل از برنامه (توقف سرویس ترجمه + بستن کامل)، با تأیید
        moreCol.addView(k.button("خروج از برنامه") { confirmExit() }
            .apply { layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(24) } })
        // خروج از حساب، با تأیید
        moreCol.addView(k.button("خروج از حساب اروند", danger = true) { confirmLogout() }
            .apply { layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(10) } })
        val legal = k.text("وبسایت اروند", k.base, Shell.RED, k.bold).apply { gravity = Gravity.CENTER; setPadding(0, k.dp(24), 0, k.dp(4)) }
        legal.setOnClickListener { open("https://arvand.example") }
        moreCol.addView(legal)
        moreCol.addView(k.muted("PlayStation و PS Remote Play نشان‌های سونی هستند؛ این برنامه ساختهٔ سونی یا راک‌استار نیست. مجوزهای متن‌باز", true)
            .apply { gravity = Gravity.CENTER; setLineSpacing(0f, 1.3f); setPadding(0, k.dp(10), 0, 0); setOnClickListener { showLicenses() } })
        // Runs a version check when the page is first built; false means a newer version is only
        // announced, never downloaded automatically.
        check(false)   // بررسی نسخهٔ تازه بدون دانلود خودکار
    }

    /**
     * Single-choice dialog over the fixed size list. If the stored budget is not one of the
     * choices, indexOf gives -1 and no item starts checked.
     */
    private fun pickBudget(anchor: TextView) {
        val opts = Storage.CHOICES
        val sel = opts.indexOf(Storage.budgetMb(act))
        AlertDialog.Builder(act).setTitle("اندازهٔ حافظهٔ موقت")
            .setSingleChoiceItems(opts.map { mbText(it) + if (it == Storage.DEFAULT_MB) " (پیش‌فرض)" else "" }.toTypedArray(), sel) { d, which ->
                Storage.setBudgetMb(act, opts[which])
                // Re-reads the stored value rather than using opts[which], so the label shows
                // whatever Storage actually kept.
                anchor.text = "اندازهٔ حافظهٔ موقت: ${mbText(Storage.budgetMb(act))} ›"
                d.dismiss()
                // Trimming touches files, so it runs off the main thread with the application
                // context, which outlives the dialog.
                Thread { Storage.trim(act.applicationContext) }.start()   // کوچک کردن حافظه به اندازهٔ تازه در پس‌زمینه
            }.setMessage(null).setNegativeButton("انصراف", null).show()
    }

    /**
     * Confirmation before clearing; the actual work is in clearNow, which also reports the new
     * usage on the anchor label.
     */
    private fun confirmClear(anchor: TextView) {
        AlertDialog.Builder(act).setTitle("پاک کردن حافظهٔ موقت؟")
            .setMessage("این‌ها پاک می‌شوند: صفحه‌های ذخیره‌شدهٔ سایت، صداهای دوبلهٔ ذخیره‌شده و فایل نسخه‌های دانلودشدهٔ برنامه.\n\nبعد از پاک کردن، صفحه‌ها و صداها دوباره از اینترنت دانلود می‌شوند (اینترنت مصرف می‌شود و دوبله تا دانلود دوباره کمی دیرتر پخش می‌شود).\n\nورود شما، تنظیمات و ترجمه‌های ذخیره‌شده پاک نمی‌شوند.")
            .setNegativeButton("نه", null)
            .setPositiveButton("پاک کن") { _, _ -> clearNow(anchor) }.show()
    }

    /**
     * Stops the translation service first, then closes the task and removes it from recents. The
     * process kill is delayed 2.5 s so the finish and the service stop get time to run.
     */
    private fun confirmExit() {
        AlertDialog.Builder(act).setTitle("خروج از برنامه؟")
            .setMessage("ترجمه و دوبله (اگر روشن است) قطع می‌شود و برنامه کامل بسته می‌شود. حساب شما وارد می‌ماند.")
            .setNegativeButton("نه", null)
            .setPositiveButton("خروج") { _, _ ->
                TranslateService.stop(act)
                act.finishAndRemoveTask()   // همهٔ اکتیویتی‌ها را ببند و از recents هم حذف کن
                Handler(Looper.getMainLooper()).postDelayed({ android.os.Process.killProcess(android.os.Process.myPid()) }, 2500)
            }.show()
    }

    /**
     * Stops the translation service before logging out.
     */
    private fun confirmLogout() {
        AlertDialog.Builder(act).setTitle("خروج از حساب؟")
            .setMessage("از حساب اروند در این گوشی خارج می‌شوید و برای استفاده دوباره باید وارد شوید.")
            .setNegativeButton("نه", null)
            .setPositiveButton("خروج از حساب") { _, _ ->
                TranslateService.stop(act)
                Gamefa.logout(act)
            }.show()
    }

    /**
     * Static dialog with no network access or state involved.
     */
    private fun showLicenses() {
        AlertDialog.Builder(act).setTitle("مجوزهای متن‌باز")
            .setMessage("این برنامه بر پایهٔ نرم‌افزارهای متن‌باز ساخته شده و با همان مجوز منتشر می‌شود (GNU AGPL-3.0؛ بدون هیچ ضمانتی):\n\n• VI Translator (AGPL-3.0)\n• chiaki-ng (AGPL-3.0)\n\nکد این برنامه: github.com/arvand-official/arvand-android")
            .setPositiveButton("باشه", null).show()
    }

    // وضعیت اشتراک از کلیدهای sub_active / sub_free / sub_until
    private val subText = k.text("", k.base, k.text, k.bold).apply { gravity = Gravity.CENTER; setLineSpacing(0f, 1.3f) }
    /**
     * Smaller muted second line under subText, used for details such as the expiry date.
     */
    private val subNote = k.text("", k.base - 1.5f, k.muted).apply { gravity = Gravity.CENTER; setLineSpacing(0f, 1.3f) }

    /**
     * Picks one of three states from shared preferences in priority order: free beats active, and
     * active beats none. Both flags default to true, so with nothing stored the free message is
     * shown.
     */
    fun sub() {
        val p = act.getSharedPreferences("gamefa", Context.MODE_PRIVATE)
        val active = p.getBoolean("sub_active", true)
        val free = p.getBoolean("sub_free", true)
        val until = p.getLong("sub_until", 0L)
        when {
            free -> {
                subText.text = "ترجمه فعلاً برای همه رایگان است 🎉"
                subNote.text = "بخش زیرنویس بعداً برای مشترک‌ها خواهد بود. تا آن موقع بدون اشتراک از همهٔ امکانات استفاده کنید."
            }
            active -> {
                // sub_until is read as Unix seconds and multiplied by 1000 for Date; ICU formats
                // it in the Persian calendar.
                val date = SimpleDateFormat("d MMMM yyyy", ULocale("fa_IR@calendar=persian"))
                    .format(Date(until * 1000L))
                // Remaining days are the whole-day quotient plus one. For example, 90,000 seconds
                // left gives 90000 / 86400 = 1, plus 1 = 2 days.
                val rem = (until - System.currentTimeMillis() / 1000L) / 86400 + 1
                subText.text = "اشتراک شما فعال است ✓"
                subNote.text = "تا $date ($rem روز دیگر)"
            }
            else -> {
                subText.text = "اشتراک ندارید"
                subNote.text = "برای استفاده از بخش زیرنویس اشتراک لازم است. بقیهٔ برنامه (منو، سایت، پیام‌ها) رایگان است."
            }
        }
    }

    /**
     * Each pair becomes a row with a fixed 70 dp label column and a value that takes the remaining
     * width; all rows go into one card appended to body.
     */
    private fun card(vararg rows: Pair<String, String>) {
        val c = k.column()
        rows.forEach { (label, value) ->
            c.addView(LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL; setPadding(0, k.dp(6), 0, k.dp(6))
                addView(k.text(label, k.base - 1f, k.muted, k.bold), LinearLayout.LayoutParams(k.dp(70), -2))
                val tv = k.text(value, k.base - 1f, k.text)
                addView(tv, LinearLayout.LayoutParams(0, -2, 1f))
                // «…» در سطر حافظه با اندازهٔ واقعی حافظهٔ استفاده‌شده پر می‌شود
                if (label == "حافظه") Thread {
                    // Storage.used returns bytes, and integer division by 1,048,576 gives whole
                    // megabytes; for example, 157,286,400 bytes shows as 150. The label is then
                    // updated on the UI thread.
                    val mb = Storage.used(act) / (1024 * 1024)
                    act.runOnUiThread { tv.text = value.replace("…", mb.toString()) }
                }.start()
            })
        }
        body.addView(k.card(14, c), LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(8) })
    }

    /**
     * Any failure to start a viewer, such as no app handling the link, is swallowed.
     */
    private fun open(url: String) { try { act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {} }
    /**
     * Shows a busy label, clears on a background thread, then reports the remaining usage in whole
     * megabytes on the UI thread.
     */
    private fun clearNow(anchor: TextView) {
        anchor.text = "در حال پاک کردن…"
        Thread {
            Storage.trim(act, true)          // صفحه‌ها/دوبله/نسخه‌های دانلودشده، بدون دست‌زدن به حساب/تنظیمات/ترجمه
            val mb = Storage.used(act) / (1024 * 1024)
            act.runOnUiThread { anchor.text = "پاک شد ✓ حافظهٔ استفاده‌شده: $mb مگابایت" }
        }.start()
    }

    /** وضعیت بخش به‌روزرسانی («به‌روزرسانی خودکار: روشن/خاموش» + دکمه). */
    private val autoRow = k.column()
    /**
     * Central status line of the update section; check, the download thread, the tick loops and
     * install all write to it.
     */
    private val status = k.text("", k.base - 0.5f, k.text).apply { gravity = Gravity.CENTER; setLineSpacing(0f, 1.3f) }
    /**
     * Hidden until a download starts; its progress runs 0–100 and is fed by percent.
     */
    private val bar = ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100; progressTintList = ColorStateList.valueOf(Shell.RED); visibility = View.GONE }
    /**
     * Its text and click action are reassigned as the flow moves on: recheck, download a specific
     * version, or install.
     */
    private val action = button("بررسی نسخهٔ تازه") { check(false) }
    /**
     * Visible only while a download runs; it lets the user restart a stopped download or unstick a
     * stalled one.
     */
    private val checkBtn = TextView(act).apply { text = "بررسی دانلود"; textSize = 15f; setTextColor(k.text); gravity = Gravity.CENTER; background = k.round(k.panel, 14, k.line, 1); setPadding(k.dp(16), k.dp(12), k.dp(16), k.dp(12)); visibility = View.GONE; setOnClickListener { checkDownload() } }
    /**
     * Shown once a version is ready, so a failed install can be retried from a fresh download.
     */
    private val again = TextView(act).apply { text = "دانلود دوباره"; textSize = 15f; setTextColor(k.text); gravity = Gravity.CENTER; background = k.round(k.panel, 14, k.line, 1); setPadding(k.dp(16), k.dp(12), k.dp(16), k.dp(12)); visibility = View.GONE; setOnClickListener { downloadAgain() } }

    /**
     * Guards watch so only one of its polling loops runs at a time; the loops clear it when the
     * download ends.
     */
    private var watching = false

    // ردیف روشن/خاموش کردن به‌روزرسانی خودکار
    private fun drawAuto() {
        // Rebuilt from the preference on every toggle rather than updating the existing views.
        autoRow.removeAllViews()
        val on = autoOn(act)
        autoRow.addView(k.column(
            k.row(k.grow(k.text("به‌روزرسانی خودکار", k.base, k.text, k.bold)), k.badge(if (on) "روشن" else "خاموش", on)),
            k.muted("نسخهٔ تازه خودش دانلود می‌شود؛ فقط «نصب» را بزنید.", true)
        ).apply {
            background = k.round(if (on) k.accentSoft else k.panel, 12,
                if (on) k.accentUi else k.line, if (on) 1.5 else 1)
            setPadding(k.dp(14), k.dp(10), k.dp(14), k.dp(10))
            // Writes the inverted value and redraws. If the user has just switched it on, an
            // automatic check-and-download starts at once.
            setOnClickListener { act.getSharedPreferences("gamefa", Context.MODE_PRIVATE).edit().putBoolean("auto_update", !on).apply(); drawAuto(); if (!on) autoUpdate() }
        })
    }

    /** فقط اگر تنظیم روشن باشد، بررسی و دانلود خودکار. */
    fun autoUpdate() { if (autoOn(act)) check(true) }

    /** پنجرهٔ تاریخچهٔ جواب‌های پشتیبانی به پیام‌های این حساب */
    private fun answers() {
        // Dialog content column: a title, a loading line, then the close button, with replies
        // later inserted above that button.
        val c = k.column()
        c.addView(k.text("تاریخچهٔ جواب‌های پشتیبانی", k.base + 1f, k.text, k.heavy).apply { gravity = Gravity.CENTER })
        val load = k.muted("در حال گرفتن…", true).apply { gravity = Gravity.CENTER; setPadding(0, k.dp(10), 0, k.dp(10)) }
        c.addView(load)
        // dlg is declared before the close button so the button's click lambda can dismiss the
        // dialog created afterwards.
        var dlg: Dialog? = null
        val closeBtn = k.button("بستن", primary = true) { dlg?.dismiss() }
            .apply { layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(12) } }
        c.addView(closeBtn)
        val sv = ScrollView(act).apply { addView(k.card(18, c)) }
        dlg = k.dialog(sv)
        // The window is sized to 92% of screen width and 80% of screen height.
        dlg?.window?.setLayout((act.resources.displayMetrics.widthPixels * 0.92).toInt(), (act.resources.displayMetrics.heightPixels * 0.80).toInt())
        dlg?.show()
        val tok = Gamefa.token(act)
        Api.get(Gtr.url + "/replies?all=1&key=" + tok) { j ->
            val replies = j?.optJSONArray("replies")
            // A missing replies array covers both a network failure (null response) and an
            // unexpected body.
            if (replies == null) { load.text = "گرفته نشد؛ اینترنت را بررسی کنید."; return@get }
            // An empty array keeps the loading line and turns it into a hint.
            if (replies.length() == 0) { load.text = "هنوز جوابی از پشتیبانی نیامده. پیامتان را بالا بنویسید؛ جواب همین‌جا می‌آید."; return@get }
            c.removeView(load)
            for (i in 0 until replies.length()) {
                val r = replies.getJSONObject(i)
                // at is read as Unix seconds. The US locale keeps the digits Latin regardless of
                // device language.
                val t = java.text.SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(Date(r.optLong("at") * 1000L))
                // Inserting at childCount - 1 keeps the close button last, so replies appear in
                // server order above it.
                c.addView(k.card(14,
                    // پیام شما: رنگ ثانویه (خنثی)
                    k.muted("پیام شما: " + r.optString("question"), true).apply { setLineSpacing(0f, 1.3f) },
                    // جواب پشتیبانی با تاریخ: رنگ اصلی
                    k.text("پشتیبانی اروند ($t): " + r.optString("text"), k.base - 0.5f, k.text).apply { setLineSpacing(0f, 1.35f); setPadding(0, k.dp(6), 0, 0) }
                ).apply { layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(8) } }, c.childCount - 1)
            }
        }
    }

    /** اگر نسخهٔ تازه آماده است نصبش را باز می‌کند، وگرنه بررسی و دانلود را شروع می‌کند. */
    fun downloadNow() { if (DownloadState.ready.isNotEmpty()) installReady() else check(true) }

    /** دانلود در جریان است؟ */
    val isDownloading: Boolean get() = DownloadState.downloading

    /** درصد دانلود جاری (۰–۱۰۰). */
    fun percent(): Int = if (DownloadState.all > 0) (100 * DownloadState.got / DownloadState.all).toInt() else 0

    // ── بررسی نسخهٔ تازه ──
    private fun check(downloadAfter: Boolean) {
        // در حال دانلود: فقط اگر نسخهٔ تازه‌تری آمده باشد، دانلود با همان از نو شروع می‌شود.
        if (DownloadState.downloading) {
            // A download is already running, so this page attaches to its progress and only asks
            // the server whether an even newer version has replaced it.
            watch()
            Api.get(Gtr.url + updateFile()) { j -> checkDownloading(j) }
            return
        }
        // نسخهٔ آماده هست: دوباره دانلود نکن.
        if (DownloadState.ready.isNotEmpty()) {
            // A verified file is already waiting: a manual check shows the install button, while
            // an automatic one does nothing.
            if (!downloadAfter) done(DownloadState.ready)
            return
        }
        // Hides the action button until checkResult decides what it should do.
        status.text = "در حال بررسی…"; action.visibility = View.GONE
        Api.get(Gtr.url + updateFile()) { j -> checkResult(j, downloadAfter) }
    }

    /** حین دانلود: اگر json نسخهٔ جدیدتری دارد، دانلود همان را از نو شروع کن. */
    private fun checkDownloading(j: JSONObject?) {
        // A failed request leaves the running download untouched.
        if (j == null) return
        val ver = version(j)
        // Restarts only if a download is still running, the server version differs from the one
        // being fetched, and it passes isNewer; otherwise the current download continues.
        if (!DownloadState.downloading || ver == DownloadState.version || !isNewer(j)) return
        // Candidate sources in order: the main url, the mirror, and the mirror passed through
        // Gtr.swap. Empty entries and duplicates are dropped, and the download thread rotates
        // through this list on failures.
        val urls = listOf(j.optString("url"), j.optString("mirror"), Gtr.swap(j.optString("mirror")))
            .filter { it.isNotEmpty() }.distinct()
        if (urls.isEmpty()) return
        newer(urls, ver, j.optString("sha256"), j.optLong("size"))
    }

    /**
     * Streams the file through SHA-256 in 64 KiB blocks, so large APKs are never loaded whole. The
     * result is lowercase hex and is compared with the server's value as plain text.
     */
    private fun hex(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { s -> val b = ByteArray(65536); while (true) { val n = s.read(b); if (n < 0) break; md.update(b, 0, n) } }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun checkResult(j: JSONObject?, downloadAfter: Boolean) {
        // A null response yields an empty version and URL list, which the first branch of the when
        // handles.
        val ver = if (j != null) version(j) else ""
        val urls = listOf(j?.optString("url") ?: "", j?.optString("mirror") ?: "", Gtr.swap(j?.optString("mirror") ?: ""))
            .filter { it.isNotEmpty() }.distinct()
        action.visibility = View.VISIBLE
        when {
            // No response: offer a manual recheck.
            j == null -> { status.text = "بررسی نشد؛ اینترنت را بررسی کنید."; action.text = "دوباره بررسی کن"; action.setOnClickListener { check(false) } }
            // An update needs a non-empty version, at least one source and isNewer; anything else
            // falls through to the up-to-date message.
            ver.isNotEmpty() && urls.isNotEmpty() && isNewer(j) -> {
                val sha = j.optString("sha256"); val size = j.optLong("size")
                // Automatic checks start downloading at once; manual checks only turn the action
                // button into a download button for that version.
                if (downloadAfter) download(urls, ver, sha, size)
                else { status.text = "نسخهٔ تازه آماده است: $ver"; action.text = "دریافت نسخهٔ $ver"; action.setOnClickListener { download(urls, ver, sha, size) } }
            }
            else -> { status.text = "شما آخرین نسخه را دارید ✓"; action.text = "دوباره بررسی کن"; action.setOnClickListener { check(false) } }
        }
        // A check that was to download but found nothing to fetch tells its listener.
        if (downloadAfter && !DownloadState.downloading && DownloadState.ready.isEmpty()) failed?.invoke()
    }

    // ── دانلود (Range + هش + لینک جایگزین) ──
    // فقط در حافظهٔ برنامه (getExternalFilesDir(Downloads))؛ فایل‌های نسخه‌های دیگر هنگام شروع پاک می‌شوند.
    private fun download(urls: List<String>, ver: String, sha: String, size: Long) {
        // A second request while one is running just attaches the progress display instead of
        // starting a parallel download.
        if (DownloadState.downloading) { watch(); return }
        start(urls, ver, sha, size)
    }

    // نسخهٔ تازه‌تر حین دانلود: دانلود قبلی را متوقف و این را شروع کن
    private fun newer(urls: List<String>, ver: String, sha: String, size: Long) {
        // Bumping run first makes the old thread's loops exit at their next check; kick then
        // breaks any blocked read so that check comes quickly.
        DownloadState.run++
        kick()
        // Cleared so the state shows no active download until start sets it again for the new
        // version.
        DownloadState.downloading = false
        start(urls, ver, sha, size)
    }

    private fun start(urls: List<String>, ver: String, sha: String, size: Long) {
        // Without app-specific external storage, the first source is opened in an external viewer
        // instead.
        val dir = act.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: run { open(urls.first()); return }
        // For example, prefix Gamefa- and version 0.7.0 give Gamefa-0.7.0.apk, with the partial
        // file at Gamefa-0.7.0.apk.part.
        val fname = "$FILE$ver.apk"
        // Remembered so checkDownload, redownload and install can restart the same download
        // without a new check.
        dlArgs = Triple(urls, ver, sha to size)
        // Removes every file in the folder whose name does not start with this version's file
        // name. Older APKs and partial files are dropped, while this version's .apk and .part
        // survive for resume.
        dir.listFiles()?.forEach { if (!it.name.startsWith(fname)) it.delete() }
        val part = File(dir, "$fname.part"); val apk = File(dir, fname)
        // A complete APK from an earlier run is reused if its hash matches, or if the server sent
        // no hash.
        if (apk.isFile && (sha.isEmpty() || hex(apk) == sha)) { done(fname); return }
        DownloadState.downloading = true; DownloadState.version = ver; again.visibility = View.GONE
        // This run's generation. The thread and the tick loop posted below compare against it and
        // stop once another start or newer moves the counter.
        val run = ++DownloadState.run
        // Progress resumes from the existing .part length.
        DownloadState.got = part.length(); DownloadState.all = size
        DownloadState.lastByte = System.currentTimeMillis()
        action.visibility = View.GONE; checkBtn.visibility = View.VISIBLE; bar.visibility = View.VISIBLE
        status.text = "در حال دریافت…"
        Thread {
            // Counts consecutive failures since bytes last arrived; it selects the source
            // round-robin and sets the retry delay.
            val tried = intArrayOf(0)
            while (run == DownloadState.run) {
                // With three sources, failure counts 0, 1, 2, 3 use sources 1, 2, 3, 1.
                val url = urls[tried[0] % urls.size]
                try {
                    // done tracks the bytes on disk and is the start offset of the Range request.
                    var done = part.length()
                    // part بزرگ‌تر از اندازهٔ اعلام‌شده خراب است؛ از اول
                    if (size > 0 && part.length() > size) { part.delete(); done = 0 }
                    // فایل کامل است؛ فقط هش را بررسی کن (اگر نخورد، part پاک شده و از اول دانلود می‌شود)
                    if (size > 0 && done == size) { if (finish(part, apk, sha, fname) != null) return@Thread; continue }
                    // Connect timeout is 15 s and read timeout 20 s. The Range header asks only
                    // for the missing tail when something is already on disk.
                    val c = (URL(url).openConnection() as HttpURLConnection).also { DownloadState.conn = it; it.connectTimeout = 15000; it.readTimeout = 20000; if (done > 0) it.setRequestProperty("Range", "bytes=$done-") }
                    val code = c.responseCode
                    // 416 means the requested range starts at or past the end, so the part is
                    // treated as complete and verified. A hash mismatch is turned into an error
                    // and retried.
                    if (code == 416) { c.disconnect(); finish(part, apk, sha, fname) ?: throw IOException("416"); return@Thread }
                    // Only full (200) and partial (206) responses are accepted; any other status
                    // counts as a failed attempt.
                    if (code != 200 && code != 206) { c.disconnect(); throw IOException("HTTP $code") }
                    // اگر سرور Range را نپذیرفت (200)، بایت‌هایی را که داریم از ابتدای جریان رد کن
                    var discard = if (code == 200) done else 0L
                    // Appends on 206, or on 200 when there are bytes to skip; a 200 with an empty
                    // part overwrites from the start.
                    val append = code == 206 || discard > 0
                    if (!append) done = 0
                    // اندازهٔ کل: در 206 آنچه داریم + باقی‌مانده
                    val length = c.contentLengthLong
                    if (length > 0) DownloadState.all = if (code == 206) done + length else length
                    FileOutputStream(part, append).use { out ->
                        c.inputStream.use { inp ->
                            val buf = ByteArray(65536)
                            // For example, with 5,000,000 bytes saved and a 200 reply, exactly
                            // 5,000,000 bytes are read and dropped before appending begins.
                            while (discard > 0) {
                                if (run != DownloadState.run) break
                                // Reads never exceed the remaining skip count, so no byte meant
                                // for the file is dropped.
                                val n = inp.read(buf, 0, minOf(65_536L, discard).toInt())
                                if (n < 0) break
                                discard -= n
                                DownloadState.lastByte = System.currentTimeMillis()
                            }
                            // The stream ended before the skip finished; this is treated as a
                            // failed attempt and retried.
                            if (discard > 0) throw IOException("short")
                            // Copy loop: each chunk updates progress and the stall timestamp and
                            // resets the failure count, so the next failure starts on the second
                            // source with a short delay.
                            while (run == DownloadState.run) { val n = inp.read(buf); if (n < 0) break; out.write(buf, 0, n); done += n
                                DownloadState.got = done; DownloadState.lastByte = System.currentTimeMillis(); tried[0] = 0 }
                        }
                    }
                    // Disconnects on a normal end too, before the checks below.
                    c.disconnect()
                    // Superseded while reading: leave without touching the files further.
                    if (run != DownloadState.run) return@Thread
                    // قطع اتصال ممکن است مثل پایان عادی جریان دیده شود؛ اندازه را با اندازهٔ اعلام‌شده بسنج.
                    if (DownloadState.all > 0L && part.length() < DownloadState.all) throw IOException("short")
                    // Verified and renamed, so the thread ends. On a mismatch, finish has already
                    // deleted the part, and the retry starts from scratch.
                    finish(part, apk, sha, fname) ?: throw IOException("sha")
                    return@Thread
                } catch (_: Exception) {}
                // Every exception lands here; a superseded run exits instead of retrying.
                if (run != DownloadState.run) return@Thread
                // The new count also drives the status text posted to the main thread via
                // progressLine.
                tried[0]++
                main.post { status.text = progressLine(tried[0]) }
                // Waits 2 s between the first nine retries and 15 s after that; an interrupt ends
                // the thread.
                try { Thread.sleep(if (tried[0] < 10) 2000L else 15000L) } catch (_: InterruptedException) { return@Thread }
            }
        }.start()
        // Starts the once-per-second progress display for this run.
        main.post(startTick(run))
    }

    /**
     * Progress loop bound to one run. It stops silently when a newer run exists, and stops and
     * hides the bar when the download ends, showing the ready state if a file was verified.
     */
    private fun startTick(run: Int) = object : Runnable { override fun run() {
        if (run != DownloadState.run) return
        if (!DownloadState.downloading) { watching = false; bar.visibility = View.GONE
            if (DownloadState.ready.isNotEmpty()) done(DownloadState.ready); return }
        // Also forwards the percentage to the optional progress listener.
        bar.progress = percent(); progress?.invoke(percent())
        status.text = "در حال دریافت… ${percent()}٪"
        main.postDelayed(this, 1000)
    } }

    /**
     * Status text for a retry: fewer than ten failures reads as a dropped connection, ten or more
     * as being offline; both show the current percent.
     */
    private fun progressLine(tried: Int): String {
        val p = percent()
        return if (tried < 10) "اتصال قطع شد؛ ادامهٔ دانلود از همان‌جا… ($p٪)"
        else "اینترنت وصل نیست؛ وقتی وصل شد دانلود خودش از همان‌جا ($p٪) ادامه می‌دهد."
    }

    /**
     * Returns Unit on success and null on a hash mismatch, so callers can write finish(...) ?:
     * throw. An empty sha skips verification.
     */
    private fun finish(part: File, apk: File, sha: String, fname: String): Unit? {
        // A bad file is deleted and progress is reset, so the next attempt downloads everything
        // again.
        if (sha.isNotEmpty() && hex(part) != sha) { part.delete(); DownloadState.got = 0; return null }
        // Any old APK with the same name is deleted so the rename can succeed. ready is set before
        // downloading is cleared, so the tick loops see the ready name when they stop.
        apk.delete(); DownloadState.ready = fname; part.renameTo(apk)
        DownloadState.downloading = false
        // UI changes are posted because finish runs on the download thread.
        main.post { done(fname) }
        return Unit
    }

    /**
     * Same polling as startTick but not tied to a run, for when this page attaches to a download
     * it did not start; watching prevents stacked loops.
     */
    private fun watch() {
        if (watching) return
        watching = true; action.visibility = View.GONE; bar.visibility = View.VISIBLE
        main.post(object : Runnable { override fun run() {
            if (!DownloadState.downloading) { watching = false; bar.visibility = View.GONE
                if (DownloadState.ready.isNotEmpty()) done(DownloadState.ready); return }
            bar.progress = percent(); progress?.invoke(percent())
            status.text = "در حال دریافت… ${percent()}٪"
            main.postDelayed(this, 1000)
        } })
    }

    /**
     * Resets the stall timestamp and disconnects the current connection on a separate thread,
     * since disconnecting can block. The download thread's read then fails, and its retry resumes
     * from the bytes on disk.
     */
    fun kick() { DownloadState.lastByte = System.currentTimeMillis(); DownloadState.conn.let { c -> Thread { try { c?.disconnect() } catch (_: Exception) {} }.start() } }
    private fun downloadAgain() { redownload() }

    // همهٔ فایل‌های نسخه‌های دانلودشده (و part) را پاک می‌کند و دوباره دریافت می‌کند.
    fun redownload() {
        // Ignored while a download runs.
        if (DownloadState.downloading) return
        again.visibility = View.GONE
        DownloadState.ready = ""
        // Deletes files with either channel's prefix, including .part files, so the next download
        // starts from zero.
        act.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.listFiles()?.forEach { f ->
            if (f.name.startsWith("Gamefa-") || f.name.startsWith("testgamefa-")) f.delete()
        }
        // Reuses the last download arguments; the return skips the fallback check below.
        dlArgs?.let { (urls, ver, pair) -> download(urls, ver, pair.first, pair.second); return }
        check(true)   // آرگومان‌های دانلود هنوز نیست؛ از اول بررسی کن
    }

    // نسخهٔ آماده برای نصب: نام فایل بدون پیشوند و پسوند .apk
    fun readyVersion(): String = DownloadState.ready.removePrefix(FILE).removeSuffix(".apk")

    /** دکمهٔ «بررسی دانلود»: اگر دانلودی جاری نیست همان را دوباره شروع می‌کند؛
     *  اگر بیش از ۴ ثانیه بایتی نرسیده، اتصال را قطع می‌کند تا از همان‌جا دوباره وصل شود. */
    private fun checkDownload() {
        // Not downloading: restart from the remembered arguments, or run a manual check if none
        // exist yet.
        if (!DownloadState.downloading) { val a = dlArgs ?: run { check(false); return }; download(a.first, a.second, a.third.first, a.third.second); return }
        val stalledSince = System.currentTimeMillis() - DownloadState.lastByte
        // Under four seconds since the last byte counts as healthy; for example, 2,500 ms just
        // shows the current percent. Otherwise kick forces a reconnect.
        if (stalledSince < 4000) { status.text = "دانلود درست جلو می‌رود: ${percent()}٪"; return }
        status.text = "دانلود گیر کرده بود؛ از همان‌جا (${percent()}٪) دوباره وصل شد…"; kick()
    }

    /**
     * Final state of a successful download, called on the main thread. It stores the ready name,
     * turns the action button into Install, shows the redownload option and notifies the ready
     * listener.
     */
    private fun done(name: String) {
        DownloadState.downloading = false
        DownloadState.ready = name
        bar.progress = 100; bar.visibility = View.GONE; checkBtn.visibility = View.GONE
        status.text = "نسخهٔ تازه دریافت شد. «نصب» را بزنید و در صفحهٔ اندروید «به‌روزرسانی» یا «نصب» را تأیید کنید. اگر نصب خطا داد، «دانلود دوباره» را بزنید."
        action.visibility = View.VISIBLE; action.text = "نصب"
        action.setOnClickListener { install(name) }
        again.visibility = View.VISIBLE
        ready?.invoke(name)
    }

    // پس از آماده شدن نسخهٔ تازه با نام فایل صدا زده می‌شود
    var ready: ((String) -> Unit)? = null
    /** Called when a check meant to download ends with nothing to download (no answer, or no newer version). */
    var failed: (() -> Unit)? = null
    /**
     * Called by the progress loops with the percentage, about once a second while a download runs.
     */
    var progress: ((Int) -> Unit)? = null
    val isReady: Boolean get() = DownloadState.ready.isNotEmpty()
    /**
     * Does nothing when no verified file is waiting.
     */
    fun installReady() { if (DownloadState.ready.isNotEmpty()) install(DownloadState.ready) }

    /**
     * Needs the file in the app's download folder; the installer reads it through a content URI
     * from ApkProvider.
     */
    private fun install(name: String) {
        val apk = act.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.let { File(it, name) }
        // Installing needs this app's per-app permission to install unknown apps. If it is
        // missing, the user is sent to that settings page for this package and must tap Install
        // again afterwards.
        if (apk?.isFile == true) {
            // بر اساس MANAGE_UNKNOWN_APP_SOURCES؛ اگر اجازه تنظیم نشده، کاربر به صفحهٔ همان اجازه برده می‌شود.
            if (!act.packageManager.canRequestPackageInstalls()) {
                status.text = "یک بار: در صفحه‌ای که باز می‌شود «اجازه از این منبع» (Allow from this source) را روشن کنید و برگردید، بعد «نصب» را بزنید."
                try { act.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${act.packageName}"))) } catch (_: Exception) {}
                return
            }
            try {
                // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI. The
                // return inside try means the fallback message appears only when starting the
                // installer fails.
                act.startActivity(Intent(Intent.ACTION_VIEW)
                    .setDataAndType(ApkProvider.uri(act.packageName, name), "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)); return
            } catch (_: Exception) {}
            status.text = "صفحهٔ نصب باز نشد؛ برنامه را یک بار ببندید و باز کنید و دوباره «نصب» را بزنید."; return
        }
        // File missing: clear ready and start again with the remembered arguments, or run a full
        // check with download when none are stored.
        DownloadState.ready = ""; status.text = "فایل نسخهٔ تازه روی گوشی نبود؛ دوباره دریافت می‌شود…"; val a = dlArgs ?: return check(true); download(a.first, a.second, a.third.first, a.third.second)
    }

    /** مگابایت به متن فارسی (۱۰۰۰ و بیشتر → «۱ گیگابایت»). */
    private fun mbText(n: Int): String =
        if (n >= 1000) "۱ گیگابایت" else String.format(fa(), "%d مگابایت", n)
    /**
     * Arguments of the last started download: the sources, the version, and the hash paired with
     * the size.
     */
    private var dlArgs: Triple<List<String>, String, Pair<String, Long>>? = null
    /**
     * Persian locale used by mbText; %d formatting follows this locale's digits.
     */
    private fun fa() = Locale("fa")

    /**
     * Channel selection and helpers usable by code that has no About instance.
     */
    companion object {
        // Switch between the test and public update channels; it changes the file prefix, the
        // manifest path, the version text and the newer check.
        val TEST = false

        /** پیشوند نام فایل APK دانلودشده (کانال آزمایشی: testgamefa-؛ عمومی: Gamefa-). */
        val FILE = if (TEST) "testgamefa-" else "Gamefa-"
        // Path appended to Gtr.url to fetch the update manifest for the selected channel. In the
        // test channel, version appends the build number: 0.7.0 with build 3 becomes 0.7.0-b3.
        fun updateFile(): String = if (TEST) "/dl/test/test.json" else "/dl/app.json"
        /** نسخهٔ نمایشی؛ در کانال آزمایشی شمارهٔ ساخت هم اضافه می‌شود. */
        fun version(j: JSONObject): String =
            j.optString("version").let { v -> if (TEST && v.isNotEmpty()) "$v-b${j.optInt("build")}" else v }
        /** json سرور نسخهٔ تازه‌تری دارد؟ آزمایشی: ساخت > صفر؛ عمومی: نسخهٔ جدیدتر. */
        fun isNewer(j: JSONObject?): Boolean {
            // In the test channel, any build above zero counts as newer; in the public channel,
            // the server version is compared against this app's fixed 0.6.10 via Shell.newer.
            j ?: return false
            return if (TEST) j.optInt("build") > 0 else Shell.newer(j.optString("version"), "0.6.10")
        }

        /** آیا این نام فایل همان APK یا part دانلود جاری یا نسخهٔ آماده است؟ */
        fun inUse(file: String): Boolean {
            // Returns false unless a version is recorded and is either downloading or ready. For
            // example, version 0.7.0 in the public channel matches only Gamefa-0.7.0.apk and
            // Gamefa-0.7.0.apk.part.
            val v = DownloadState.version; if (v.isEmpty() || !(DownloadState.downloading || DownloadState.ready.isNotEmpty())) return false
            val a = FILE + v + ".apk"; return file == a || file == a + ".part"
        }

        // Auto-update counts as on unless the user has turned it off, since the preference
        // defaults to true.
        fun autoOn(ctx: Context) = ctx.getSharedPreferences("gamefa", Context.MODE_PRIVATE).getBoolean("auto_update", true)
    }
}
