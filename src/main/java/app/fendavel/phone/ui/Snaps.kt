/*
 * Turns a captured screen frame into a translated picture that the user can view or store. take
 * reads the reader's last frame, calls the core off the UI thread and hands back parsed JSON. got
 * builds a one-line verdict from that JSON, can open show, and may auto-save. show and got both
 * call draw, which decodes the base64 picture and, when there is no proxy-rendered image, paints
 * each text block over it. draw uses words to split the text into coloured atoms and layout to
 * wrap and shrink them, and save writes any resulting bitmap into the shared gallery as a PNG.
 */
package app.fendavel.phone.ui

import android.app.Dialog
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.provider.MediaStore
import android.util.Base64
import android.view.Gravity
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import app.fendavel.phone.App
import java.util.Locale
import kotlin.math.max
import org.json.JSONObject

// Screen-translation snapshots: takes one off the main thread, renders the translated
// picture on-device, shows it in a full-screen dialog and saves it to the gallery.
object Snaps {

    /**
     * Grab the last screen frame, send it for OCR+translation, and deliver the decoded
     * snap object (or an error string) back on the UI thread via [done]. Runs the
     * blocking bridge call on the IO executor.
     */
    fun take(h: Host, done: (JSONObject?, String?) -> Unit) {
        // Nothing has been captured yet when the reader or its last frame is null. The callback
        // then fires synchronously on the caller's thread, not through h.ui.
        val frame = App.reader?.last
        if (frame == null) {
            done(null, T("No picture yet"))
            return
        }
        h.io {
            var result: JSONObject? = null
            var error: String? = null
            try {
                // The frame's three parts are passed through unchanged. A null reply is kept as a
                // null result, not as an error.
                val raw = App.core.takeSnapshot(frame.first, frame.second, frame.third)
                result = if (raw != null) JSONObject(raw) else null
            } catch (e: Exception) {
                error = e.message ?: e.toString()
            }
            // An exception message takes precedence; with no exception, a null result still
            // produces the not-yet-available message. So done always receives exactly one non-null
            // argument, either the result or the error.
            h.ui { done(result, error ?: if (result == null) T("Not in the phone app yet: coming with an update.") else null) }
        }
    }

    /**
     * Languages whose line atoms draw paints in reverse order and right-aligns when wrapped.
     */
    private val RTL = setOf("ar", "ur", "fa")
    private const val TIGHT = "\u2060"   // word-joiner: never wrap-start, no space before
    // CJK code units -> each glyph its own token (full-width spaces / punctuation too),
    // so CJK lines can wrap. Everything outside this class stays whitespace-delimited.
    private val CJK = Regex("[\\u3000-\\u30ff\\u4e00-\\u9fff\\uff00-\\uffef]|[^\\u3000-\\u30ff\\u4e00-\\u9fff\\uff00-\\uffef]+")

    // Decode a snap image data-URL (or bare base64) into a mutable Bitmap, else null.
    private fun picture(dataUrl: String): Bitmap? = try {
        // substringAfter returns the whole string when the marker is missing, so bare base64 works
        // too. The copy makes the bitmap mutable, which Canvas requires.
        val b64 = dataUrl.substringAfter("base64,")
        val bytes = Base64.decode(b64, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.copy(Bitmap.Config.ARGB_8888, true)
    } catch (e: Exception) { null }

    /**
     * Paint the snap into a mutable copy of its picture. translated=true wipes each
     * text block (solid fill or blurred backdrop, per [style]) and fits the translated
     * words into the block rect with word wrap, shrink-to-fit, and per-word inline
     * color. If the proxy already returned a rendered translated_image it is used
     * directly. Returns null if there is no picture.
     */
    fun draw(k: Kit, snap: JSONObject, translated: Boolean, style: String): Bitmap? {
        val rendered = snap.optString("translated_image")
        // A translated request prefers the proxy image and falls back to the original picture,
        // which is then painted over below.
        val src = if (translated) (if (rendered.isNotEmpty()) rendered else snap.optString("image"))
                  else snap.optString("image")
        val bmp = picture(src) ?: return null
        if (!translated || rendered.isNotEmpty()) return bmp   // original, or proxy-rendered

        val W = bmp.width.toFloat(); val H = bmp.height.toFloat()
        val canvas = Canvas(bmp)
        val lang = snap.optString("lang")
        val rtl = lang in RTL
        // Blurred backdrop: the picture scaled down 24x and back up; none for the solid style.
        val blurBg = if (style == "solid") null else Bitmap.createScaledBitmap(
            Bitmap.createScaledBitmap(bmp, (W / 24f).toInt().coerceAtLeast(1), (H / 24f).toInt().coerceAtLeast(1), true),
            bmp.width, bmp.height, true)
        // One fill Paint is reused for every block; its colour and alpha are reset per block.
        val fill = Paint(Paint.ANTI_ALIAS_FLAG)
        // The text size on tp is not set here. layout writes it on each attempt, and the rest of
        // the loop reads whatever size layout left behind.
        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = k.font("Tajawal-Bold.ttf") }

        snap.optJSONArray("blocks")?.let { blocks ->
            for (bi in 0 until blocks.length()) {
                val block = blocks.getJSONObject(bi)
                val segs = words(block)
                if (segs.isEmpty()) continue
                val rect = block.optJSONArray("rect") ?: continue
                // line_h and rect are fractions of the picture. For example, line_h 0.03 on a
                // 2400px-tall picture gives 72px, and pad is then max(3, 72*0.28) = 20.16px around
                // the rect.
                val lineH = block.optDouble("line_h", 0.03)
                val fontPx = max(8f, (lineH * H).toFloat())
                val pad = max(3f, fontPx * 0.28f)
                val bx = (rect.optDouble(0) * W).toFloat() - pad
                val by = (rect.optDouble(1) * H).toFloat() - pad
                val right = ((rect.optDouble(0) + rect.optDouble(2)) * W).toFloat() + pad
                val bottom = ((rect.optDouble(1) + rect.optDouble(3)) * H).toFloat() + pad
                val outer = RectF(bx, by, right, bottom)
                // The block background defaults to black when bg is missing.
                val bg = Kit.parse(block.optString("bg", "#000000"))
                // Clipping to the padded rect keeps the full-size blurred backdrop inside this
                // block. restore drops the clip before the text is drawn.
                canvas.save()
                canvas.clipRect(outer)
                // With the blur style the backdrop shows through a tint at alpha 209 of 255, about
                // 82%. The solid style paints the background colour fully opaque.
                if (blurBg != null) { canvas.drawBitmap(blurBg, 0f, 0f, null); fill.color = bg; fill.alpha = 209 }
                else { fill.color = bg; fill.alpha = 255 }
                canvas.drawRoundRect(outer, Math.min(8f, pad), Math.min(8f, pad), fill)
                canvas.restore()
                // Fit inside the block (tight box) with just a small safety margin.
                val box = RectF(outer.left + pad * 0.4f, outer.top + pad * 0.3f, outer.right - pad * 0.4f, outer.bottom - pad * 0.3f)
                // The first try is 95% of the block's line height. A null (start already below
                // 7px) skips the block's text but keeps its wiped background.
                val lines = layout(tp, segs, box, fontPx * 0.95f) ?: continue
                // Each line advances by 1.28 times the final text size, the same factor layout
                // uses. startY centres the whole stack in box, with y marking each line's middle.
                val bh = lines.size * tp.textSize * 1.28f
                val startY = box.top + (box.height() - bh) / 2f + tp.textSize * 1.28f / 2f
                // Metrics and the space width are read only after layout has fixed the text size.
                val fm = tp.fontMetrics
                val sp = tp.measureText(" ")
                var y = startY
                for (line in lines) {
                    // Rendered line width is the atom widths plus one space before every atom
                    // except the first and those carrying the word-joiner, matching the gap rule
                    // in layout.
                    val lineWidth = line.sumOf { tp.measureText(it.first).toDouble() }.toFloat() + sp * line.drop(1).count { !it.first.startsWith(TIGHT) }
                    // Centred blocks centre each line. Right-to-left text is right-aligned only
                    // when it wraps to more than one line; otherwise lines start at the left edge.
                    var x = when {
                        block.optString("align") == "center" -> box.left + (box.width() - lineWidth) / 2f
                        rtl && lines.size > 1 -> box.right - lineWidth
                        else -> box.left
                    }
                    // For right-to-left languages the atoms of a line are drawn in reverse order,
                    // while x still advances rightward.
                    val order = if (rtl) line.reversed() else line
                    for ((i, seg) in order.withIndex()) {
                        val (text, color) = seg
                        if (i > 0 && !text.startsWith(TIGHT)) x += tp.measureText(" ")
                        tp.color = color
                        val onLight = light(color)
                        // The shadow contrasts with the text: light text gets a dark halo, dark
                        // text a light one, with a radius of 18% of the size.
                        tp.setShadowLayer(tp.textSize * 0.18f, 0f, 0f, if (onLight) 0xA6000000.toInt() else 0x8CFFFFFF.toInt())
                        // drawText takes a baseline, so subtracting the average of ascent
                        // (negative) and descent centres the glyphs on y.
                        canvas.drawText(text, x, y - (fm.ascent + fm.descent) / 2f, tp)
                        x += tp.measureText(text)
                    }
                    y += tp.textSize * 1.28f
                }
            }
            // The scaled backdrop is released after all blocks are painted; bmp itself goes back
            // to the caller.
            if (blurBg != null) blurBg.recycle()
        }
        return bmp
    }

    // Per-word {text, color} runs for a block (wrap on whitespace preserving per-inline color).
    private fun words(b: JSONObject): List<Pair<String, Int>> {
        val out = ArrayList<Pair<String, Int>>()
        // Runs whose kind is not a recognised colour fall back to the block's fg, which is white
        // by default.
        val fg = Kit.parse(b.optString("fg", "#ffffff"))
        val segs = b.optJSONArray("segs") ?: return out
        for (i in 0 until segs.length()) {
            // Each seg is a [text, kind] array; entries that are not arrays are skipped.
            val s = segs.optJSONArray(i) ?: continue
            val text = s.optString(0); val kind = s.optString(1)
            if (kind.startsWith("icon:")) continue   // icons are pixels, not in translated text
            val color = when {
                kind.matches(Regex("^#[0-9a-fA-F]{6}$")) -> Kit.parse(kind)   // plain "#rrggbb"
                kind.matches(Regex("^name:#[0-9a-fA-F]{6}$")) -> Kit.parse(kind.substring(5))  // named color: strip the prefix
                else -> fg
            }
            // Split each whitespace token into 1 or more atoms: space-delimited tokens
            // stay whole, CJK splits to one glyph per atom so it can wrap. draw() adds a
            // single space between atoms; the TIGHT word-joiner keeps glyphs that came
            // from one token contiguous (no space before, no wrap-break).
            for (tok in text.split(Regex("\\s+")).filter { it.isNotEmpty() }) {
                // For example, the token "abc日本" yields "abc", then the word-joiner plus each CJK
                // glyph. Only the first atom of a token gets a space in front of it.
                CJK.findAll(tok).forEachIndexed { ai, m ->
                    val atom = if (ai > 0) TIGHT + m.value else m.value
                    out.add(atom to color)
                }
            }
        }
        // The list is empty when the block has no segs or only icons, and draw then skips the
        // block entirely.
        return out
    }

    // Greedy word-wrap with shrink-to-fit: the size drops by 8% until every word fits
    // the width and the lines fit the height; once the next size would fall below 7px
    // the current layout is used anyway. Null only if [start] is already below 7px.
    private fun layout(p: Paint, words: List<Pair<String, Int>>, box: RectF, start: Float): List<List<Pair<String, Int>>>? {
        // Each pass rebuilds all lines at size px. p.textSize is left at the last size tried,
        // which draw then uses.
        var px = start
        while (px >= 7f) {
            p.textSize = px
            val sp = p.measureText(" ")
            val lines = ArrayList<List<Pair<String, Int>>>()
            var line = ArrayList<Pair<String, Int>>(); var lineWidth = 0f; var fits = true
            for (sw in words) {
                // Word-joiner atoms are measured with no preceding space.
                val ww = p.measureText(sw.first); var gap = if (sw.first.startsWith(TIGHT)) 0f else sp
                // Greedy break: an atom moves to a new line when adding it would overflow, but
                // never from an empty line. An over-wide atom therefore gets a line of its own.
                if (line.isNotEmpty() && lineWidth + gap + ww > box.width()) { lines.add(line); line = ArrayList(); lineWidth = 0f }
                // An atom more than 2% wider than the box marks this size as failing, even though
                // it is still placed.
                if (ww > box.width() * 1.02f) fits = false
                // The first atom on a line has no leading gap.
                if (line.isEmpty()) gap = 0f
                lineWidth += gap + ww
                line.add(sw)
            }
            if (line.isNotEmpty()) lines.add(line)
            // The height check accepts lines totalling up to 125% of the box height, at 1.28 px of
            // height per px of size. For example, a start of 20px tries 20, 18.4, 16.93 and so on.
            if (fits && lines.size * px * 1.28f <= box.height() * 1.25f) return lines
            px *= 0.92f
            // Below 7px the last overflowing layout is returned rather than null.
            if (px < 7f) return lines
        }
        // Reached only when start itself is under 7px.
        return null
    }

    /**
     * A weighted brightness (0.299, 0.587, 0.114) above 140 counts as light. White gives 255; pure
     * red (255,0,0) gives about 76, so it counts as dark.
     */
    private fun light(c: Int) = (Color.red(c) * 0.299 + Color.green(c) * 0.587 + Color.blue(c) * 0.114) > 140

    /** Full-screen dialog showing a taken snap, with Original/Translated toggle, Save and Close. */
    fun show(h: Host, snap: JSONObject, info: String) {
        val k = h.k
        // The style defaults to blur; any value other than solid gets the blurred backdrop.
        val style = h.cfg.str("snap_style", "blur")
        val dlg = Dialog(h.act, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = ImageView(h.act).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        // Both locals are shared by the closures below and written only from the click handler and
        // the h.ui callback.
        var showTranslated = true
        var current: Bitmap? = null

        // Every call redraws from the original picture in the background. current changes only
        // when the bitmap arrives, and a null from draw clears the view.
        fun redraw() {
            h.io {
                val bmp = draw(k, snap, showTranslated, style)
                h.ui { current = bmp; view.setImageBitmap(bmp) }
            }
        }

        // The dialog starts in translated mode, so the button names the view it switches to.
        val toggle = k.button(T("Original")) {}
        toggle.setOnClickListener {
            showTranslated = !showTranslated
            toggle.text = if (showTranslated) T("Original") else T("Translated")
            redraw()
        }
        val bar = k.row(
            k.grow(k.text(info, k.base - 1.5f, Color.WHITE)),
            toggle,
            k.button(T("Save"), primary = true) {
                // Save does nothing until the first redraw has delivered a bitmap.
                val bmp = current ?: return@button
                h.io {
                    // The file is tagged with the target language or "original", taken from the
                    // mode at the time of the tap.
                    val path = save(h, bmp, snap.optString("id"), if (showTranslated) snap.optString("lang") else "original")
                    h.ui { Toast.makeText(h.act, if (path != null) T("Saved {file}", "file" to path) else T("Save failed"), Toast.LENGTH_SHORT).show() }
                }
            },
            k.button(T("Close")) { dlg.dismiss() },
            gap = 8,
        ).apply { setPadding(k.dp(12), k.dp(8), k.dp(12), k.dp(8)); setBackgroundColor(0xCC000000.toInt()) }
        // The image fills the screen, with the control bar overlaid at the bottom.
        val stack = FrameLayout(h.act).apply {
            setBackgroundColor(Color.BLACK)
            addView(view, FrameLayout.LayoutParams(-1, -1))
            addView(bar, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        }
        dlg.setContentView(stack)
        dlg.window?.setLayout(-1, -1)
        redraw()   // translated paint (default state), off-thread
        // The dialog appears at once; the image fills in when the background draw completes.
        dlg.show()
    }

    /** Save the snap image to the gallery via MediaStore; returns its relative path or null. */
    fun save(h: Host, bmp: Bitmap, id: String, lang: String): String? {
        // Below Android 10 nothing is written and null is returned, since RELATIVE_PATH needs that
        // API level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        // For example, id 42 in Spanish yields snapshot-42-es.png. An empty id is replaced by the
        // current time in milliseconds.
        val name = "snapshot-" + (id.ifEmpty { System.currentTimeMillis().toString() }) + "-" + lang + ".png"
        val cv = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/Snapbook")
        }
        return try {
            // A null insert or any exception gives null. The returned path is built from the name,
            // not read back from the store.
            val uri = h.act.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv) ?: return null
            h.act.contentResolver.openOutputStream(uri)?.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            "Pictures/Snapbook/$name"
        } catch (e: Exception) { null }
    }

    /**
     * Verdict string for a taken snap: proxy-rendered translation, on-device block
     * translation, or nothing-found. [open] also opens the snap dialog.
     */
    fun got(h: Host, snap: JSONObject, open: Boolean = true): String {
        val blocks = snap.optJSONArray("blocks")?.length() ?: 0
        // A missing ms makes optDouble return NaN, so the shown time would read NaN.
        val secs = snap.optDouble("ms") / 1000.0
        val svc = Schema.engineName(snap.optString("service"))
        val context = snap.optString("translated_image")
        val seconds = "%.1f".format(Locale.ROOT, secs)
        // A proxy-rendered image wins over a block count; with neither, the not-found text is
        // used.
        val verdict = when {
            context.isNotEmpty() -> T("Translated by {service} in {s} s", "service" to svc, "s" to seconds)
            blocks > 0 -> T("{n} text block(s) translated by {service} in {s} s", "n" to blocks, "service" to svc, "s" to seconds)
            else -> T("No text found on the picture.")
        }
        if (open) show(h, snap, verdict)
        // Auto-save is on by default and runs whether or not the dialog opens.
        if (h.cfg.bool("snap_save", true)) {
            // Auto-save the on-device rendered translation when the proxy sent no rendered image.
            val rendered = snap.optString("translated_image")
            if (rendered.isEmpty() && blocks > 0) {
                h.io {
                    // This paints its own bitmap, separate from the dialog's, using the configured
                    // style.
                    val bmp = draw(h.k, snap, true, h.cfg.str("snap_style", "blur"))
                    if (bmp != null) save(h, bmp, snap.optString("id"), snap.optString("lang"))
                }
            }
        }
        // The verdict is returned even when the dialog also displays it.
        return verdict
    }

}
