/*
 * Builds the settings screen for the areas of the screen that get read: a shared preview with
 * draggable boxes on top, one card per listed area below it, and an add button at the end. Each
 * area is a JSONObject inside cfg.areas(). Edits change that object in place, call
 * cfg.touched("areas") and redraw the preview. Tapping a box or a card sets `selected` and calls
 * drawList. drawList rebuilds every card, expands only the selected one, and refills `numbers`,
 * which keeps the numeric position boxes in step with drags on the preview. When cfg.locked() is
 * true, renaming, deleting, adding and the detailed controls are all withheld.
 */
package app.fendavel.phone.ui

import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.fendavel.phone.App
import app.fendavel.phone.R
import app.fendavel.phone.core.GameAreas
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * مدیریت هر ناحیه (افزودن، حذف، روشن/خاموش، نام، نوع چینش) به‌صورت کارت روی هر
 * بخش انجام می‌شود.
 */
class AreasPanel(h: Host) : Panel(h) {
    /** شناسهٔ ناحیه‌ای که جزئیاتش نمایش داده شده. */
    private var selected: String? = null
    /** نگاهداشتن پیش‌نمایش و فهرست برای بازسازی موضعی. */
    private val preview = PreviewView(k, cfg)
    private val list = k.column()
    private var showSample = true
    /**
     * The preview gets this text only while showSample is true. Otherwise it gets null.
     */
    private var sample: String? = "این یک متن نمونه برای دیدن شکل ترجمه روی صفحه است"
    /** شناسهٔ ناحیه‌هایی که بخش «سبک متن» آن‌ها باز است. */
    private val styleOpen = HashSet<String>()

    init {
        // A drag on the preview marks the areas as changed. It then runs the refresher stored for
        // that area's id, so the open card's position boxes show the new numbers. Nothing happens
        // if that area's card is not expanded.
        preview.moved = { a ->
            cfg.touched("areas")
            numbers[a.optString("id")]?.invoke()
        }
        // Tapping a box on the preview selects that area. The list is then redrawn so its card
        // expands.
        preview.tapped = { id -> selected = id; drawList() }
        preview.madeCustom = { drawList() }
        preview.editAreas = true
    }

    /** بازسازی‌کنندهٔ باکس‌های عددی، برای همگام ماندن با جابه‌جایی باکس روی پیش‌نمایش. */
    private val numbers = HashMap<String, () -> Unit>()

    /**
     * Rebuilds the whole panel from scratch. The preview instance is kept and re-parented, so its
     * callbacks and state survive the rebuild.
     */
    override fun refresh() {
        view.removeAllViews()
        lockNote()?.let(::add)

        add(k.h3(T("Read areas")))
        add(k.muted("بخش‌هایی از صفحهٔ بازی که برنامه می‌خواند. کلید هر بخش همان دو گزینهٔ «بازی» است: «هدف مأموریت و راهنمای بازی» و «پیام‌های گوشی، منوها و اعلان‌ها». اندازه، فونت و رنگ متن در «ظاهر زیرنویس».", true))
        if (!cfg.locked()) add(k.muted(T("Each area is read separately. Position and size are a percentage of the window, so they stay right if the window is resized.")))

        // پیش‌نمایش بزرگ با لایه‌های قابل‌کشیدن.
        preview.parent?.let { (it as? ViewGroup)?.removeView(preview) }
        val view = FrameLayout(h.act).apply {
            background = k.round(k.stage, 12, k.line)
            clipToOutline = true
            outlineProvider = ViewOutlineProvider.BACKGROUND
        }
        preview.parent?.let { (it as? ViewGroup)?.removeView(preview) }
        view.addView(preview, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))
        add(view.apply { layoutParams = lp(12) })
        if (!cfg.locked())
            add(k.muted(T("Drag a box to move it, drag its corners to resize."), true)
                .apply { setPadding(0, k.dp(6), 0, 0) })

        preview.sample = if (showSample) sample else null
        add(k.check(T("Show sample text"), showSample) {
            showSample = it; preview.sample = if (it) sample else null
        })

        // Sets the preview's text direction from the target language, read with the default "ar".
        // It falls back to right-to-left when that code is not among the known languages.
        preview.rtl = App.core.languages()
            .find { it.code == cfg.str("target_lang", "ar") }?.rtl ?: true
        // Keeps the current selection or falls back to the first area's id. It stays null when
        // there are no areas.
        selected = selected ?: cfg.areas().optJSONObject(0)?.optString("id")
        preview.selected = selected

        // هر ناحیه به‌صورت یک کارت جدا زیر پیش‌نمایش.
        add(list)
        drawList()

        // The button is disabled and dimmed to 45% while locked. addArea also checks the lock
        // itself.
        add(k.button(T("＋ Add read area"), true) { addArea() }
            .apply { isEnabled = !cfg.locked(); alpha = if (cfg.locked()) .45f else 1f
                layoutParams = lp(14) })
    }

    /**
     * Clears `numbers` before the cards are rebuilt. Only grids created in this pass register a
     * refresher, so drag updates reach only the selected card.
     */
    private fun drawList() {
        list.removeAllViews()
        numbers.clear()
        preview.selected = selected
        val areas = cfg.areas()
        // ناحیه‌های پنهان (unlisted یا OFF_AREAS) اینجا فهرست نمی‌شوند.
        for (i in 0 until areas.length()) {
            val a = areas.getJSONObject(i)
            // Areas flagged unlisted, or whose id is in OFF_AREAS, still exist in the config but
            // get no card.
            if (a.optBoolean("unlisted") || a.optString("id") in OFF_AREAS) continue
            list.addView(areaCard(a))
        }
    }

    /**
     * Width MATCH_PARENT (-1), height WRAP_CONTENT (-2), plus a top margin given in dp.
     */
    private fun lp(top: Int) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(top) }

    /** کارت یک ناحیه: کلید خواندن، نام و حذف، و برای ناحیهٔ انتخاب‌شده تنظیمات آن. */
    private fun areaCard(a: JSONObject): View {
        val locked = cfg.locked()
        val id = a.optString("id")
        val isSel = id == selected
        val v = k.card(12)
        // The selected card gets the accent border at width 1.5 instead of 1.
        v.background = k.round(k.panel, 14, if (isSel) k.accentUi else k.line, if (isSel) 1.5 else 1)
        v.layoutParams = lp(12)
        // A click redraws only when it changes the selection, which avoids needless rebuilds.
        v.setOnClickListener { if (selected != id) { selected = id; drawList() } }

        var reads: SwitchRow? = null
        reads = k.switch("", a.optBoolean("enabled", true), true) { on ->
            // روشن کردن ناحیه‌های «بازی» پیش از آن تأیید می‌خواهد.
            if (on && id in GameAreas.GAME) {
                // The switch snaps back to off while confirmation is pending. If the user
                // declines, the area stays disabled and the JSON is untouched. Only the confirm
                // callback writes enabled=true.
                reads?.set(false)
                k.ask("با روشن کردن «${a.optString("name")}» برنامه هر بار این بخش را هم می‌خواند و ممکن است سرعت ترجمهٔ زیرنویس کم شود، مخصوصاً در گوشی‌های ضعیف‌تر. روشن شود؟", "روشن کن") {
                    reads?.set(true); a.put("enabled", true)
                    cfg.setShown("area", id, true); markChanged()
                }
            } else { a.put("enabled", on); cfg.setShown("area", id, on); markChanged() }
        }
        // When locked, the title is a fixed label taken from AREA_FA by id, or the stored name.
        // Otherwise it is an editable field that writes back to "name".
        val title = if (locked) k.text(AREA_FA[id] ?: a.optString("name"), k.base, k.text, k.bold)
            else k.input(a.optString("name")) { a.put("name", it); markChanged() }
        val head = k.row(reads!!.apply {
            layoutParams = LinearLayout.LayoutParams(k.dp(52), -2) }, k.grow(title), gap = 6)
        if (!locked) head.addView(k.iconButton(R.drawable.ic_trash, T("Delete")) {
            k.ask(T("Delete the read area \"{name}\"?", "name" to a.optString("name")), T("Delete")) {
                val arr = JSONArray()
                val src = cfg.areas()
                // Builds a filtered copy that drops exactly this card's object by reference, not
                // by id or content. The copy then replaces "areas".
                for (i in 0 until src.length()) if (src.getJSONObject(i) !== a) arr.put(src.get(i))
                cfg.c.put("areas", arr); cfg.touched("areas"); drawList(); preview.invalidate()
            }
        }.apply { (layoutParams as LinearLayout.LayoutParams).marginStart = k.dp(8) })
        v.addView(head)

        if (isSel && !locked) {
            val ctl = ArrayList<View>()
            /** افزودن یک کنترل به کارت و به فهرست کنترل‌ها. */
            fun addControl(view: View): View { ctl.add(view); v.addView(view); return view }
            // Picking "custom" goes through toCustom so that a translation region exists. The list
            // is then redrawn so the "Text sits" select swaps for the region grid.
            addControl(k.field(T("Translation"), k.select(Schema.options("placements").map { it.first to T("Translation: {where}", "where" to it.second) },
                a.optString("placement", "over")) { if (it == "custom") toCustom(a) else a.put("placement", it)
                    markChanged(); drawList() }))
            val eff = Cfg.styleOf(a, cfg.style())
            addControl(k.field(T("Font"), k.select(
                Fonts.options(T("Main font ({font})", "font" to eff.optString("font_family"))),
                a.optString("font_family"), T("Font"), { Fonts.face(k, it) }) {
                a.put("font_family", it); markChanged() }))
            addControl(k.field(T("Background"), k.select(Schema.options("backgrounds"), a.optString("background")) { a.put("background", it); markChanged() }))
            readerField(k, cfg, listOf("area:$id"))?.let { v.addView(it) }
            addControl(k.check(T("Only text centred in the picture (subtitles)"),
                a.optBoolean("centered_only")) { a.put("centered_only", it); markChanged() })
            // The slider spans 50%–200% in steps of 5%. The stored value is rounded to two
            // decimals, for example 1.2345 becomes 1.23. Its label reads "Fine-tune" while
            // match_size (default true) is on.
            val textSize = k.field(
                if (a.optBoolean("match_size", true)) T("Fine-tune") else T("Text size"),
                k.slider(.5f, 2f, .05f, a.optDouble("font_scale", 1.0).toFloat(),
                    { "${Math.round(it * 100)}%" }) { a.put("font_scale", Math.round(it * 100) / 100.0); markChanged() })
            addControl(textSize)
            // Assumes the field's first child is its label TextView. It relabels that text when
            // match_size flips in styleForm.
            val sizeLabel = { (textSize.getChildAt(0) as? TextView)?.text =
                if (a.optBoolean("match_size", true)) T("Fine-tune") else T("Text size") }

            // styleOpen is keyed by id and outlives drawList, so the "Text style" section stays
            // open across redraws.
            val open = id in styleOpen
            v.addView(k.row(k.icon(R.drawable.ic_chevron, k.muted, 14).apply {
                rotation = if (open) 90f else 0f },
                k.text(T("Text style"), k.base - .5f, k.text, k.bold), gap = 6).apply {
                setPadding(0, k.dp(12), 0, k.dp(4))
                setOnClickListener {
                    if (open) styleOpen.remove(id) else styleOpen.add(id); drawList()
                }
            })
            // The ctl list is passed along so style controls join the same control list as the
            // rest of the card.
            if (open) styleForm(a, v, ctl, sizeLabel)

            v.addView(k.label(T("Read area")).apply { setPadding(0, k.dp(14), 0, 0) })
            addControl(posGrid(a, listOf("x", "y", "w", "h")))

            // با چینش «custom» ناحیهٔ جدای ترجمه و چینش آن تنظیم می‌شود.
            if (a.optString("placement") != "custom") {
                addControl(k.field(T("Text sits"), k.select(Schema.options("text_pos"),
                    a.optString("text_pos")) { a.put("text_pos", it); markChanged() }))
            } else {
                v.addView(k.label(T("Translation region")).apply { setPadding(0, k.dp(14), 0, 0) })
                addControl(posGrid(a, listOf("out_x", "out_y", "out_w", "out_h")))
                addControl(k.row(
                    k.grow(k.select(Schema.options("valign"), a.optString("out_valign", "bottom")) { a.put("out_valign", it); markChanged() }),
                    k.grow(k.select(Schema.options("halign"), a.optString("out_halign", "center")) { a.put("out_halign", it); markChanged() })
                ).apply { layoutParams = lp(8) })
            }

            if (locked) ctl.forEach(::disable)

            fxForm(id, v)
        } else {
            // Collapsed cards show only a one-line summary of the placement. The summary text is
            // empty when the stored placement is not among the schema options.
            val where = Schema.options("placements").find { it.first == a.optString("placement") }?.second ?: ""
            v.addView(k.muted(T("Translation: {where}", "where" to where), true).apply {
                setPadding(0, k.dp(6), 0, 0) })
        }
        return v
    }

    /** ثبت تغییر ناحیه‌ها و بازکشیدن پیش‌نمایش. */
    private fun markChanged() {
        cfg.touched("areas")
        preview.invalidate()
    }

    /** گزینه‌های نمایش ترجمهٔ یک ناحیه؛ گزینه‌هایی که با شکل فعلی جور نیستند خاموش‌اند. */
    private fun fxForm(id: String, card: LinearLayout) {
        // Each fx item reads its current value from cfg.fxOf(id) and writes changes per key
        // through cfg.setFx.
        val fx = cfg.fxOf(id)
        val coverLook = cfg.coverLook()
        card.addView(k.label(T("Showing the translation")).apply { setPadding(0, k.dp(14), 0, 0) })
        for (s in Schema.items("fx")) {
            val look = s.optString("look")
            // && binds tighter than ||. A "cover" item is disabled when coverLook is off, and an
            // "above" item when it is on. Such rows are still added, and get an explanatory note
            // when the schema supplies one.
            val off = look == "cover" && !coverLook || look == "above" && coverLook
            val row = k.item(s, { key -> fx.opt(key) }) { key, value ->
                cfg.setFx(id, key, value); preview.invalidate()
            }
            if (off) disable(row)
            card.addView(row)
            if (off) {
                val note = s.optString("off_note")
                if (note.isNotEmpty()) card.addView(k.muted(T(note), true))
            }
        }
    }

    /** فرم سبک متن یک ناحیه؛ تغییرها در style همان ناحیه نوشته می‌شود. */
    private fun styleForm(a: JSONObject, card: LinearLayout, ctl: ArrayList<View>, sizeLabel: () -> Unit) {
        val effective = Cfg.styleOf(a, cfg.style())
        var matchSize: View? = null
        fun addControl(view: View): View { ctl.add(view); card.addView(view); return view }
        for (s in Schema.items("style")) {
            if (s.optString("key") == "font_size") {
                matchSize = k.check(T("Match the game's text size"),
                    a.optBoolean("match_size", true)) {
                    a.put("match_size", it); cfg.touched("areas"); preview.invalidate()
                    sizeLabel()
                }
                addControl(matchSize)
            }
            // Keys missing from the effective style, or set to JSON null, are reported as null to
            // the item.
            addControl(k.item(s,
                { key -> if (effective.has(key) && !effective.isNull(key)) effective.opt(key) else null }) { key, v ->
                // تنظیم دستی اندازه، همسانی با اندازهٔ بازی را خاموش می‌کند.
                if (key == "font_size" && a.optBoolean("match_size", true)) {
                    a.put("match_size", false)
                    (matchSize as? SwitchRow)?.set(false); sizeLabel()
                }
                styleFormSet(a, key, v)
            })
        }
        // The reset button appears only when the area has its own style object. It sets that
        // object to JSON null and redraws.
        if (a.has("style") && !a.isNull("style")) {
            addControl(k.button(T("Reset to defaults")) {
                a.put("style", JSONObject.NULL); cfg.touched("areas"); drawList(); preview.invalidate()
            }.apply { layoutParams = lp(10) })
        }
    }

    /** نوشتن کلید در style همین ناحیه، نه سراسری. */
    private fun styleFormSet(a: JSONObject, key: String, v: Any) {
        // The first per-area edit seeds "style" from Cfg.clone(cfg.style()) before the key is
        // written. Later edits change only that area's object.
        if (!a.has("style") || a.isNull("style"))
            a.put("style", Cfg.clone(cfg.style()))
        a.getJSONObject("style").put(key, v)
        cfg.touched("areas")
        preview.invalidate()
    }

    /** اگر ناحیهٔ ترجمه هنوز اندازه ندارد، کمی بالای ناحیهٔ خواندن گذاشته می‌شود. */
    private fun toCustom(a: JSONObject) {
        a.put("placement", "custom")
        // An existing positive out_w means a region was already set, so it is kept as it is.
        if (a.has("out_w") && !(a.optDouble("out_w") <= 0.0)) return
        // Places a 15%-high region directly above the read area, clamped at the top edge. For
        // example, y=0.10 gives out_y=max(-0.05, 0)=0.
        a.put("out_x", a.optDouble("x")).put("out_y", (a.optDouble("y") - .15).coerceAtLeast(0.0))
            .put("out_w", a.optDouble("w")).put("out_h", .15)
            .put("out_valign", "bottom").put("out_halign", "center")
    }

    private fun addArea() {
        if (cfg.locked()) return
        // The id is the current time in milliseconds written in base 36.
        val id = "area_" + System.currentTimeMillis().toString(36)
        // New areas come with a preset out_ region (width .30). Switching them to "custom" later
        // therefore keeps this region, because toCustom returns early.
        cfg.areas().put(JSONObject().put("id", id)
            .put("name", T("Area {n}", "n" to (cfg.areas().length() + 1)))
            .put("enabled", true).put("x", .35).put("y", .40).put("w", .30).put("h", .12)
            .put("placement", "above").put("font_scale", 1).put("font_family", "")
            .put("out_x", .35).put("out_y", .25).put("out_w", .30).put("out_h", .15)
            .put("out_valign", "bottom").put("out_halign", "center"))
        selected = id; cfg.touched("areas"); drawList(); preview.invalidate()
    }

    /** جعبه‌های عددی جایگاه و اندازه، به درصد پنجره. */
    private fun posGrid(a: JSONObject, keys: List<String>): View {
        // Falls back to four English labels when the schema has none. `labels` must have an entry
        // for each of the four keys.
        val labels = Schema.strings("pos_labels").ifEmpty { listOf("Left %", "Top %", "Width %", "Height %") }
        val g = k.row(gap = 6)
        val inputs = ArrayList<EditText>()
        // Shows the stored values in the boxes again, as percents.
        val refill = {
            keys.forEachIndexed { i, kk ->
                inputs[i].setText(String.format(Locale.ROOT, "%.1f", a.optDouble(kk) * 100))
            }
        }
        keys.forEachIndexed { i, key ->
            val e = k.input(String.format(Locale.ROOT, "%.1f", a.optDouble(key) * 100), digits = true, decimal = true) {}
            e.setOnFocusChangeListener { _, f ->
                if (!f) e.text.toString().toDoubleOrNull()?.let {
                    // Values are committed only on focus loss. A percent is turned into a
                    // fraction, clamped to [0,1], with widths and heights at least .02, and kept
                    // to four decimals. For example, 150 becomes 1.0, 0.5 as a width becomes .02,
                    // and 12.345 becomes .1235.
                    a.put(key, (Math.round((it / 100).coerceIn(if (i >= 2) .02 else 0.0, 1.0) * 10000) / 10000.0))
                    // ناحیه نباید از لبهٔ پنجره بیرون بزند.
                    if (a.optDouble(keys[0]) + a.optDouble(keys[2]) > 1) a.put(keys[2], 1.0 - a.optDouble(keys[0]))
                    // Shrinks the size so that edge plus size stays within the window. For
                    // example, x=.8 and w=.3 gives w of about .2.
                    if (a.optDouble(keys[1]) + a.optDouble(keys[3]) > 1) a.put(keys[3], 1.0 - a.optDouble(keys[1]))
                    refill()
                    cfg.touched("areas"); preview.invalidate()
                }
            }
            inputs += e
            g.addView(k.grow(k.column(
                k.text(T(labels[i]), k.base - 3, k.muted, k.bold).apply { setPadding(0, 0, 0, k.dp(3)) }, e)))
        }
        // جابه‌جایی با کشیدن خانه روی پیش‌نمایش هم عدد این جعبه‌ها را تکان می‌دهد.
        if (keys[0] == "x") numbers[a.optString("id")] = refill
        // Only the read-area grid, whose first key is "x", registers in `numbers`. The
        // translation-region grid is not updated by drags.
        return g.apply { layoutParams = lp(6) }
    }
}
