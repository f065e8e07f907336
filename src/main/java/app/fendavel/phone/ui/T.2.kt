package app.fendavel.phone.ui

import android.content.Context
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Phone UI strings, translated through the `i18n/<code>.json` catalogs.
 * English is the key and the fallback: a miss shows the key, visibly
 * untranslated, never hidden.
 */
object T {

    /** A shipped UI language (code, native name, rtl). */
    data class UiLang(val code: String, val name: String, val rtl: Boolean)

    /** Source of truth for which UI languages exist: i18n/languages.json.
     *  Load failure degrades to English-only, never crashes. */
    var langs: List<UiLang> = listOf(UiLang("en", "English", false)); private set

    var code: String = "en"
        private set
    private var dict: Map<String, String> = emptyMap()

    val rtl: Boolean get() = langs.firstOrNull { it.code == code }?.rtl ?: false

    fun load(ctx: Context, wanted: String) {
        // A list of one means languages.json was never read or failed to load, so each later call
        // tries again; a catalog listing only one language is also re-read every time.
        if (langs.size == 1) langs = readLangs(ctx)
        // An unshipped or unknown code falls back to English, and English skips both catalogs.
        code = langs.firstOrNull { it.code == wanted }?.code ?: "en"
        // The shared catalog first, then the phone overlay; on equal keys the
        // overlay wins.
        dict = if (code == "en") emptyMap()
               else read(ctx, "i18n/$code.json") + read(ctx, "i18n-phone/$code.json")
    }

    /** Map a device locale onto one of the shipped codes (i18n/languages.json),
     *  or English. Exact tag first, then fallbacks for the split languages. */
    fun fromLocale(locale: Locale): String {
        val tag = locale.toLanguageTag()
        // Case-insensitive, so "PT-br" still matches "pt-BR".
        langs.firstOrNull { it.code.equals(tag, true) }?.let { return it.code }
        return when (locale.language) {
            "zh" -> if (tag.contains("Hant") || locale.country in listOf("TW", "HK", "MO")) "zh-Hant" else "zh-Hans"
            "es" -> if (locale.country == "ES") "es-ES" else "es-MX"
            "tl" -> "fil"
            "pt" -> "pt-BR"
            "in" -> "id"                                               // legacy Java code for Indonesian
            else -> langs.firstOrNull { it.code == locale.language }?.code ?: "en"
        }
    }

    operator fun invoke(en: String, vararg vars: Pair<String, Any>): String {
        var s = dict[en] ?: en
        // Values are substituted in order, so a value containing a later "{k}" gets replaced too,
        // and a missing var leaves "{k}" visible. Example: "{n} files" with "n" to 3 gives "3
        // files".
        for ((k, v) in vars) s = s.replace("{$k}", "$v")
        return s
    }

    private fun readLangs(ctx: Context): List<UiLang> = try {
        val a = JSONArray(ctx.assets.open("i18n/languages.json").bufferedReader().use { it.readText() })
        (0 until a.length()).map { a.getJSONObject(it) }.map {
            // An entry without "rtl" counts as left-to-right.
            UiLang(it.getString("code"), it.getString("name"), it.optBoolean("rtl"))
        }
    } catch (e: Exception) {
        // One malformed entry drops the whole list, not just that entry.
        listOf(UiLang("en", "English", false))
    }

    private fun read(ctx: Context, path: String): Map<String, String> = try {
        val o = JSONObject(ctx.assets.open(path).bufferedReader().use { it.readText() })
        o.keys().asSequence().associateWith { o.getString(it) }
    } catch (e: Exception) {
        emptyMap()
    }
}
