/*
 * Builds a settings panel where the user picks where subtitle translations come from: online, or a
 * full offline bundle downloaded to the phone. refresh creates one status TextView and hands it to
 * drawSrc. drawSrc draws the two option cards and the maintenance links, and calls itself again
 * after every click. Every status message is derived from the state of the Offline object.
 * startFull begins the download and keeps that same status view current through progress and
 * completion callbacks.
 */
package app.fendavel.phone.ui

import android.app.AlertDialog
import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.fendavel.phone.run.Offline

class TrSourcePanel(h: Host) : Panel(h) {
    private val status: TextView by lazy { k.muted("", true).apply { setPadding(0, k.dp(6), 0, 0) } }
    override fun refresh() {
        // Clears all child views first, so calling refresh again rebuilds the panel instead of
        // appending duplicates.
        view.removeAllViews()
        add(k.h3("منبع ترجمه"))
        add(k.muted("ترجمهٔ زیرنویس از کجا بیاید: آنلاین (کم‌حجم) یا آفلاین (کل بسته روی گوشی، بدون اینترنت)."))
        val box = k.column()
        // Created once and reused across refreshes; drawSrc fills it through srcStatus at its end.
        (status.parent as? ViewGroup)?.removeView(status)
        drawSrc(box, Offline, this, status)
        add(box)
    }
    private fun srcStatus(t: TextView, off: Offline, h: TrSourcePanel) {
        val offline = off.isOffline(h.h.act)
        t.text = if (!offline)
            "آنلاین: جمله‌های بستهٔ روی گوشی فوری می‌آیند و فقط جملهٔ تازه از سرور آرتاوا پرسیده می‌شود." +
                (if (off.fullLines > 0) " نسخهٔ کامل آفلاین هم روی گوشی مانده (${off.fullLines} جمله)؛ با «ترجمهٔ آفلاین» دوباره دانلود نمی‌شود." else "")
        else when {
            // The branches are checked in order. A refusal message shows only once no download is
            // running, and low space beats the progress text, so the user sees why the bundle is
            // missing rather than a stale percentage.
            off.fullRefused.isNotEmpty() && !off.fullBusy -> "⚠ ${off.fullRefused}"
            off.isOffline(h.h.act) && off.lowRoom -> "جای خالی گوشی کم است: نسخهٔ کامل آفلاین حدود ${off.needMb(h.h.act)} مگابایت جا می‌خواهد و گوشی ${off.freeMb(h.h.act)} مگابایت دارد. کمی جا خالی کنید و دوباره «ترجمهٔ آفلاین» را بزنید؛ تا آن موقع ترجمه آنلاین می‌آید."
            off.fullBusy -> "در حال دریافت بستهٔ کامل… " + (if (off.fullTotal > 0) "${off.fullPercent}٪ " else "") + "(یک بار؛ بهتر است با وای‌فای)"
            off.fullLines > 0 -> {
                val ver = off.fullVersion(h.h.act)
                (if ((ver.toIntOrNull() ?: 0) >= 2) "نسخهٔ کامل آفلاین (نسخهٔ ${ver}) روی گوشی است ✓"
                else "بستهٔ آفلاین روی گوشی است ✓" + (if (ver.isNotEmpty()) " (نسخهٔ ${ver}؛ برای نسخهٔ کامل «ترجمهٔ آفلاین» را دوباره بزنید)" else "")) +
                    " (${off.fullLines} جمله، ${off.fullMb(h.h.act)} مگابایت). ترجمه بدون اینترنت؛ دوبله از سرور آرتاوا، چند جمله جلوتر."
            }
            else -> "بستهٔ کامل هنوز دریافت نشده؛ دوباره «ترجمهٔ آفلاین» را بزنید (اینترنت لازم است)."
        }
    }

    private fun startFull(off: Offline, h: TrSourcePanel, status: TextView, force: Boolean = false) {
        // Shows the current state right away, before any callback from downloadFull arrives.
        srcStatus(status, off, h)
        off.downloadFull(h.h.act, force, { lines ->
            h.h.ui {
                // The percentage is shown only when fullTotal is known. Otherwise only the running
                // line count appears.
                status.text = "در حال دریافت نسخهٔ کامل آفلاین… " + (if (off.fullTotal > 0) "${off.fullPercent}٪ ($lines از ${off.fullTotal} جمله)" else "$lines جمله")
            }
        }) { ok ->
            h.h.ui {
                // Refused or out of space: srcStatus shows the reason instead of a network error
                if (ok || off.lowRoom || off.fullRefused.isNotEmpty()) srcStatus(status, off, h)
                else status.text = "دریافت انجام نشد؛ اینترنت را بررسی کنید و دوباره «ترجمهٔ آفلاین» را بزنید."
            }
        }
    }
    private fun drawSrc(box: LinearLayout, off: Offline, h: TrSourcePanel, status: TextView) {
        box.removeAllViews()
        val offline = off.isOffline(h.h.act)
        listOf(1 to ("ترجمهٔ آنلاین (پیشنهادی)" to "کم‌حجم: بستهٔ اصلی روی گوشی، و جملهٔ تازه از سرور آرتاوا. اگر نسخهٔ کامل آفلاین روی گوشی باشد، جمله‌هایش این‌جا هم فوری می‌آیند."),
                    2 to ("ترجمهٔ آفلاین" to "کل بسته (حدود ۴۶۰ هزار جمله، حدود ۵۰ مگابایت جای اضافه روی گوشی، جدا از خود برنامه) یک بار روی گوشی دانلود می‌شود و جمله‌هایش فوری و بدون اینترنت می‌آیند؛ جمله‌ای که در بسته نیست، اگر اینترنت باشد از سرور آرتاوا ترجمه می‌شود. دوبله از سرور، چند جمله جلوتر."))
            .forEach { (code, na) ->
                val (name, note) = na
                // Marks a card active when its code matches the current mode. For example, with
                // offline true, code 2 gives true and code 1 gives false.
                val on = offline == (code == 2)
                box.addView(k.column(
                    k.row(
                        k.grow(k.text(name, k.base, k.text, k.bold)),
                        k.badge(if (on) "فعال" else "", on)),
                    k.muted(note, true)).apply {
                    background = h.k.round(if (on) k.accentSoft else k.panel, 12, if (on) k.accentUi else k.line, if (on) 1.5 else 1)
                    setPadding(k.dp(14), k.dp(10), k.dp(14), k.dp(10))
                    layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(8) }
                    setOnClickListener {
                        // The choice is saved before the redraw, so drawSrc's fresh isOffline
                        // check can move the active badge to the clicked card.
                        h.h.act.getSharedPreferences("gamefa", Context.MODE_PRIVATE).edit().putBoolean("tr_offline", code == 2).apply()
                        if (code == 2) startFull(off, h, status)
                        drawSrc(box, off, h, status)
                    }
                })
            }
        // The same status view is re-added on every redraw, so download callbacks keep updating
        // the view that is on screen.
        box.addView(status)
        // The delete link appears only in online mode, when a full copy takes space, and while no
        // download is running.
        if (!offline && off.fullMb(h.h.act) > 0 && !off.fullBusy) box.addView(k.link("حذف نسخهٔ کامل آفلاین از گوشی (آزاد شدن حدود ${off.fullMb(h.h.act)} مگابایت)") {
            off.dropFull(h.h.act)
            drawSrc(box, off, h, status)
        }.apply { layoutParams = LinearLayout.LayoutParams(-2, -2).apply { topMargin = k.dp(8) } })
        if (!off.fullBusy) box.addView(k.link("دریافت دوبارهٔ بستهٔ ترجمهٔ آفلاین") {
            AlertDialog.Builder(h.h.act).setTitle("دریافت دوبارهٔ بستهٔ آفلاین")
                .setMessage("کل بستهٔ ترجمهٔ آفلاین (حدود ۱۵ مگابایت دانلود) دوباره از سرور آرتاوا گرفته می‌شود. اگر بسته مشکل دارد یا ترجمهٔ آفلاین درست نمی‌آید، این کار را بکنید. بستهٔ فعلی تا تمام شدن دانلود سر جایش می‌ماند. بهتر است با وای‌فای باشد.\n\nدوباره دریافت شود؟")
                .setPositiveButton("بله، دوباره بگیر") { _, _ -> startFull(off, h, status, force = true); drawSrc(box, off, h, status) }
                .setNegativeButton("نه", null).show()
        }.apply { layoutParams = LinearLayout.LayoutParams(-2, -2).apply { topMargin = k.dp(8) } })
        // Refreshes the text last, after the cards and links have been rebuilt.
        srcStatus(status, off, h)
    }
}
