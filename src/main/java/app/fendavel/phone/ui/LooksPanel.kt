/*
 * Builds a settings tab that edits subtitle-style prefs and previews the phone style in a black
 * sample box above the controls. refresh clears the panel and calls build, which creates the three
 * sample TextViews once and an empty controls column, then hands both to draw. draw restyles the
 * sample from the current SubStyle values and rebuilds every control card in that column. Every
 * tap on a card writes or flips a pref and calls draw again, so the sample views persist across
 * taps while the controls are recreated with their selection highlighted.
 */
package app.fendavel.phone.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

// Look tab. Styles both the phone's black subtitle page (sub_* prefs) and the
// TV subtitle (tv_* prefs); the phone style is shown in a live sample on top.
class LooksPanel(h: Host) : Panel(h) {

    /**
     * Clearing first means repeated refreshes never stack duplicate headings or sample boxes.
     */
    override fun refresh() {
        view.removeAllViews()
        view.addView(k.h3("ظاهر زیرنویس"))
        build(view)
    }

    /**
     * Runs once per refresh; the sample TextViews created here are the same instances that every
     * later draw call restyles.
     */
    private fun build(col: LinearLayout) {
        val act = h.act
        // Local shorthand for addView, used only while building this top-level column.
        fun add(c: LinearLayout, v: View) = c.addView(v)
        add(col, k.muted("بالا: صفحهٔ سیاه زیرنویس گوشی (هر تغییر همین‌جا در نمونه دیده می‌شود). پایین‌تر: «زیرنویس روی تلویزیون».", true))
        // live sample of the phone subtitle page: previous line, current line and a tip
        val pLia = TextView(act); pLia.gravity = Gravity.CENTER; pLia.textDirection = View.TEXT_DIRECTION_RTL
        // The 1.2 line-spacing multiplier gives the larger current line extra room when it wraps.
        val pJason = TextView(act); pJason.gravity = Gravity.CENTER; pJason.textDirection = View.TEXT_DIRECTION_RTL; pJason.setLineSpacing(0f, 1.2f)
        val pTip = TextView(act).apply { gravity = Gravity.CENTER; textDirection = View.TEXT_DIRECTION_RTL
            setTextColor(Color.WHITE); background = k.round(Color.argb(150, 30, 30, 30), 10)
            setPadding(k.dp(12), k.dp(6), k.dp(12), k.dp(6))
            text = "با ⌨ L1 نقشه را باز کنید." }
        // In the LayoutParams below, -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so both lines span
        // the box width while the tip only wraps its text.
        val pBox = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            background = k.round(Color.BLACK, 14); setPadding(k.dp(14), k.dp(18), k.dp(14), k.dp(12))
            addView(pLia, LinearLayout.LayoutParams(-1, -2))
            addView(pJason, LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(6) })
            addView(pTip, LinearLayout.LayoutParams(-2, -2).apply { topMargin = k.dp(16) })
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(8) }
        }
        add(col, pBox)

        // the controls live in their own column so a redraw only rebuilds them
        val controls = k.column()
        // Fills the empty column right away; draw is then re-entered from each control's click
        // listener.
        draw(controls, act, this, pLia, pJason, pTip)
        add(col, controls)
    }

    // an on/off card for a pref with an explicit default; tapping flips it and redraws
    private fun drawToggle2(a: Activity, col: LinearLayout, p: LooksPanel,
                             lia: TextView, jason: TextView, tip: TextView,
                             title: String, desc: String, key: String, def: Boolean) {
        // Passing def here and to flip below keeps the read and the flip agreeing on the value of
        // an unset key.
        val on = SubStyle.on(a, key, def)
        val v = k.column(k.row(k.grow(k.text(title, k.base, k.text, k.bold)), k.badge(if (on) "روشن" else "خاموش", on)),
            k.muted(desc, true)).apply {
            background = k.round(if (on) k.accentSoft else k.panel, 12,
                if (on) k.accentUi else k.line, if (on) 1.5 else 1)
            setPadding(k.dp(14), k.dp(10), k.dp(14), k.dp(10))
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(8) }
            // The flip runs before the redraw, so draw reads the new value and both the badge and
            // the sample change on the same tap.
            setOnClickListener { SubStyle.flip(a, key, def); draw(col, a, p, lia, jason, tip) } }
        col.addView(v)
    }

    // a labelled on/off card; tapping flips the pref and redraws
    private fun drawToggle(a: Activity, col: LinearLayout, p: LooksPanel,
                           lia: TextView, jason: TextView, tip: TextView,
                           title: String, desc: String, key: String) {
        // Uses SubStyle's own default for the key; cards that need a specific default go through
        // drawToggle2.
        val on = SubStyle.on(a, key)
        val v = k.column(k.row(k.grow(k.text(title, k.base, k.text, k.bold)), k.badge(if (on) "روشن" else "خاموش", on)),
            k.muted(desc, true)).apply {
            background = k.round(if (on) k.accentSoft else k.panel, 12,
                if (on) k.accentUi else k.line, if (on) 1.5 else 1)
            setPadding(k.dp(14), k.dp(10), k.dp(14), k.dp(10))
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(8) }
            setOnClickListener { SubStyle.flip(a, key); draw(col, a, p, lia, jason, tip) } }
        col.addView(v)
    }

    /**
     * Draws one titled card with a horizontal row of pill chips; each Triple is the stored value,
     * the label shown, and a per-option extra (a colour Int, or a font file name for sub_font).
     */
    private fun <T> drawChoice(a: Activity, col: LinearLayout, p: LooksPanel,
                                lia: TextView, jason: TextView, tip: TextView,
                                title: String, key: String, def: String,
                                items: List<Triple<String, String, T>>) {
        // At most one chip is highlighted: the one whose value equals the stored string, or def
        // when nothing is stored; if the stored value matches no item, none is.
        val cur = SubStyle.get(a, key, def)
        // RTL layout puts the first item at the right, and marginEnd below then leaves each gap on
        // the chip's left.
        val row = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; layoutDirection = View.LAYOUT_DIRECTION_RTL }
        for ((value, label, extra) in items) {
            val sel = value == cur
            row.addView(TextView(a).apply {
                text = label; textSize = k.base - 1f
                // Colour options preview their own colour on unselected chips; a non-Int extra
                // falls back to k.text, and the selected chip is always white.
                setTextColor(if (sel) Color.WHITE else (extra as? Int) ?: k.text)
                // For the font choice each chip is drawn in its own font, loaded from
                // assets/fonts/ by the name in the triple.
                typeface = if (key == "sub_font") Typeface.createFromAsset(a.assets, "fonts/$extra") else k.bold
                background = k.round(if (sel) k.accentUi else k.panel, 999, if (sel) k.accentUi else k.line, 1)
                setPadding(k.dp(14), k.dp(7), k.dp(14), k.dp(7))
                setOnClickListener {
                    // The write comes before the redraw because drawChoice finds the selected chip
                    // by reading the key back with SubStyle.get.
                    SubStyle.put(a, key, value)
                    // TV looks are marked and applied to the TV at once
                    if (key.startsWith("tv_")) { TvLook.mark(a); TvLook.apply(a, p.cfg) }
                    draw(col, a, p, lia, jason, tip)
                }
            }, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = k.dp(6) })
        }
        // Scrolls sideways instead of wrapping, so long option lists stay on one line; right to
        // left like its row, so it opens at the first option whatever the screen's direction.
        val scroll = HorizontalScrollView(a).apply { isHorizontalScrollBarEnabled = false; layoutDirection = View.LAYOUT_DIRECTION_RTL; addView(row) }
        k.column(k.text(title, k.base, k.text, k.bold), k.gap(6), scroll).apply {
            background = k.round(k.panel, 12, k.line, 1); setPadding(k.dp(14), k.dp(10), k.dp(14), k.dp(10))
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(8) }
            col.addView(this)
        }
    }

    // restyle the live sample in the chosen phone style, then rebuild all controls in col
    private fun draw(col: LinearLayout, a: Activity, p: LooksPanel,
                     pLia: TextView, pJason: TextView, pTip: TextView) {
        val sz = SubStyle.size(a)
        for (t in listOf(pLia, pJason)) t.typeface = SubStyle.face(a)
        pJason.apply { textSize = sz * 0.8f; setTextColor(SubStyle.color(a))
            text = SubStyle.styled(a, "Jason: We should check the marina before the storm.", "جیسون: باید قبل از طوفان یه سر به اسکله بزنیم.") }
        // Alpha 110 of 255 dims the previous line to well under half opacity, so it reads as older
        // text.
        pLia.apply { textSize = sz * 0.5f; setTextColor(Color.argb(110, 255, 255, 255))
            text = SubStyle.styled(a, "Lucia: You coming or not?", "لوسیا: میای یا نه؟")
            // GONE rather than INVISIBLE, so the box shrinks when the previous line is turned off.
            visibility = if (SubStyle.before(a)) View.VISIBLE else View.GONE }
        pTip.visibility = if (SubStyle.tips(a)) View.VISIBLE else View.GONE
        // Clearing the column before adding cards keeps each redraw from appending a second copy
        // of every control.
        col.removeAllViews()
        drawChoice(a, col, this, pLia, pJason, pTip, "اندازهٔ زیرنویس", "sub_size", "m", SubStyle.SIZES)
        drawChoice(a, col, this, pLia, pJason, pTip, "فونت", "sub_font", "byekan", SubStyle.FONTS)
        drawChoice(a, col, this, pLia, pJason, pTip, "رنگ زیرنویس", "sub_color", "white", SubStyle.COLORS)
        drawToggle(a, col, this, pLia, pJason, pTip, "نام گوینده",
            "اسم کسی که حرف می‌زند (مثلاً «جیسون:») اول زیرنویس. برای دوبله، «Speaker Names» (نام گوینده) در تنظیمات زیرنویس خود بازی همیشه باید روشن باشد، حتی اگر اینجا خاموشش کنید.", "show_names")
        // The two name rows exist only while namesOn is true, and because the speaker-name toggle
        // redraws, they appear or vanish on the same tap.
        if (namesOn(a)) {
            drawChoice(a, col, this, pLia, pJason, pTip, "اندازهٔ نام گوینده", "name_size", "m", SubStyle.NAME_SIZES)
            drawChoice(a, col, this, pLia, pJason, pTip, "رنگ نام گوینده", "name_color", "each", SubStyle.NAME_COLORS)
        }
        drawToggle(a, col, this, pLia, pJason, pTip, "جملهٔ قبلی", "جملهٔ قبلی، کم‌رنگ و کوچک، بالای جملهٔ تازه.", "show_before")

        col.addView(k.h3("زیرنویس روی تلویزیون").apply { setPadding(0, k.dp(18), 0, 0) })
        col.addView(k.muted("برای زیرنویس روی تلویزیون (و حالت «بازی و زیرنویس روی گوشی»). هر تغییر همان لحظه روی تلویزیون دیده می‌شود.", true))
        // Keys from here down start with tv_, so a chip tap in these cards also marks and applies
        // the TV look.
        drawChoice(a, col, this, pLia, pJason, pTip, "اندازه روی تلویزیون", "tv_size", "m", TvLook.SIZES)
        drawChoice(a, col, this, pLia, pJason, pTip, "فونت روی تلویزیون", "tv_font", "noto", TvLook.FONTS)
        // The TV colour list reuses the phone colour options while storing its choice under its
        // own key.
        drawChoice(a, col, this, pLia, pJason, pTip, "رنگ روی تلویزیون", "tv_color", "white", SubStyle.COLORS)
        drawChoice(a, col, this, pLia, pJason, pTip, "جای زیرنویس روی تلویزیون", "tv_place", "game", TvLook.PLACES)
        drawChoice(a, col, this, pLia, pJason, pTip, "بالا / پایین روی تلویزیون", "tv_shift", "0", TvLook.SHIFTS)
        drawChoice(a, col, this, pLia, pJason, pTip, "پس‌زمینهٔ زیرنویس روی تلویزیون", "tv_bg", "", TvLook.BGS)

        col.addView(k.h3("صفحهٔ سیاه گوشی").apply { setPadding(0, k.dp(18), 0, 0) })
        // This one card passes an explicit default of false, so the setting stays off until first
        // flipped.
        drawToggle2(a, col, this, pLia, pJason, pTip, "بخش‌های دیگر سر جای خودشان", "ترجمهٔ بخش‌هایی که در «بخش‌ها» ساخته شده‌اند (مثلاً اعلان‌ها یا پیام‌های گوشی بازی) در همان گوشهٔ صفحهٔ سیاه می‌آید و دیالوگ وسط می‌ماند. خاموش: همه وسط صفحه.", "areas_in_place", false)
    }
}
