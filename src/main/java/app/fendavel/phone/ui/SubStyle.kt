/*
 * Stores subtitle viewer style choices in a private SharedPreferences file and turns them into
 * values the viewer applies: text size, font, text color and speaker-name styling. Each option
 * table is a list of (id, Persian label, value) triples, and stored ids are resolved through entry
 * or label. styled takes an English line and its Persian translation, finds a leading "Label:" in
 * the translation, and either strips it or rebuilds it as a colored, scaled, bold name span.
 * Typefaces are loaded from assets once per file name and kept in an in-memory map.
 */
package app.fendavel.phone.ui

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import app.fendavel.phone.run.Dub
import kotlin.math.abs

/** Persistent viewer style preferences for translated text. */
object SubStyle {
    val SIZES = listOf(Triple("s", "کوچک", 24f), Triple("m", "متوسط", 30f),
        Triple("l", "بزرگ", 36f), Triple("xl", "خیلی بزرگ", 44f),
        Triple("xxl", "بسیار بزرگ", 54f), Triple("max", "بزرگ‌ترین", 66f))

    val FONTS = listOf(Triple("byekan", "بی یکان", "BYekan.ttf"),
        Triple("bnazanin", "بی نازنین", "BNazanin.ttf"),
        Triple("noto", "نوتو", "NotoSansArabic.ttf"))

    val COLORS = listOf(Triple("white", "سفید", 0xFFFFFFFF.toInt()), Triple("cream", "کرم", 0xFFFFF3C4.toInt()),
        Triple("yellow", "زرد", 0xFFFFD25A.toInt()), Triple("blue", "آبی", 0xFF8FD3FF.toInt()))


    // Character-name color: one color, or distinct color PER character.
    val NAME_COLORS = listOf(Triple("each", "هر شخصیت یک رنگ", 0xFFFFFFFF.toInt()), Triple("yellow", "زرد", 0xFFFFD25A.toInt()),Triple("orange", "نارنجی", 0xFFFFA94D.toInt()), Triple("blue", "آبی", 0xFF6FC3FF.toInt()), Triple("green", "سبز", 0xFF7CE38B.toInt()), Triple("pink", "صورتی", 0xFFFF6FAE.toInt()),  Triple("white", "سفید", 0xFFFFFFFF.toInt()))
    // Signature color per character for "each"; stable for unknown names.
    private val MAIN_COLORS = mapOf(
        "JASON" to 0xFFFFD25A.toInt(),   // زرد
        "LUCIA" to 0xFFFF5C5C.toInt(),
        "BRIAN" to 0xFFFF7EB6.toInt(),
        "CAL" to 0xFF7CE38B.toInt()
    )
    /**
     * Written as Long literals and converted with toInt, so the FF alpha byte wraps into the
     * negative Int that ARGB colors use.
     */
    private val OTHER_COLORS = listOf(
        0xFFFFA94DL, 0xFF6FC3FFL, 0xFFC792EAL, 0xFF4DD0E1L,
        0xFFD4E157L, 0xFFFFB38AL, 0xFFB39DDBL, 0xFF4DB6ACL
    ).map { it.toInt() }
    /**
     * A Persian name from NAMES_FA is first mapped back to its English key, so "جیسون" and "jason"
     * both become "JASON".
     */
    fun speakerColor(raw: String): Int {
        // Match main characters even with a one-letter transcription error.
        val key = (NAMES_FA.entries.firstOrNull { it.value == raw }?.key ?: raw).uppercase().trim()
        MAIN_COLORS[key]?.let { return it }
        // Only keys of four or more characters get the one-edit match, so "CAL" must match
        // exactly. For example, "LUCLA" is one substitution away from "LUCIA" and gets LUCIA's
        // color.
        if (key.length >= 4)
            MAIN_COLORS.entries.firstOrNull {
                abs(it.key.length - key.length) <= 1 && it.key.near1(key)
            }?.let { return it.value }
        // floorMod keeps the index in 0..7 even for negative hash codes, and the same name always
        // gets the same color.
        return OTHER_COLORS[Math.floorMod(key.hashCode(), OTHER_COLORS.size)]
    }

    val NAME_SIZES = listOf(Triple("s", "کوچک", 0.7f), Triple("m", "متوسط", 0.85f), Triple("l", "هم‌اندازه", 1.0f))

    /**
     * put and flip use apply, so writes reach disk asynchronously but later reads in the same
     * process already see them.
     */
    private fun sp(c: Context): SharedPreferences = c.getSharedPreferences("gamefa", Context.MODE_PRIVATE)
    fun get(c: Context, key: String, def: String) = sp(c).getString(key, def) ?: def
    fun put(c: Context, key: String, v: String) = sp(c).edit().putString(key, v).apply()
    fun on(c: Context, key: String, def: Boolean = true) = sp(c).getBoolean(key, def)
    /**
     * The current value is read with the same default and then written back negated, so the first
     * flip of an unset key with default true stores false.
     */
    fun flip(c: Context, key: String, def: Boolean = true) = sp(c).edit().putBoolean(key, !on(c, key, def)).apply()

    /**
     * An unknown or stale id falls back to the first triple, so a stored sub_size of "zz" gives
     * 24f. The list must not be empty.
     */
    private fun <T> entry(list: List<Triple<String, String, T>>, id: String): T = (list.firstOrNull { it.first == id } ?: list.first()).third

    fun size(c: Context) = entry(SIZES, get(c, "sub_size", "m"))
    fun color(c: Context) = entry(COLORS, get(c, "sub_color", "white"))
    fun nameColor(c: Context) = entry(NAME_COLORS, get(c, "name_color", "each"))
    // In "each" mode use the speaker's own color, otherwise the single chosen color.
    private fun nameColorFor(c: Context, speaker: String): Int =
        if (get(c, "name_color", "each") == "each") speakerColor(speaker) else nameColor(c)

    fun nameScale(c: Context) = entry(NAME_SIZES, get(c, "name_size", "m"))
    fun before(c: Context) = on(c, "show_before")

    /**
     * A font that fails to load is cached as null, so it is not retried and face keeps returning
     * null for that file.
     */
    private val faces = HashMap<String, Typeface?>()
    fun face(c: Context): Typeface? {
        val file = entry(FONTS, get(c, "sub_font", "byekan"))
        return faces.getOrPut(file) {
            try {
                Typeface.createFromAsset(c.assets, "fonts/$file")
            } catch (_: Exception) {
                null
            }
        }
    }

    private fun <T> label(list: List<Triple<String, String, T>>, id: String): String = (list.firstOrNull { it.first == id } ?: list.first()).second

    fun summary(c: Context): String = listOf(
        label(SIZES, get(c, "sub_size", "m")),
        label(FONTS, get(c, "sub_font", "byekan")),
        label(COLORS, get(c, "sub_color", "white")),
        "نام گوینده ${if (namesOn(c)) "روشن" else "خاموش"}"
    ).joinToString(" · ")

    private fun String.near1(t: String): Boolean {
        if (this == t) return true
        var i = 0; var j = 0; var edits = 0
        while (i < length && j < t.length) {
            if (this[i] == t[j]) { i++; j++ }
            else { edits++; if (edits > 1) return false
                when { length > t.length -> i++; length < t.length -> j++; else -> { i++; j++ } } }
        }
        return edits + (length - i) + (t.length - j) <= 1
    }

    /**
     * Captures up to 40 characters, excluding colons and newlines, before the first colon at the
     * start of the text, plus the whitespace after it.
     */
    private val NAME_FA = Regex("^\\s*([^:\n]{1,40}):\\s*")
    /**
     * Takes the trailing name from the label: one to three Latin words, optionally joined by &, or
     * a run of Arabic-script letters, ZWNJ and spaces. The lookbehind stops a match from starting
     * mid-word.
     */
    private val NAME_IN = Regex("(?<![A-Za-z0-9])([A-Za-z][A-Za-z.'\\-]+(?:\\s+&?\\s*[A-Za-z][A-Za-z.'\\-]+){0,2}|[\\u0600-\\u06FF][\\u0600-\\u06FF\\u200C ]*)\\s*$")

    private val NOT_NAMES = setOf("tip", "hint", "note", "objective",
        "نکته", "راهنما", "هدف")

    private val NAMES_FA = mapOf("jason" to "جیسون", "lucia" to "لوسیا", "cal" to "کال",
        "mandy" to "مندی", "brian" to "برایان")

    /**
     * Mixed-case ids are kept as they are, while all-upper or all-lower ids are title-cased per
     * word, so "MR BLACK" becomes "Mr Black".
     */
    private fun nice(id: String): String =
        NAMES_FA[id.lowercase()] ?: if (id != id.lowercase() && id != id.uppercase()) id
        else id.lowercase().split(" ").joinToString(" ") { w ->
            w.replaceFirstChar { it.uppercase() }
        }

    fun tips(c: Context) = true

    // Detect "Label:" at the start only. When names are off but a
    // label exists, KEEP the reply (drop just the label).
    fun styled(c: Context, en: String, fa: String): CharSequence {
        if (!Dub.named(en)) return fa
        val m = NAME_FA.find(fa) ?: return fa
        val body = fa.substring(m.range.last + 1)
        // A line that is only a label is returned untouched.
        if (body.isBlank()) return fa
        val speaker = NAME_IN.find(m.groupValues[1].trim())?.groupValues?.get(1)?.trim()
        // Labels such as "Tip:" mark instructions rather than a speaker, so the text stays
        // unchanged.
        if (speaker != null && speaker.lowercase() in NOT_NAMES) return fa
        if (!namesOn(c)) return body
        val nm = speaker ?: return fa
        val who = "${nice(nm)}:"
        val s = SpannableString("$who $body")
        // The spans cover only the name and its colon, not the space, so "JASON: hi" styles just
        // "جیسون:".
        val pad = who.length
        listOf<Any>(ForegroundColorSpan(nameColorFor(c,nm)),
            RelativeSizeSpan(nameScale(c)), StyleSpan(Typeface.BOLD))
            .forEach { s.setSpan(it, 0, pad, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        return s
    }
}
