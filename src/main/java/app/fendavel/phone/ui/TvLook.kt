/*
 * Applies a saved TV subtitle look to a Cfg. The user's choices are read with SubStyle.get, looked
 * up in the option tables, and written into a gamefa_look object and into every area whose id is
 * subtitles. apply does nothing until mark has set the flag that chosen reads, so mark has to run
 * once a look is saved. Each value is compared before it is written. apply reports whether
 * anything changed and calls cfg.touched only in that case.
 */
package app.fendavel.phone.ui

import android.content.Context

import org.json.JSONObject

object TvLook {
    private fun gamePrefs(ctx: Context) = ctx.getSharedPreferences("gamefa", Context.MODE_PRIVATE)

    /** Set once a look has been saved. */
    fun chosen(ctx: Context): Boolean = gamePrefs(ctx).getBoolean("tv_look_set", false)
    fun mark(ctx: Context) { gamePrefs(ctx).edit().putBoolean("tv_look_set", true).apply() }

    /** (key, label, value). Font value is the font family name. */
    val SIZES = listOf(Triple("s", "کوچک", 0.85), Triple("m", "متوسط", 1.0), Triple("l", "بزرگ", 1.2), Triple("xl", "خیلی بزرگ", 1.45), Triple("xxl", "بسیار بزرگ", 1.75))
    val FONTS = listOf(Triple("noto", "نوتو (مثل بازی)", "Noto Sans Arabic Medium"), Triple("lalezar", "لاله\u200cزار", "Lalezar"))
    /**
     * The empty key's -1.0 means the area's background is left as it is; any value of zero or more
     * is written as bg_opacity over black.
     */
    val BGS = listOf(Triple("", "مثل حالت اول", -1.0), Triple("none", "بدون پس\u200cزمینه", 0.0), Triple("soft", "کم\u200cرنگ", 0.35), Triple("dark", "تیره", 0.65), Triple("solid", "خیلی تیره", 0.9))
    /**
     * Shift values are whole numbers and go only into gamefa_look; a key's text matches its value,
     * for example -6 gives -6.
     */
    val SHIFTS = listOf(Triple("0", "سر جای خودش", 0), Triple("-3", "کمی پایین\u200cتر", -3), Triple("-6", "پایین\u200cتر", -6), Triple("-10", "خیلی پایین\u200cتر", -10), Triple("-15", "پایین\u200cترین", -15), Triple("3", "کمی بالاتر", 3), Triple("6", "بالاتر", 6))
    /** (key, label, value). */
    val PLACES = listOf(Triple("game", "جای زیرنویس بازی", ""), Triple("top", "بالای صفحه", ""), Triple("middle", "وسط صفحه", ""))

    /** Value of the entry with [id], or of the first entry when none matches. */
    private fun <T> pick(list: List<Triple<String, String, T>>, id: String): T {
        // An unknown or stale id falls back to the first entry, so size id zz gives 0.85.
        val v = list.firstOrNull { it.first == id } ?: list.first()
        return v.third
    }

    /** Writes the chosen TV look into [cfg]; returns whether anything changed. */
    fun apply(ctx: Context, cfg: Cfg): Boolean {
        if (!chosen(ctx)) return false
        val size = pick(SIZES, SubStyle.get(ctx, "tv_size", "m"))
        val font = pick(FONTS, SubStyle.get(ctx, "tv_font", "noto"))
        // Only the low 24 bits are kept, so any alpha byte is dropped: 0xFF123456 becomes
        // 0x123456, which is formatted below as #123456.
        val color = pick(SubStyle.COLORS, SubStyle.get(ctx, "tv_color", "white")) and 0xFFFFFF
        val hex = "#%06x".format(color)
        val place = SubStyle.get(ctx, "tv_place", "game")
        var changed = false

        val look = JSONObject()
            .put("size", SubStyle.get(ctx, "tv_size", "m"))
            .put("font", SubStyle.get(ctx, "tv_font", "noto"))
            .put("color", hex)
            .put("place", place)
            .put("bg", SubStyle.get(ctx, "tv_bg", ""))
            .put("shift", pick(SHIFTS, SubStyle.get(ctx, "tv_shift", "0")))
        // The look is compared by its serialized text, so saving an identical look does not count
        // as a change.
        if (cfg.obj("gamefa_look")?.toString() != look.toString()) {
            cfg.put("gamefa_look", look); changed = true
        }

        val areas = cfg.areas()
        for (i in 0 until areas.length()) {
            val a = areas.optJSONObject(i) ?: continue
            if (a.optString("id") != "subtitles") continue

            if (setIfDifferent(a, "font_scale", size)) changed = true
            if (setIfDifferent(a, "font_family", font)) changed = true
            // An area without its own style gets a clone of the config-wide style, so the edits
            // below do not alter the shared style.
            val s = a.optJSONObject("style") ?: cfg.style().let {
                val n = Cfg.clone(it)
                a.put("style", n)
                changed = true
                n
            }
            if (s.optString("text_color") != hex) { s.put("text_color", hex); changed = true }
            val bg = pick(BGS, SubStyle.get(ctx, "tv_bg", ""))
            if (bg >= 0.0) {
                // Background settings are written only for the none, soft, dark and solid choices.
                if (s.optString("bg_color") != "#000000") { s.put("bg_color", "#000000"); changed = true }
                if (s.optDouble("bg_opacity", -1.0) != bg) { s.put("bg_opacity", bg); changed = true }
                // Any visible background gets a padding of at least 6; a larger existing padding
                // is kept.
                if (bg > 0.0 && s.optDouble("padding", 0.0) < 6.0) { s.put("padding", 6.0); changed = true }
            }
            // Remember the area's original placement once, to restore it for the "game" place.
            if (!a.has("gf_placement")) {
                // If the area had no placement, over is remembered instead.
                a.put("gf_placement", a.optString("placement", "over"))
                changed = true
            }
            when (place) {
                "top", "middle" -> {
                    if (setIfDifferent(a, "placement", "custom")) changed = true
                    // Top and middle both use a centred band from x 0.08 to 0.92 that is 0.22
                    // high; top starts at y 0.04 and middle at 0.38.
                    if (setIfDifferent(a, "out_x", 0.08)) changed = true
                    if (setIfDifferent(a, "out_w", 0.84)) changed = true
                    if (setIfDifferent(a, "out_y", if (place == "top") 0.04 else 0.38)) changed = true
                    if (setIfDifferent(a, "out_h", 0.22)) changed = true
                    if (setIfDifferent(a, "out_valign", if (place == "top") "top" else "middle")) changed = true
                    if (setIfDifferent(a, "out_halign", "center")) changed = true
                }
                else -> { // زیرنویس بازی
                    // Any place other than top or middle, including game, restores the placement
                    // remembered in gf_placement.
                    val original = a.optString("gf_placement", "over")
                    if (setIfDifferent(a, "placement", original)) changed = true
                }
            }
        }
        if (changed) cfg.touched("areas")
        return changed
    }

    private fun setIfDifferent(a: JSONObject, key: String, v: Any): Boolean {
        // Values are compared by their string form, so a stored 1.2 matches a Double 1.2, and a
        // missing key always counts as different.
        if (a.opt(key)?.toString() == v.toString()) return false
        a.put(key, v); return true
    }
}
