/*
 * Renders a 16:9 preview of the configured areas and edits them by touch. For each listed area,
 * onDraw maps the normalized x/y/w/h zone to view pixels. It derives the text band from the
 * placement with rectFor and alignOf, then draws the styled text from design pixels scaled to a
 * 1080-high canvas. In edit mode, ACTION_DOWN picks the target and stores it in the drag fields,
 * ACTION_MOVE writes the new geometry into that area's JSONObject, and ACTION_UP clears it. While
 * overVideo is set, every paint re-reads VideoOut.drawing and schedules another paint, and
 * videoChanged reports each flip.
 */
package app.fendavel.phone.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.view.MotionEvent
import android.view.View
import app.fendavel.phone.ps.VideoOut
import org.json.JSONObject
import kotlin.math.ceil
import kotlin.math.max

/** Preview of the overlay's areas and their styled text: draws each area's
 *  text block (plate, outline, text) in design px scaled to this view, and
 *  lets the areas and their text bands be moved and resized by touch. */
class PreviewView(private val k: Kit, private val cfg: Cfg) : View(k.ctx) {

    /** fallback text line for areas without an entry in [shown] */
    var sample: String? = null
        set(v) { field = v; invalidate() }
    /** id of the currently selected area */
    var selected: String? = null
    /** bare picture drawn behind the areas; null = plain stage */
    var picture: Bitmap? = null
        set(v) { field = v; invalidate() }

    companion object {
        /**
         * Colour for band outlines, the faint selected-band fill, band resize handles and the
         * badge plate.
         */
        const val BLUE = -10635547
        /** how often paint re-checks the video state while over video */
        const val VIDEO_CHECK_MS = 400L

        /** the text band rect for an area's placement inside a cw x ch canvas */
        fun rectFor(placement: String, r: RectF, cw: Float, ch: Float,
                    a: JSONObject): RectF {
            // A custom band stores its own fractions of the canvas: width and height default to
            // 0.30 and 0.20, are kept between 20 px and the canvas size, and the origin is clamped
            // so the band stays inside. Example on 1920 wide: out_w 0.30 gives 576, and out_x 0.9
            // gives 1728, clamped to 1344.
            if (placement == "custom") {
                val w = (a.optDouble("out_w", 0.30) * cw).toFloat().coerceAtLeast(20f).coerceAtMost(cw)
                val h = (a.optDouble("out_h", 0.20) * ch).toFloat().coerceAtLeast(20f).coerceAtMost(ch)
                val x = (a.optDouble("out_x") * cw).toFloat().coerceIn(0f, cw - w)
                val y = (a.optDouble("out_y") * ch).toFloat().coerceIn(0f, ch - h)
                return RectF(x, y, x + w, y + h)
            }
            if (placement == "under_text" || placement == "above_text") {
                // The band is the zone height plus 40% of the canvas height, truncated to an int.
                // With ch 1080 and a 200 px zone that is 632 px: under_text starts at the zone top
                // and grows down, while above_text ends at the zone bottom and grows up.
                val h = (r.height() + (0.40f * ch).toInt()).coerceAtMost(ch)
                val w = r.width().coerceAtLeast(50f).coerceAtMost(cw)
                val left = r.left.coerceIn(0f, cw - w)
                val top = if (placement == "under_text") r.top
                          else r.bottom - h
                return RectF(left, top.coerceIn(0f, ch - h), left + w,
                             top.coerceIn(0f, ch - h) + h)
            }
            // Preset bands are 40% of the height; left and right bands are also 35% of the width,
            // and the others take the zone width. Any unrecognised placement, including "above",
            // sits above the zone.
            val bh = (0.40f * ch).toInt()
            val bw = (0.35f * cw).toInt()
            val (x, y, w, h) = when (placement) {
                "right" -> arrayOf(r.right, r.top, bw.toFloat(), bh.toFloat())
                "left" -> arrayOf(r.left - bw, r.top, bw.toFloat(), bh.toFloat())
                "over" -> arrayOf(r.left, r.bottom - bh, r.width(), bh.toFloat())
                "below" -> arrayOf(r.left, r.bottom, r.width(), bh.toFloat())
                else -> arrayOf(r.left, r.top - bh, r.width(), bh.toFloat())
            }
            // The band is at least 50 px per side and is then pushed back inside the canvas.
            // Example: a right band at r.right 1600 with bw 672 on 1920 gets nx 1248.
            val ww = w.coerceAtLeast(50f).coerceAtMost(cw)
            val hh = h.coerceAtLeast(50f).coerceAtMost(ch)
            val nx = x.coerceIn(0f, cw - ww)
            val ny = y.coerceIn(0f, ch - hh)
            return RectF(nx, ny, nx + ww, ny + hh)
        }

        /**
         * Returns vertical to horizontal alignment, which drawText turns into the plate position
         * inside the band.
         */
        fun alignOf(placement: String, a: JSONObject): Pair<String, String> {
            if (placement == "under_text") return "top" to "left"
            if (placement == "above_text") return "bottom" to "center"
            if (placement == "custom") {
                val v = a.optString("out_valign").ifEmpty { "bottom" }
                val h = a.optString("out_halign").ifEmpty { "center" }
                return v to h
            }
            // free text_pos "V-H"; else the placement's default
            val parts = a.optString("text_pos").split("-")
            // A text_pos of "middle-right" gives ("middle","right"). A value with no dash, an
            // empty half or three parts falls through to the placement default.
            if (parts.size == 2 && parts[0].isNotEmpty() && parts[1].isNotEmpty())
                return parts[0] to parts[1]
            // Defaults: above and over bands anchor text at the bottom, and every other placement
            // anchors it at the top. Side bands align toward the zone.
            val v = if (placement == "above" || placement == "over") "bottom" else "top"
            val h = when (placement) {
                "left" -> "right"
                "right" -> "left"
                else -> "center"
            }
            return v to h
        }

        /** convert a preset placement to explicit normalized band coordinates
         *  and alignment, computed on a 1920x1080 canvas. No-op on custom. */
        fun toCustom(a: JSONObject) {
            // The area is mutated in place. The preset placement is read before "placement" is
            // overwritten, so rectFor and alignOf still see the preset.
            if (a.optString("placement") == "custom") return
            // The zone is taken to the same 1920x1080 design canvas that drawText's scale assumes,
            // so the stored fractions reproduce the preset band.
            val ra = RectF(
                (a.optDouble("x") * 1920).toFloat(),
                (a.optDouble("y") * 1080).toFloat(),
                ((a.optDouble("x") + a.optDouble("w")) * 1920).toFloat(),
                ((a.optDouble("y") + a.optDouble("h")) * 1080).toFloat())
            val r = rectFor(a.optString("placement"), ra, 1920f, 1080f, a)
            val (v, h) = alignOf(a.optString("placement"), a)
            // Rounds to four decimals, so 0.123456 becomes 0.1235.
            fun n(v: Float) = Math.round(v * 10000.0) / 10000.0
            a.put("out_x", n(r.left / 1920f))
             .put("out_y", n(r.top / 1080f))
             .put("out_w", n(r.width() / 1920f))
             .put("out_h", n(r.height() / 1080f))
             .put("out_valign", v).put("out_halign", h)
             .put("placement", "custom")
        }
    }
    var showAreas = true
        set(v) { field = v; invalidate() }
    /** writing direction for the laid-out text */
    var rtl = true

    /** text to draw per area id; an area without an entry shows [sample] */
    var shown: Map<String, String> = emptyMap()
        set(v) { field = v; invalidate() }

    /**
     * Dashed accent stroke for zone outlines; onDraw changes its alpha and width for each area.
     */
    private val box = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = k.accent; strokeWidth = k.dp(1.5f).toFloat()
        pathEffect = DashPathEffect(floatArrayOf(k.dp(5).toFloat(), k.dp(4).toFloat()), 0f) }
    /**
     * Shared by the picture, plates, handles and badges. Each use sets the colour first, and
     * translucent draws restore alpha to 255 because drawBitmap also applies this paint's alpha.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * StaticLayout keeps this paint, so style and colour changes made before layout.draw change
     * how the text is drawn; the outline pass depends on this.
     */
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val labelPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = k.dp(10).toFloat(); typeface = k.bold }
    private val bandPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = BLUE; pathEffect = DashPathEffect(floatArrayOf(k.dp(5).toFloat(), k.dp(4).toFloat()), 0f) }

    /**
     * The height follows the width at 16:9. If that exceeds the allowed height, the width is
     * derived from the height instead. Examples: a width of 1080 gives 1080x607, and a 500 px
     * limit gives 888x500.
     */
    override fun onMeasure(ws: Int, hs: Int) {
        val w = MeasureSpec.getSize(ws)
        val maxH = if (MeasureSpec.getMode(hs) == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE
        else MeasureSpec.getSize(hs)
        val h = w * 9 / 16
        if (h > maxH) setMeasuredDimension(maxH * 16 / 9, maxH) else setMeasuredDimension(w, h)
    }

    /** fps label drawn at the top right (null = hidden) */
    var fps: String? = null
    /** the real video may draw over this view: while it does, the stage and
        picture are not painted and paint keeps re-checking the state */
    var overVideo = false
    /** the video state seen by the last paint: videoChanged fires only on a change */
    private var lastVideo = false
    /** called (posted) when the video-over-view state flips */
    var videoChanged: ((Boolean) -> Unit)? = null
    private val frame = RectF()
    override fun onDraw(c: Canvas) {
        frame.set(0f, 0f, width.toFloat(), height.toFloat())
        // The video counts as drawing only when this view is flagged as overVideo and VideoOut
        // reports drawing.
        val ov = overVideo && VideoOut.drawing
        if (ov != lastVideo) {
            // The callback is posted, so it runs after this draw pass rather than inside it, and
            // it fires only when the state changes.
            lastVideo = ov; videoChanged?.let { post { it(ov) } }
        }
        // The stage colour and picture are skipped while the video is drawing.
        if (!ov) {
            c.drawColor(k.stage)
            picture?.let { c.drawBitmap(it, null, frame, fill) }
        }
        // Each paint schedules the next while overVideo is set, so a change in VideoOut.drawing
        // shows up within about 400 ms.
        if (overVideo) postInvalidateDelayed(VIDEO_CHECK_MS)
        val areas = cfg.areas()
        val style = cfg.style()
        // A locked config hides both resize handles; onTouchEvent refuses the same edits.
        val locked = cfg.locked()
        for (ai in 0 until areas.length()) {
            val a = areas.optJSONObject(ai) ?: continue
            // Unlisted areas are neither drawn nor hit-tested.
            if (a.optBoolean("unlisted")) continue
            val r = rectOf(a)
            val sel = a.optString("id") == selected
            val enabled = a.optBoolean("enabled", true)
            // the text band for this area's placement, in preview px
            val band = rectFor(a.optString("placement"), r, width.toFloat(), height.toFloat(), a)
            // Only enabled areas get a band outline. The selected one is opaque, thicker and
            // lightly filled, while the others are drawn at about 45% alpha.
            if (editAreas && enabled) {
                bandPaint.strokeWidth = k.dp(if (sel) 2f else 1.5f).toFloat()
                bandPaint.alpha = if (sel) 255 else 115
                if (sel) { // faint fill on the selected band
                    fill.color = BLUE; fill.alpha = 15
                    c.drawRect(band, fill); fill.alpha = 255
                }
                c.drawRect(band, bandPaint)
            }
            // Zone outlines and names are drawn for disabled areas too, dimmed to alpha 90.
            if (editAreas) {
                box.alpha = if (enabled) 255 else 90
                box.strokeWidth = k.dp(if (sel) 2.2f else 1.4f).toFloat()
                c.drawRect(r, box)
                labelPaint.color = k.accent
                // The label baseline is never above its own text size, so a zone touching the top
                // keeps its name visible.
                c.drawText(a.optString("name"), r.left + k.dp(3),
                           max(r.top - k.dp(4), labelPaint.textSize), labelPaint)
                // This dot sits on the zone's bottom-right corner, the point the touch code tests
                // against for a zone resize.
                if (sel && !locked) {
                    fill.color = k.accent
                    c.drawCircle(r.right, r.bottom, k.dp(7).toFloat(), fill)
                }
            }

            // text: the area's shown entry, else the sample line
            val zoned = shown[a.optString("id")]
            // With drawText off, shown entries are ignored and only sample is used. An empty shown
            // entry is not null, so it does not fall back to sample, and nothing is drawn.
            val line = (if (drawText) zoned else null)
                       ?: sample
            // disabled areas, and areas without a zone, draw no text
            if (!line.isNullOrEmpty() && enabled && !band.width().isNaN())
                // The text is fitted to the band computed above, which is the same rect bandOf
                // hit-tests.
                drawText(c, line, a, Cfg.styleOf(a, style), band)
            // badge naming the selected block on its band, plus the band's resize handle
            if (editAreas && enabled && sel) {
                // Badge text for the selected band, placed just above it by tag.
                tag(c, T("Translation · {name}", "name" to a.optString("name")), band)
                if (!locked) {
                    fill.color = BLUE
                    // This dot is the band resize corner that ACTION_DOWN looks for after the zone
                    // corner.
                    c.drawCircle(band.right, band.bottom, k.dp(7).toFloat(), fill)
                }
            }
        }
        fps?.let { f ->
            labelPaint.color = k.neon
            // Right-aligned with an 8 dp margin, with its baseline 16 dp from the top.
            c.drawText(f, width - labelPaint.measureText(f) - k.dp(8),
                       k.dp(16).toFloat(), labelPaint)
        }
    }

    /** draw the styled text block, fit to the band and aligned inside it */
    private fun drawText(c: Canvas, text: String, a: JSONObject, st: JSONObject, out: RectF) {
        // Design sizes are based on a 1080-high canvas. A preview 607 px high gives a scale of
        // 0.562, so a 26 px font becomes 14.6 px, with a floor of 7 dp.
        val scale = height / 1080f                // design px to preview px
        val size = st.optDouble("font_size", 26.0) * a.optDouble("font_scale", 1.0)
        textPaint.textSize = (size * scale).toFloat().coerceAtLeast(k.dp(7).toFloat())
        // The area's font family overrides the style's, and an empty value means the style's
        // family.
        val font = a.optString("font_family").ifEmpty { st.optString("font_family") }
        textPaint.typeface = fontFor(font, st.optBoolean("bold"))
        textPaint.color = Kit.parse(st.optString("text_color").ifEmpty { "#ffffff" })
        val pad = (st.optDouble("padding", 10.0) * scale).toFloat()
        val (v, h) = alignOf(a.optString("placement"), a)
        // The wrap width is the band width minus padding on both sides, never under 20 dp.
        val maxW = max(out.width() - 2 * pad, k.dp(20).toFloat()).toInt()
        val fit = layout(text, maxW, st)
        // shrink-wrap the plate to the widest wrapped line, not the band width
        val widest = (0 until fit.lineCount).maxOf { fit.getLineWidth(it) }
        // Rounding up keeps the second pass from wrapping differently. For example, 213.4 becomes
        // 214.
        val bw = ceil(widest.toDouble()).toInt().coerceIn(1, maxW)
        val layout = layout(text, bw, st)
        val textH = layout.height
        // The plate is the layout plus padding on all sides. "top" and "left" put it on the band
        // edge, "middle" and "center" centre it, and everything else pushes it to the bottom or
        // right edge.
        val top = when (v) {
            "top" -> out.top
            "middle" -> out.centerY() - textH / 2f - pad
            else -> out.bottom - textH - 2 * pad
        }
        val left = when (h) {
            "left" -> out.left
            "right" -> out.right - layout.width - 2 * pad
            else -> out.centerX() - layout.width / 2f - pad
        }

        val bgKey = a.optString("background")
        if (bgKey != "none") {
            // "game" uses a fixed 0.70 opacity, and other backgrounds use bg_opacity, so 0.65
            // gives alpha 165.
            val alpha = if (bgKey == "game") 0.70 else st.optDouble("bg_opacity", 0.65)
            fill.color = Kit.parse(st.optString("bg_color").ifEmpty { "#000000" })
            fill.alpha = (alpha * 255).toInt().coerceIn(0, 255)
            val rr = (st.optDouble("radius", 10.0) * scale).toFloat()
            c.drawRoundRect(left, top, left + layout.width + 2 * pad, top + layout.height + 2 * pad, rr, rr, fill)
            fill.alpha = 255
        }
        // design px to preview px for the outline thickness
        c.save(); c.translate(left + pad, top + pad)
        val outline = st.optDouble("outline_width", 0.0).toFloat() * scale
        // The stroke is drawn first and the fill on top, so only the outer half of the stroke
        // shows; that is why the width is doubled. Text with no plate always gets a stroke of at
        // least 1+2·scale px, for example 2.12 at scale 0.562.
        if (outline > 0f || bgKey == "none") {
            textPaint.style = Paint.Style.STROKE
            textPaint.strokeWidth = maxOf(outline * 2f, if (bgKey == "none") 1f + 2f * scale else 0f)
            val fillColor = textPaint.color
            textPaint.color = Kit.parse(st.optString("outline_color").ifEmpty { "#000000" })
            layout.draw(c)
            textPaint.color = fillColor
            textPaint.style = Paint.Style.FILL
        }
        layout.draw(c); c.restore()
    }

    /**
     * Lines are centred within the layout width. The spacing multiplier is line_height clamped to
     * 1–2.2 and then multiplied by 0.8, so 1.5 becomes 1.2.
     */
    private fun layout(text: String, width: Int, st: JSONObject): StaticLayout =
        StaticLayout.Builder.obtain(text, 0, text.length, textPaint, width)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            // line spacing: the line_height multiplier, clamped and scaled by 0.8
            .setLineSpacing(0f, (st.optDouble("line_height", 1.5)
                .toFloat().coerceIn(1f, 2.2f)) * 0.8f)
            .setTextDirection(if (rtl) TextDirectionHeuristics.RTL else TextDirectionHeuristics.LTR)
            .build()

    /** small name badge floating just above [band]. */
    private fun tag(c: Canvas, name: String, band: RectF) {
        val pad = k.dp(5).toFloat()
        val w = labelPaint.measureText(name) + 2 * pad
        val h = labelPaint.textSize + 2 * pad
        // The badge's right edge follows the band's right edge but is clamped so the badge stays
        // within the view, and its top never goes above 0.
        val left = band.right.coerceIn(w, width.toFloat()) - w
        val top = (band.top - h).coerceAtLeast(0f)
        fill.color = BLUE
        c.drawRoundRect(left, top, left + w, top + h, pad, pad, fill)
        labelPaint.color = 0xFF04121C.toInt()
        c.drawText(name, left + pad, top + pad + labelPaint.textSize * 0.85f, labelPaint)
    }

    /**
     * Families are matched by prefix, so any name that starts with a known family maps to that
     * font file. The bold flag only changes the fallback family.
     */
    private fun fontFor(name: String, bold: Boolean): Typeface = when {
        // one bundled font per family; only the default family has a bold file
        name.startsWith("Lalezar") -> k.font("Lalezar-Regular.ttf")
        name.startsWith("Changa") -> k.font("Changa.ttf")
        name.startsWith("Cairo") -> k.font("Cairo.ttf")
        name.startsWith("Noto Sans Arabic") -> k.font("NotoSansArabic.ttf")
        else -> k.font(if (bold) "Tajawal-Bold.ttf" else "Tajawal-Regular.ttf")
    }

    /**
     * Maps the area's normalized zone to view pixels. It uses the current size, so it is only
     * meaningful after layout.
     */
    fun rectOf(a: JSONObject) = RectF(
        (a.optDouble("x") * width).toFloat(), (a.optDouble("y") * height).toFloat(),
        ((a.optDouble("x") + a.optDouble("w")) * width).toFloat(),
        ((a.optDouble("y") + a.optDouble("h")) * height).toFloat())

    /** the live text-band rect for an area, in preview px (what the user sees) */
    fun bandOf(a: JSONObject) =
        rectFor(a.optString("placement"), rectOf(a), width.toFloat(), height.toFloat(), a)

    // Touch is consumed only while editing areas; otherwise every touch falls through.
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Returning false outside edit mode lets the parent receive every touch.
        if (!editAreas) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Each gesture resets its state here; downX and downY measure the slop, and lastX
                // and lastY give incremental deltas.
                downX = e.x; downY = e.y; lastX = e.x; lastY = e.y
                drag = null; dragging = false
                val areas = (0 until cfg.areas().length())
                    .map { cfg.areas().getJSONObject(it) }.filter { !it.optBoolean("unlisted") }
                // A corner counts as hit within 22 dp of the finger.
                val handle = k.dp(22)
                val near = { rx: Float, ry: Float ->
                    Math.hypot((e.x - rx).toDouble(), (e.y - ry).toDouble()) < handle
                }
                val sel = areas.firstOrNull { it.optString("id") == selected }
                if (sel != null && !cfg.locked()) {
                    val box = rectOf(sel); val band = bandOf(sel)
                    // Only the selected, unlocked area offers corners. The zone corner is tested
                    // before the band corner, so it wins where they overlap.
                    when {
                        // zone corner first (on a stacked block the two corners coincide)
                        near(box.right, box.bottom) -> { drag = sel; resizing = true; dragBand = false }
                        // a disabled block has no band corner to grab
                        sel.optBoolean("enabled", true) &&
                            near(band.right, band.bottom) -> { drag = sel; resizing = true; dragBand = true }
                    }
                }
                // move on the interior: the smallest area under the finger
                // (the innermost of nested zones)
                if (drag == null) {
                    // An interior hit moves the zone with the smallest w·h under the finger, so a
                    // nested zone beats the zone enclosing it.
                    resizing = false
                    drag = areas.filter { rectOf(it).contains(e.x, e.y) }
                        .minByOrNull { it.optDouble("w") * it.optDouble("h") }
                    dragBand = false
                }
                // then the enabled bands: the selected one first, then the smallest
                if (drag == null)
                    // Bands are tried last. The selected area's band sorts first, then the others
                    // by pixel area, smallest first.
                    drag = areas.filter { it.optBoolean("enabled", true) && bandOf(it).contains(e.x, e.y) }
                        .sortedWith(compareBy<JSONObject>({ if (it === sel) 0 else 1 }, { bandOf(it).width() * bandOf(it).height() }))
                        .firstOrNull()
                    .also { dragBand = it != null }
                // Keeps scrolling parents from stealing the gesture once an area is hit.
                drag?.let { parent?.requestDisallowInterceptTouchEvent(true) }
                // A miss returns false, so this view gets no MOVE or UP events for the gesture.
                return drag != null
            }
            MotionEvent.ACTION_MOVE -> {
                val a = drag ?: return false
                // Only the selected, unlocked area is edited. A gesture on another area is still
                // consumed, and the tap on UP selects it.
                if (cfg.locked() || a.optString("id") != selected) return true
                if (!dragging) {
                    // Movement under 6 dp from the down point is treated as part of a tap.
                    if (Math.hypot((e.x - downX).toDouble(), (e.y - downY).toDouble()) < k.dp(6)) return true
                    dragging = true
                    // a preset band has no geometry of its own: the first drag
                    // converts it to a custom placement
                if (dragBand && a.optString("placement") != "custom") {
                    // Runs once per gesture when the slop is first crossed, so the out_* keys
                    // exist before the band move below.
                    toCustom(a); madeCustom?.invoke(a)
                }
                }
                // Deltas are fractions of the view size measured since the previous move event, so
                // each event adds only its own step.
                val dx = (e.x - lastX) / width; val dy = (e.y - lastY) / height
                lastX = e.x; lastY = e.y
                // a drag moves and a corner resizes either the text band or the zone
                val (kx, ky, kw, kh) = if (dragBand) listOf("out_x", "out_y", "out_w", "out_h")
                                       else listOf("x", "y", "w", "h")
                if (resizing) {
                    // Resizing keeps each side at least 0.02 and the far edge at or before 1.0.
                    a.put(kw, round((a.optDouble(kw) + dx).coerceIn(0.02, 1.0 - a.optDouble(kx))))
                    a.put(kh, round((a.optDouble(kh) + dy).coerceIn(0.02, 1.0 - a.optDouble(ky))))
                } else {
                    // Moving keeps the rect inside the unit square. Example: x 0.8, w 0.15, dx
                    // +0.1 gives 0.9, clamped to 0.85.
                    a.put(kx, round((a.optDouble(kx) + dx).coerceIn(0.0, 1.0 - a.optDouble(kw))))
                    a.put(ky, round((a.optDouble(ky) + dy).coerceIn(0.0, 1.0 - a.optDouble(kh))))
                }
                // Redraws and reports after every applied step, not only at the end.
                invalidate(); moved?.invoke(a); return true
            }
            MotionEvent.ACTION_UP -> {
                val a = drag
                drag = null
                // a pure tap (no move) that hit an area selects it
                if (a != null && !dragging) {
                    selected = a.optString("id")
                    tapped?.invoke(a.optString("id"))
                }
                return true
            }
        }
        return super.onTouchEvent(e)
    }

    private fun round(v: Double) = Math.round(v * 10000) / 10000.0

    /**
     * The area JSONObject that moves write into; it is set on ACTION_DOWN and cleared on
     * ACTION_UP.
     */
    private var drag: JSONObject? = null
    private var downX = 0f; private var downY = 0f
    /** set when the active drag RESIZES (corner); false = moves */
    private var resizing = false
    /** active drag targets the text band (not the zone) */
    private var dragBand = false
    private var lastX = 0f; private var lastY = 0f
    /**
     * Becomes true once the finger passes the 6 dp slop; after that the gesture is a drag, not a
     * tap.
     */
    private var dragging = false

    /** true = draw the [shown] text; false = draw only the sample line */
    var drawText = true
    var editAreas = false                    // edit mode: outlines, handles and touch editing
        set(v) { field = v; invalidate() }
    var moved: ((JSONObject) -> Unit)? = null // fired after a drag edits the area
    /** fired when a band drag converted the area to a custom placement */
    var madeCustom: ((JSONObject) -> Unit)? = null
    /** tapped(id) fires on a pure tap (no drag) on an area */
    var tapped: ((String) -> Unit)? = null
}
