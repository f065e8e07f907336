/*
 * Builds pre-start checks from live system state (network transports, battery-optimization
 * exemption, a saved pairing) and renders them as a card, and separately turns raw connection
 * error text into Persian explanations and numbered fix steps. checks() queries the system again
 * on every call, so blocker() and card() each see the current state rather than a cached one. A
 * failed Check in the card shows its fix text and, when it has one, a button that runs its open
 * lambda on the Activity. explain() and fixSteps() work only on the lowercased error text, and in
 * both the first matching when-branch wins, so the order of branches decides which message is
 * shown.
 */
package app.fendavel.phone.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import app.fendavel.phone.ps.Ps5

/**
 * Pre-start checks (Wi-Fi, VPN, battery, pairing), each with its Persian fix, plus
 * Persian explanations and fix steps for connection errors.
 */
object Setup {

    /** "pin" as a word of its own, so "ping" or "stopping" in an error is not taken for a PIN request. */
    private val PIN = Regex("(?<![a-z])pin(?!g)")

    /**
     * ok is whether the check passes, and blocking marks a failure that blocker() reports. action
     * is the button label and open its handler; card() shows a button only when both are non-null,
     * so a Check built with two nulls shows text only.
     */
    class Check(
        val ok: Boolean,
        val blocking: Boolean,
        val title: String,
        val fix: String,
        val action: String?,
        val open: ((Activity) -> Unit)?
    )

    /**
     * Collects capabilities of every network ConnectivityManager knows, not only the active one,
     * so Wi-Fi or a VPN on any network counts. With no ConnectivityManager the list is empty:
     * onLan then depends only on Ps5.lanBroadcasts() and vpnOn returns false.
     */
    private fun caps(ctx: Context): List<NetworkCapabilities> {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return emptyList()
        /**
         * getNetworkCapabilities returns null for a network it no longer knows; mapNotNull drops
         * those entries instead of failing.
         */
        return cm.allNetworks.mapNotNull { cm.getNetworkCapabilities(it) }
    }

    /** On Wi-Fi/Ethernet, or with at least one LAN broadcast address available. */
    fun onLan(ctx: Context): Boolean =
        caps(ctx).any { it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) } ||
            Ps5.lanBroadcasts().isNotEmpty()

    /**
     * checks() negates this, so that Check's ok means no network carries a VPN transport.
     */
    fun vpnOn(ctx: Context): Boolean =
        caps(ctx).any { it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) }

    /**
     * A missing PowerManager counts as exempt (true), so the non-blocking battery check passes
     * instead of warning.
     */
    fun batteryFree(ctx: Context): Boolean =
        (ctx.getSystemService(PowerManager::class.java))
            ?.isIgnoringBatteryOptimizations(ctx.packageName) ?: true

    /** Paired = Ps5 has a saved pairing. */
    fun paired(ctx: Context): Boolean = Ps5.saved(ctx) != null

    /** Asks to exempt the app from battery optimization; falls back to the optimization list. */
    fun batteryAsk(a: Activity) {
        // If starting the direct exemption request throws, for example when no activity handles
        // it, the catch opens the general optimization list instead.
        try {
            a.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + a.packageName)))
        } catch (e: Exception) {
            // settings() only builds a lambda; invoke runs it at once, and that lambda has its own
            // fallback to the main settings page.
            settings(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).invoke(a)
        }
    }

    /** Opens the given settings screen, or the main settings page if it can't be opened. */
    private fun settings(action: String): (Activity) -> Unit = { a ->
        try {
            // The action string alone selects the settings screen; no data or extras are attached.
            a.startActivity(Intent(action))
        } catch (e: Exception) {
            a.startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

    /**
     * List order is both display order in card() and priority in blocker(): the LAN check is
     * reported before VPN, and VPN before pairing. The battery Check is non-blocking, so blocker()
     * never returns it. Each call re-reads system state and creates new open lambdas.
     */
    fun checks(ctx: Context): List<Check> = listOf(
        Check(onLan(ctx), true,
            "گوشی به وای‌فای خانه یا هات‌اسپات خودش وصل است",
            "گوشی به وای‌فای وصل نیست و هات‌اسپات گوشی هم روشن نیست. یا به وای‌فای همان مودمی وصل شوید که PS5 به آن وصل است، یا هات‌اسپات همین گوشی را روشن کنید و PS5 را به آن وصل کنید (راهنما › PS5 › «بدون مودم: هات‌اسپات گوشی»). اینترنت موبایل به‌تنهایی کار نمی‌کند.",
            "تنظیمات وای‌فای", settings(Settings.ACTION_WIFI_SETTINGS)),
        Check(!vpnOn(ctx), true,
            "VPN خاموش است",
            "VPN روشن است. VPN جلوی پیدا کردن و وصل شدن به PS5 را می‌گیرد. برنامهٔ VPN را باز کنید و خاموشش کنید (فیلترشکن لازم نیست).",
            "تنظیمات VPN", settings(Settings.ACTION_VPN_SETTINGS)),
        Check(batteryFree(ctx), false,
            "صرفه‌جویی باتری برای Ludora خاموش است",
            "صرفه‌جویی باتری ممکن است وسط بازی ترجمه را قطع کند. دکمه را بزنید و در پنجره‌ای که می‌آید «اجازه دادن» (Allow) را بزنید. (در بعضی گوشی‌ها مثل ریلمی و اوپو «مجاز کردن در پس‌زمینه» به‌تنهایی کافی نیست.)",
            "خاموش کردن صرفه‌جویی", { a -> batteryAsk(a) }),
        Check(paired(ctx), true,
            "گوشی به PS5 وصل (Pair) شده است",
            "هنوز به PS5 وصل نشده‌اید. در همین صفحه سه مرحلهٔ «حساب PSN»، «پیدا کردن PS5» و «کد PS5» را کامل کنید.", null, null)
    )

    /** First failed blocking check, or null when none failed. */
    fun blocker(ctx: Context): Check? = checks(ctx).firstOrNull { it.blocking && !it.ok }

    /**
     * Builds a column with a heading followed by one row per Check, wrapped as a card; the rows
     * reflect state only at build time, so a fixed problem shows as fixed only after the card is
     * built again.
     */
    fun card(h: Host): View {
        val layout = h.k.column()
        layout.addView(h.k.text("پیش از شروع", h.k.base + 1f, h.k.text, h.k.heavy))
        // Icon choice: a passing check gets "✓" in the ok colour, a failed blocking check "✗" in
        // the error colour, and a failed non-blocking check "!" in the warning colour.
        checks(h.act).forEach { c ->
            val icon = h.k.text(if (c.ok) "✓" else if (c.blocking) "✗" else "!", h.k.base + 1f,
                if (c.ok) h.k.ok else if (c.blocking) h.k.err else h.k.warn, h.k.heavy)
            // The title colour follows the same three-way choice, except that a passing title uses
            // the normal text colour.
            val col = h.k.column(h.k.text(c.title, h.k.base - 0.5f,
                if (c.ok) h.k.text else if (c.blocking) h.k.err else h.k.warn, h.k.bold))
            // Passing checks show only their title; the fix text and button appear only on
            // failure.
            if (!c.ok) {
                col.addView(h.k.muted(c.fix, true).apply { setLineSpacing(0f, 1.3f); setPadding(0, h.k.dp(3), 0, 0) })
                // Both label and handler are required; the pairing Check passes null for both, so
                // its fix text appears without a button.
                if (c.action != null && c.open != null)
                    // The click handler receives h.act, so open lambdas such as batteryAsk need it
                    // to be an Activity.
                    col.addView(h.k.button(c.action) { c.open.invoke(h.act) }
                        .apply { layoutParams = LinearLayout.LayoutParams(-2, -2).apply { topMargin = h.k.dp(6) } })
            }
            layout.addView(h.k.row(icon, h.k.grow(col), gap = 10).apply { setPadding(0, h.k.dp(8), 0, h.k.dp(4)) })
        }
        return h.k.card(14, layout)
    }

    /** Numbered, Persian-digit fix steps for a connection error, per console. */
    fun fixSteps(detail: String?, console: String): String {
        // A null detail becomes "", which matches no PS5 branch, so steps is empty and only the
        // shared steps are listed.
        val l = (detail ?: "").lowercase()
        // The "xbox" console ignores detail and always returns its fixed list; any other console
        // string takes the PS5 path below.
        if (console == "xbox") return numbered(listOf(
            "ایکس‌باکس روشن یا در حالت Sleep باشد و در آن Settings › Devices & connections › Remote features روشن باشد.",
            "در گوشی با همان حساب مایکروسافتی وارد شده باشید که روی ایکس‌باکس است.",
            "ریموت ایکس‌باکس از سرورهای مایکروسافت وصل می‌شود؛ گوشی و ایکس‌باکس هر دو اینترنت داشته باشند.",
            "اگر از ایران وصل نشد، همان DNS یا VPN که برای بازی آنلاین ایکس‌باکس استفاده می‌کنید را روی مودم روشن کنید.",
            "برنامهٔ Xbox یا Remote Play دیگری روی گوشی‌ها و کامپیوترها باز نباشد.",
            "ایکس‌باکس را یک بار کامل ری‌استارت کنید و دوباره «شروع ترجمه» را بزنید."
        ))
        // First match wins. For example "connect failed: refused" skips the "connect failed"
        // branch because of "refused", matches none of the code, version, regist, psn, pin or
        // passcode tests, and lands in the generic network branch through "connect".
        val steps = when {
            "80108b12" in l -> listOf(
                "Remote Play برای حسابی که با آن Pair Device زده‌اید روشن نیست. در PS5: Settings › System › Remote Play › Enable Remote Play را روشن کنید و کلید کنار «حساب دوم» (همان حسابی که آیدی‌اش را در برنامه نوشته‌اید) را هم روشن کنید. هر حساب روی PS5 کلید جدای خودش را دارد."
            )
            "shutting down" in l -> listOf(
                "برنامه باید با «حساب دوم» به PS5 وصل باشد، نه حسابی که با آن بازی می‌کنید؛ وگرنه PS5 کنترل بازی را از دستهٔ شما می‌گیرد و دسته خاموش می‌شود. در «منبع» «قطع اتصال» را بزنید، در PS5 با «حساب دوم» وارد شوید، Settings › System › Remote Play › Pair Device را بزنید و کد تازه را بنویسید؛ بعد دوباره با حساب خودتان وارد بازی شوید.",
                "اول دستهٔ PS5 را روشن کنید و وارد بازی شوید، بعد «شروع ترجمه» را بزنید. روشن کردن دسته بعد از وصل شدن برنامه، ریموت پلی را قطع می‌کند."
            )
            "address already in use" in l || "os error 98" in l -> listOf(
                "یک برنامهٔ دیگر روی گوشی همان درگاه را گرفته است (معمولاً یک برنامهٔ ترجمهٔ دیگر). آن را از گوشی حذف کنید، Ludora را کامل ببندید و دوباره باز کنید."
            )
            "in use" in l || "80108b10" in l || "already" in l -> listOf(
                "ریموت پلی PS5 دست برنامهٔ دیگری است. برنامهٔ PS Remote Play سونی (روی گوشی، تبلت یا کامپیوتر)، PlayStation Portal یا گوشی دیگری که Ludora رویش باز است را کامل ببندید."
            )
            "80108b15" in l -> listOf("ریموت پلی روی PS5 خطا داده است. PS5 را کامل ری‌استارت کنید (Power › Restart PS5، نه حالت استراحت).")
            "connect failed" in l && "refused" !in l -> listOf(
                "PS5 روشن باشد و گوشی و PS5 هر دو به همان مودم وصل باشند (نه یکی به «شبکهٔ مهمان» یا تقویت‌کننده با اسم دیگر).",
                "VPN و پروکسی گوشی را خاموش کنید.",
                "در PS5: Settings › System › Power Saving › Features Available in Rest Mode › «Stay Connected to the Internet» و «Enable Turning on PS5 from Network» را روشن کنید.",
                "مودم را یک بار خاموش و روشن کنید؛ بعد «شروع ترجمه» را بزنید. برنامه خودش آدرس تازهٔ PS5 را پیدا می‌کند."
            )
            "80108b02" in l || "80108b09" in l -> listOf(
                "PS5 این گوشی را با این حساب نمی‌شناسد. در «راه‌اندازی» › «منبع» «قطع اتصال» را بزنید.",
                "در PS5 با «حساب دوم» (همان آیدی‌ای که در برنامه نوشته‌اید) وارد شوید، Settings › System › Remote Play › Pair Device را بزنید و کد ۸ رقمی تازه را در برنامه بنویسید."
            )
            "version" in l || "80108b11" in l -> listOf("نرم‌افزار PS5 را به‌روز کنید: Settings › System › System Software › System Software Update.")
            "regist" in l || "psn" in l -> listOf(
                "PS5 این گوشی را نمی‌شناسد. در «راه‌اندازی» › «منبع» «قطع اتصال» را بزنید.",
                "در PS5 با «حساب دوم» وارد شوید و Settings › System › Remote Play › Pair Device را بزنید و کد ۸ رقمی تازه را در برنامه بنویسید."
            )
            PIN.containsMatchIn(l) || "passcode" in l -> listOf("PS5 رمز ورود حساب را خواست؛ همان رمز ۴ رقمی حسابی که روی PS5 است را بزنید.")
            "timeout" in l || "unreachable" in l || "host is down" in l ||
                "network" in l || "connect" in l || "socket" in l -> listOf(
                "PS5 روشن (یا در حالت استراحت) باشد و گوشی و PS5 هر دو به همان مودم وصل باشند.",
                "VPN و پروکسی گوشی خاموش باشد.",
                "اگر مودم را عوض یا ری‌استارت کرده‌اید، در «منبع» دوباره PS5 را پیدا کنید."
            )
            else -> emptyList()
        }
        // General steps that are appended after the case-specific ones for every PS5 error.
        val shared = listOf(
            "هر ریموت پلی دیگر را ببندید: برنامهٔ PS Remote Play سونی (روی گوشی، تبلت یا کامپیوتر)، PlayStation Portal یا گوشی دیگری که Ludora رویش باز است. PS5 در یک زمان فقط یک ریموت پلی قبول می‌کند.",
            "PS5 را کامل ری‌استارت کنید (Power › Restart PS5، نه حالت استراحت) و یک دقیقه صبر کنید.",
            "در PS5: Settings › System › Remote Play › «Enable Remote Play» روشن باشد، و کلید کنار «حساب دوم» (همان حسابی که آیدی‌اش در برنامه است) هم روشن باشد.",
            "گوشی و PS5 روی یک مودم باشند و VPN گوشی خاموش باشد.",
            "اگر باز وصل نشد، دوباره وصل کنید: «راه‌اندازی» › «منبع» › «قطع اتصال»؛ بعد در PS5 با «حساب دوم» وارد شوید، Settings › System › Remote Play › Pair Device را بزنید و کد ۸ رقمی تازه را در برنامه بنویسید."
        )
        // A shared step is dropped when its first 25 characters equal those of a specific step, so
        // an item already given as a specific step is not listed twice. With empty steps, all five
        // shared items are numbered 1 to 5. The closing paragraph is appended after the numbering
        // and stays unnumbered.
        return numbered(steps + shared.filter { s -> steps.none { it.take(25) == s.take(25) } }) +
            "\n\nبعد از هر مرحله یک بار «شروع ترجمه» را بزنید. اگر هیچ‌کدام درست نشد، «هنوز درست نشد» را بزنید و برای پشتیبانی بنویسید چه شد."
    }

    /**
     * Each number is i + 1 written in decimal, and every character is mapped through c - '0' into
     * the Persian digit string. Index 11 gives "12", which becomes two Persian digits, followed by
     * ") " and the text. Items are separated by a blank line.
     */
    private fun numbered(l: List<String>) =
        l.mapIndexed { i, s -> "${(i + 1).toString().map { "۰۱۲۳۴۵۶۷۸۹"[it - '0'] }.joinToString("")}) $s" }.joinToString("\n\n")

    /**
     * Persian explanation of a raw connection error. Passes the message through if it is
     * already Persian.
     */
    fun explain(detail: String?): String {
        // Any character in the Arabic Unicode block U+0600–U+06FF, which includes Persian letters
        // and digits, marks the text as already localized, and it is returned unchanged.
        if (detail != null && detail.any { it.code in 0x0600..0x06FF }) return detail
        // null is treated as "", which is caught by the first branch below.
        val l = (detail ?: "").lowercase()
        return when {
            // This empty-text message applies to a null detail or to an empty string alike.
            l.isEmpty() -> "اتصال قطع شد. دوباره «شروع ترجمه» را بزنید."
            "80108b12" in l -> "PS5 اتصال را رد کرد: Remote Play برای حسابی که با آن Pair Device زده‌اید روشن نیست. در PS5: Settings › System › Remote Play › Enable Remote Play را روشن کنید و کلید کنار «حساب دوم» (همان حسابی که آیدی‌اش را در برنامه نوشته‌اید) را هم روشن کنید. هر حساب روی PS5 کلید جدای خودش را دارد."
            "80108b10" in l -> "ریموت پلی PS5 دست برنامهٔ دیگری است (برنامهٔ PS Remote Play سونی یا یک گوشی دیگر). آن را ببندید و دوباره «شروع ترجمه» را بزنید."
            // The local port error is checked first, since its text also contains "in use"/"already".
            "address already in use" in l || "os error 98" in l -> "یک برنامهٔ دیگر روی گوشی همان درگاه را گرفته است (معمولاً یک برنامهٔ ترجمهٔ دیگر). آن را از گوشی حذف کنید، Ludora را کامل ببندید و دوباره باز کنید."
            "in use" in l || "already" in l -> "ریموت پلی PS5 دست برنامهٔ دیگری است (برنامهٔ PS Remote Play سونی یا یک گوشی دیگر). آن را ببندید و دوباره «شروع ترجمه» را بزنید."
            "80108b02" in l || "80108b09" in l -> "PS5 این گوشی را با این حساب نمی‌شناسد. در «منبع» «قطع اتصال» را بزنید، در PS5 با «حساب دوم» (همان آیدی‌ای که در برنامه نوشته‌اید) وارد شوید و Pair Device را دوباره انجام دهید."
            "80108b15" in l -> "ریموت پلی روی PS5 خطا داد. PS5 را یک بار کامل ری‌استارت کنید (Power › Restart PS5) و دوباره امتحان کنید."
            "80108b11" in l -> "نرم‌افزار PS5 با برنامه نمی‌خواند. PS5 را به‌روز کنید (Settings › System › System Software)."
            "connect failed" in l && "refused" !in l -> "PS5 جواب نداد؛ برنامه روی شبکه هم دنبالش گشت و پیدایش نکرد. PS5 روشن باشد، گوشی و PS5 به یک مودم (نه شبکهٔ مهمان) وصل باشند و VPN گوشی خاموش باشد؛ بعد دوباره «شروع ترجمه» را بزنید."
            "version" in l -> "نرم‌افزار PS5 با برنامه نمی‌خواند. PS5 را به‌روز کنید (Settings › System › System Software)."
            "crash" in l -> "ریموت پلی روی PS5 خطا داد. PS5 را یک بار خاموش و روشن کنید و دوباره امتحان کنید."
            "regist" in l || "psn" in l -> "PS5 این گوشی را نشناخت. در بخش «منبع» «قطع اتصال» را بزنید و دوباره Pair Device را انجام دهید."
            PIN.containsMatchIn(l) || "passcode" in l -> "PS5 رمز ورود حساب را خواست؛ همان رمز ۴ رقمی حساب روی PS5 را بزنید."
            "refused" in l -> "PS5 اتصال را قبول نکرد. مطمئن شوید Remote Play در PS5 روشن است (Settings › System › Remote Play). اگر PS5 را تازه روشن کرده‌اید یک دقیقه صبر کنید."
            "shutting down" in l -> "PS5 با «شروع ترجمه» دستهٔ شما را خاموش کرد و اتصال را بست. یعنی برنامه با همان حسابی وصل شده که با آن بازی می‌کنید (یا دسته بعد از وصل شدن روشن شد). در «منبع» «قطع اتصال» را بزنید، در PS5 با «حساب دوم» (نه حساب بازی) وارد شوید و Pair Device را دوباره بزنید. بعد اول دسته را روشن کنید و وارد بازی شوید، بعد «شروع ترجمه»."
            "remote disconnected" in l || "shutdown" in l || "disconnect" in l -> "PS5 اتصال را قطع کرد (خاموش شد، به حالت استراحت رفت یا کس دیگری با ریموت پلی وصل شد). دوباره «شروع ترجمه» را بزنید."
            "timeout" in l || "unreachable" in l || "host is down" in l ||
                "network" in l || "connect" in l || "socket" in l ->
                "به PS5 نرسیدیم. PS5 روشن (یا در حالت استراحت) باشد، گوشی و PS5 به یک مودم وصل باشند و VPN خاموش باشد. اگر مودم را عوض یا ری‌استارت کرده‌اید، در «منبع» دوباره PS5 را پیدا کنید."
            else -> "خطا در اتصال به PS5:\n\u200F($detail)\nPS5 شروع ریموت پلی را قبول نکرد. دکمهٔ «راهنمای رفع خطا» را بزنید."
        }
    }
}
