/*
 * Builds the translator settings panel as plain Android views, rebuilt from scratch on every
 * refresh. Helper methods add service and engine cards, target-language and model choices, the
 * local translator's status and the translation memory section. Clicks write to cfg and then call
 * refresh, so each change is redrawn in full. Two views, memStats and localBox, are created once
 * per panel and re-attached on each rebuild. Work that reads state runs inside h.io blocks, and
 * views are updated only in the nested h.ui blocks; tick() polls both kinds of status, depending
 * on the shared part value.
 */
package app.fendavel.phone.ui

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import app.fendavel.phone.App
import app.fendavel.phone.R
import app.fendavel.phone.core.Language
import app.fendavel.phone.run.MlTranslate
import org.json.JSONObject

/**
 * The Translator panel: the Gamefa account, the translation service and its
 * fields, the target language and model choices, and the translation memory.
 */
class TranslatorPanel(h: Host) : Panel(h) {

    /**
     * part lives in the companion object, so every TranslatorPanel instance reads and writes the
     * same value, and the download callback in engineCard checks it.
     */
    companion object {
        const val SIMPLE = true

        /** Which part of the panel is showing: the simple panel shows the memory. */
        private var part = if (SIMPLE) "memory" else "service"

        /** The engine's display name. */
        fun engineName(id: String) = when (id) {
            "libre" -> "سرور گیمفا"
            "local" -> T("Translation memory only")
            else -> Schema.engineName(id)
        }
    }

    /** The last local-translator state drawn, so an unchanged one is not rebuilt. */
    private var localState: Any? = null
    /**
     * Counts tick() calls while the memory part is showing; its parity decides which ticks fetch
     * stats.
     */
    private var ticks = 0
    /**
     * Kept across rebuilds so a stats fetch that is still running can write into the same view
     * after refresh.
     */
    private val memStats = k.callout()
    private val localBox = k.column()

    /**
     * Starts from an empty container, so calling it again never duplicates rows.
     */
    override fun refresh() {
        view.removeAllViews()
        add(k.h3(T("Translation service")))
        add(k.callout(
            "فارسی · سرور گیمفا\n" +
                "هر جمله یک بار ترجمه می‌شود و برای همه از حافظه می‌آید."
        ))

        add(k.h3("حساب گیمفا"))
        // An empty account name falls back to a fixed account label.
        val n = Gamefa.name(h.act)
        add(k.callout("وارد شده با: " + n.ifEmpty { "حساب گیمفا" }))
        // Logout runs only inside the callback given to k.ask, never directly on the button press.
        add(k.button("خروج از حساب", danger = true) {
            k.ask("از حساب گیمفا خارج می‌شوید؟", "خروج") { Gamefa.logout(h.act) }
        }.apply {
            // -2 is WRAP_CONTENT for both width and height, so the button keeps its natural size.
            layoutParams = LinearLayout.LayoutParams(-2, -2).apply { topMargin = k.dp(10) }
        })

        memoryPart()
    }

    /**
     * Labels show "English — native" only when the English name is set and differs. For example,
     * "German"/"Deutsch" gives "German — Deutsch", and an empty English name gives just the native
     * name. The current value defaults to "ar".
     */
    private fun pickLanguage(langs: List<Language>) {
        k.pick(T("Language"), langs.map {
            it.code to (if (it.english.isNotEmpty() && it.english != it.name) it.english + " — " + it.name else it.name)
        }, cfg.str("target_lang", "ar")) {
            cfg.put("target_lang", it, true); refresh()
        }
    }

    private fun servicePart(engine: String) {
        lateinit var shared: SwitchRow
        // lateinit is needed because the switch's own callback refers to shared before the
        // k.switch call has returned.
        shared = k.switch(T("Use VI Translator's ready translations first"), cfg.bool("shared_translations", true)) { on ->
            if (on) cfg.put("shared_translations", true)
            else {
                // Turning it off asks first; the switch stays on until confirmed.
                shared.set(true)
                // The engine setting also defaults to "local" when unset. In that case the
                // question gets an extra sentence, because only the memory would be left to
                // translate.
                val noService = cfg.str("engine", "local") == "local"
                val q = T("Turn off VI Translator's ready translations? Every line will then wait for the translator chosen below, so translations will come much slower.") +
                    (if (noService) " " + T("With no translation service chosen, lines not in your own memory won't be translated at all.") else "")
                k.ask(q, T("Turn off")) {
                    shared.set(false)
                    cfg.put("shared_translations", false)
                }
            }
        }
        // -1/-2 make the card MATCH_PARENT wide and WRAP_CONTENT tall.
        add(k.box(14, shared, k.muted(T("Most GTA VI lines are already translated and reviewed, and are shown instantly. Only lines not found there go to the translator chosen below. Keep this on: with it off, every line waits for the translator and translations come much slower."), true)).apply {
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(16) }
        })
        add(k.section(T("Translation service")))

        // The local engine gets a full-width card; the others go two per row.
        val all = Schema.list("engines")
        val local = all.filter { it.optString("id") == "local" }
        val others = all.filter { it.optString("id") != "local" }
        for (e in local) add(engineCard(e, engine))
        // For example, five non-local engines give rows of 2, 2 and 1 cards.
        for (chunk in others.chunked(2)) {
            val row = LinearLayout(h.act)
            row.orientation = LinearLayout.HORIZONTAL
            // Width 0 with weight 1 splits the row equally between the two slots.
            row.addView(engineCard(chunk[0], engine), LinearLayout.LayoutParams(0, -1, 1f))
            if (chunk.size > 1) {
                row.addView(engineCard(chunk[1], engine), LinearLayout.LayoutParams(0, -1, 1f).apply { marginStart = k.dp(10) })
            } else {
                // A lone last card gets an empty spacer with the same weight, so it stays half
                // width instead of stretching across the row.
                row.addView(View(h.act), LinearLayout.LayoutParams(0, 1, 1f).apply { marginStart = k.dp(10) })
            }
            row.layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(10) }
            add(row)
        }
        // Adds nothing when no schema engine has the saved id.
        all.firstOrNull { it.optString("id") == engine }?.let { e ->
            add(k.muted(T(e.optString("about")), true).apply {
                setPadding(k.dp(4), k.dp(12), k.dp(4), 0)
            })
        }

        if (engine == "local") {
            (localBox.parent as? ViewGroup)?.removeView(localBox)
            add(localBox.apply {
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(12) }
            })
            // Clearing the cache makes the next showLocal result differ from it, so the box is
            // redrawn after being re-added.
            localState = null
            showLocal()
        }

        // The key and text fields the schema adds are moved into one card.
        val fields = k.column()
        // Every child that configItems appends after this count belongs to the engine fields, so
        // the range from..childCount captures exactly those views.
        val from = view.childCount
        configItems("engine_fields", { it.optString("kind") in listOf("password", "text") })
        val moved = (from until view.childCount).map { view.getChildAt(it) }
        if (moved.isNotEmpty()) {
            // All moved views leave the panel before any is added to the card, because a view
            // cannot be added while it still has a parent.
            for (v in moved) view.removeView(v)
            for (v in moved) fields.addView(v)
            fields.addView(k.muted(T("Keys are saved only on this phone, in the app's settings."), true).apply {
                setPadding(0, k.dp(10), 0, 0)
            })
            add(k.box(14, fields).apply {
                setPadding(k.dp(16), k.dp(4), k.dp(16), k.dp(14))
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(16) }
            })
        }
    }

    /**
     * Reads the download state and failure text inside h.io and draws only inside h.ui. A language
     * code missing from the list is shown as the code itself.
     */
    private fun showLocal() {
        val code = cfg.str("target_lang", "ar")
        val name = App.core.languages().firstOrNull { it.code == code }?.name ?: code
        h.io {
            val state = MlTranslate.state(code)
            val failure = MlTranslate.failure(code)
            h.ui {
                val now = Triple(code, state, failure)
                // Triple compares by value, so polls from tick() that find the same code, state
                // and failure leave the box untouched.
                if (now == localState) return@ui
                localState = now
                localBox.removeAllViews()
                // Built as a lambda so FAILED and MISSING each get a fresh button. The click
                // starts the download, redraws at once, and redraws again when the download
                // callback fires.
                val download = {
                    k.button(T("Download {lang}", "lang" to name), true) {
                        MlTranslate.startDownload(code) { h.ui { showLocal() } }
                        showLocal()
                    }.apply {
                        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(10) }
                    }
                }
                when (state) {
                    MlTranslate.State.UNSUPPORTED -> localBox.addView(
                        k.callout(T("The free local translator has no {lang}: choose another translation service.", "lang" to name), k.warn)
                    )
                    MlTranslate.State.READY -> localBox.addView(k.row(arrayOf<View>(
                        k.icon(R.drawable.ic_check, k.ok, 20),
                        k.grow(k.text(T("{lang} is on this phone: it translates offline.", "lang" to name), k.base - 0.5f, k.ok, k.bold)),
                    ), 10).apply {
                        // Keeps the RGB bits of k.ok and replaces its alpha byte with 0x1a, giving
                        // a faint tint of the same color.
                        background = k.round(k.ok and 0xffffff or 0x1a000000, 14)
                        setPadding(k.dp(14), k.dp(12), k.dp(14), k.dp(12))
                    })
                    MlTranslate.State.DOWNLOADING -> localBox.addView(k.row(arrayOf<View>(
                        ProgressBar(h.act).apply { layoutParams = LinearLayout.LayoutParams(k.dp(22), k.dp(22)) },
                        k.grow(k.text(T("Downloading {lang} for the free local translator…", "lang" to name), k.base - 0.5f, k.text, k.bold)),
                    ), 12).apply {
                        background = k.round(k.panel2, 14)
                        setPadding(k.dp(14), k.dp(12), k.dp(14), k.dp(12))
                    })
                    MlTranslate.State.FAILED -> {
                        localBox.addView(k.callout(T("{lang} couldn't be downloaded: {e}", "lang" to name, "e" to (failure ?: "")), k.err))
                        localBox.addView(download())
                    }
                    MlTranslate.State.MISSING -> localBox.addView(download())
                }
            }
        }
    }

    /**
     * Builds one engine card, highlighted when its id equals the saved engine.
     */
    private fun engineCard(e: JSONObject, engine: String): View {
        val engineId = e.optString("id")
        val sel = engineId == engine
        val dot = View(h.act)
        dot.background = if (sel) k.sunset(999) else k.round(0, 999, k.muted, 1.5)
        dot.layoutParams = LinearLayout.LayoutParams(k.dp(22), k.dp(22))
        val badge = k.text(T(e.optString("badge")), k.base - 1.5f, if (sel) k.orange else k.muted, if (sel) k.bold else k.regular)
        return k.row(arrayOf<View>(
            k.grow(k.column(k.text(T(e.optString("name")), k.base + 0.5f, k.text, k.bold), badge)),
            dot,
        ), 10).apply {
            background = if (sel) k.round(k.panel2, 18, k.accentUi, 2) else k.round(k.panel, 18, k.line)
            setPadding(k.dp(14), k.dp(12), k.dp(14), k.dp(12))
            minimumHeight = k.dp(70)
            isClickable = true
            setOnClickListener {
                // Choosing the local engine also starts the model download for the current target
                // language. Its completion redraws the status only while part is "service".
                cfg.put("engine", engineId)
                if (engineId == "local") {
                    MlTranslate.startDownload(cfg.str("target_lang", "ar")) {
                        h.ui { if (part == "service") showLocal() }
                    }
                }
                refresh()
            }
        }
    }

    /**
     * Shows a language select, then each engine field that is not a key or text field and whose
     * condition holds.
     */
    private fun modelPart(langs: List<Language>) {
        add(k.section(T("Language")))
        add(k.select(langs.map {
            it.code to (if (it.english.isNotEmpty() && it.english != it.name) it.english + " — " + it.name else it.name)
        }, cfg.str("target_lang", "ar"), T("Language")) { c ->
            cfg.put("target_lang", c, true); refresh()
        })

        var shown = false
        for (f in Schema.items("engine_fields")) {
            val kind = f.optString("kind")
            if (kind == "password" || kind == "text") continue   // handled in Service
            // The field is skipped whenever Schema.holds returns false for its "when" array. The
            // lambda gives holds a key's saved value, or that field's schema default when nothing
            // is saved.
            if (!Schema.holds(f.optJSONArray("when")) { key -> cfg.value(key) ?: Schema.item("engine_fields", key)?.opt("default") }) continue
            val fieldKey = f.optString("key")
            // The saved value wins over the schema default, and an empty string covers both being
            // absent.
            val d = cfg.value(fieldKey) ?: f.opt("default") ?: ""
            val v = d.toString()
            shown = true
            // The "_model" suffix is checked before the kind, so a select whose key ends in
            // "_model" gets cards, not chips.
            when {
                // Model choices show as cards with the value as the title.
                fieldKey.endsWith("_model") -> {
                    add(k.section(T(f.optString("label"))))
                    add(modelCards(Schema.options(f.optJSONArray("options")), v) {
                        cfg.put(fieldKey, it); refresh()
                    })
                }
                kind == "select" -> {
                    add(k.section(T(f.optString("label"))))
                    add(chips(Schema.options(f.optJSONArray("options")), v) {
                        cfg.put(fieldKey, it); refresh()
                    })
                }
                else -> add(k.item(f, { cfg.value(it) }) { key, x -> cfg.put(key, x) })
            }
        }
        // This callout is shown only when the loop passed no field.
        if (!shown) add(k.callout(T("This service has no model or style to choose."))
            .apply { layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(16) } })
    }

    /** Model choices as large equal cards: the ID is the title, and the second
     *  line says what that model is for. */
    private fun modelCards(options: List<Pair<String, String>>, current: String, onPick: (String) -> Unit): View {
        // Every card has weight 1 and width 0, so cards share the row equally, and only cards
        // after the first get a start margin.
        val row = LinearLayout(h.act).apply { orientation = LinearLayout.HORIZONTAL }
        options.forEachIndexed { i, (value, label) ->
            val sel = value == current
            // Splits labels like "m1 — fast" into title "m1" and line "fast". A label without " —
            // " becomes the whole title with an empty second line.
            val id = label.substringBefore(" — ")
            val use = label.substringAfter(" — ", "")
            val card = k.column(
                // The model ID keeps its spelling: pinned LTR inside the RTL card.
                k.text(id, k.base, k.text, k.heavy).apply {
                    gravity = Gravity.CENTER
                    textDirection = View.TEXT_DIRECTION_LTR
                },
                k.text(use, k.base - 2f, if (sel) k.orange else k.muted, if (sel) k.bold else k.regular).apply {
                    gravity = Gravity.CENTER; setPadding(0, k.dp(4), 0, 0)
                },
            ).apply {
                gravity = Gravity.CENTER
                background = if (sel) k.round(k.panel2, 18, k.accentUi, 2) else k.round(k.panel, 18, k.line)
                setPadding(k.dp(8), k.dp(14), k.dp(8), k.dp(14))
                isClickable = true
                // Tapping the already selected card does nothing, so no redundant refresh happens.
                setOnClickListener { if (!sel) onPick(value) }
            }
            row.addView(card, LinearLayout.LayoutParams(0, -1, 1f).apply { if (i > 0) marginStart = k.dp(8) })
        }
        return row
    }

    /** A horizontally scrolling row of the schema's choices. */
    private fun chips(options: List<Pair<String, String>>, current: String, onPick: (String) -> Unit): View {
        // Chips are added one by one to an initially empty row, and the selected one gets white
        // text.
        val row = k.row(emptyArray(), 8)
        for ((value, label) in options) {
            val sel = value == current
            row.addView(k.text(label, k.base, if (sel) Color.WHITE else k.text, k.bold).apply {
                background = if (sel) k.sunset(999) else k.round(k.panel, 999, k.line)
                setPadding(k.dp(18), k.dp(12), k.dp(18), k.dp(12))
                isClickable = true
                setOnClickListener { if (!sel) onPick(value) }
            })
        }
        return k.hscroll(row)
    }

    /**
     * memStats is re-attached like localBox. Resetting ticks to 0 makes the tick() call at the end
     * fetch stats when the memory part is showing.
     */
    private fun memoryPart() {
        add(k.section(T("Translation memory")))
        add(k.muted(T("Remembers every translated line and reuses it instantly the next time it appears — no translator call, and no waiting for the line to settle."), wrap = true))
        (memStats.parent as? ViewGroup)?.removeView(memStats)
        add(memStats.apply { layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(12) } })
        add(k.button(T("Clear memory"), danger = true, iconRes = R.drawable.ic_trash) {
            k.ask(T("Forget all remembered translations?"), T("Clear memory")) {
                h.io {   // a real DB wipe -- never on the UI thread
                    // A false result shows the message in memStats; true triggers a stats reload
                    // through tick().
                    val ok = App.core.memoryClear()
                    h.ui {
                        if (!ok) {
                            memStats.text = T("Not in the phone app yet: coming with an update.")
                        } else {
                            tick()
                        }
                    }
                }
            }
        }.apply { layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(12) } })
        ticks = 0
        tick()
    }

    override fun tick() {
        // Polls the local translator only while its status box is attached and the local engine is
        // selected.
        if (part == "service" && cfg.str("engine", "local") == "local" && localBox.parent != null) showLocal()
        // The memory stats refresh on every second tick.
        if (part == "memory" && ticks++ % 2 == 0) {
            h.io {
                // An unparsable reply becomes an empty object. optInt then yields 0, which gives
                // "0 remembered line(s)" and the no-lines row.
                val m = try { JSONObject(App.core.memoryStatsJson()) } catch (e: Exception) { JSONObject() }
                val p = try { JSONObject(App.core.perfJson()) } catch (e: Exception) { JSONObject() }
                h.ui { memStats.text = memoryText(m, p) }
            }
        }
    }

    private fun memoryText(m: JSONObject, p: JSONObject): String {
        val rows = mutableListOf(T("{n} remembered line(s)", "n" to m.optInt("entries")))
        val hits = m.optInt("hits"); val misses = m.optInt("misses")
        val tot = hits + misses
        if (tot > 0) {
            // For example, 3 hits and 1 miss give round(300.0 / 4) = 75%.
            rows.add(T("This session: {hits} from memory, {misses} translated ({rate}% hits)",
                "hits" to hits, "misses" to misses, "rate" to Math.round(hits * 100.0 / tot)))
            // "Ready after the English": from the moment the English is on
            // screen to when its translation appears, per source.
            val hitPart = if (hits > 0) "${Math.round(m.optDouble("avg_hit_ms"))} ms" else "—"
            val missPart = if (misses > 0) "${Math.round(m.optDouble("avg_miss_ms"))} ms" else "—"
            rows.add(T("Translation ready after the English appeared: memory {a} · translator {b}",
                "a" to hitPart, "b" to missPart))
        } else rows.add(T("No lines seen yet this session."))
        // The last-minute rows appear only when the perf reply has a "read" object. The ms helper
        // turns each missing section into a dash.
        val read = p.optJSONObject("read")
        if (read != null) {
            fun ms(o: JSONObject?) = o?.let { "${it.optInt("avg")} ms" } ?: "—"
            rows.add(T("Last minute: reading {read} per pass · translating {tr} · translation ready {ready} after the English (slowest {max})",
                "read" to ms(read),
                "tr" to ms(p.optJSONObject("translate")),
                "ready" to ms(p.optJSONObject("ready")),
                "max" to (p.optJSONObject("ready")?.let { "${it.optInt("max")} ms" } ?: "—")))
            rows.add(T("Running for {m} min", "m" to p.optInt("minutes")))
        }
        // Each row becomes its own line of the single memStats text.
        return rows.joinToString("\n")
    }
}
