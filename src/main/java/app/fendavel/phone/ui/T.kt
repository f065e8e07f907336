/*
 * Holds the interface language state in one shared object. load fetches the language list and the
 * chosen language's phrase map from the core. invoke then translates an English phrase and fills
 * its placeholders, and rtl reports the direction of the current language. fromLocale turns a
 * phone locale into a code that can be passed to load. Until load has run, every phrase comes back
 * as its English text.
 */
package app.fendavel.phone.ui

import android.content.Context
import android.util.Log
import app.fendavel.core.uiLanguages
import app.fendavel.core.uiPhrases
import java.util.Locale
import org.json.JSONObject

/** Interface translation backed by the core's per-language JSON (Android phrasings). */
object T {
    data class UiLang(val code: String, val name: String, val rtl: Boolean)

    // Until the core hands over the list, English is the only option.
    var langs: List<UiLang> = listOf(UiLang("en", "English", false))
        private set
    private var dict: Map<String, String> = emptyMap()
    var code: String = "en"
        private set

    /** Reads the language list once, then the phrases for [wanted]; unknown codes fall back to English. */
    fun load(ctx: Context, wanted: String) {
        // A size of one means only the English default is present. Because a failed read leaves it
        // that way, the next load tries again.
        if (langs.size == 1) langs = readLangs()
        code = langs.firstOrNull { it.code == wanted }?.code ?: "en"
        // English needs no dictionary, because the lookup keys are the English phrases themselves.
        dict = if (code == "en") emptyMap() else read(code)
    }

    val rtl: Boolean get() = langs.firstOrNull { it.code == code }?.rtl ?: false

    /** BCP-47 locale → one of our codes, so the app can follow the phone's language.
     *  Falls back to "en". Chinese splits on script/region; a few languages map to fixed codes. */
    fun fromLocale(locale: Locale): String {
        val full = locale.toLanguageTag()
        // An exact tag match is tried first, ignoring case.
        langs.firstOrNull { it.code.equals(full, true) }?.let { return it.code }
        // These fixed codes are returned whether or not langs lists them. load turns any unknown
        // code into English.
        return when (locale.language) {
            "zh" -> if ("Hant" in full || locale.country in listOf("TW", "HK", "MO")) "zh-Hant" else "zh-Hans"
            "pt" -> "pt-BR"
            "es" -> if (locale.country == "ES") "es-ES" else "es-MX"
            "tl" -> "fil"
            "in" -> "id"
            else -> langs.firstOrNull { it.code == locale.language }?.code ?: "en"
        }
    }

    operator fun invoke(en: String, vararg vars: Pair<String, Any?>): String {
        // A missing phrase falls back to its English key. For example, T("Hi {n}", "n" to 3) gives
        // "Hi 3", and a null value is inserted as "null".
        var s = dict[en] ?: en
        for ((k, v) in vars) s = s.replace("{$k}", v.toString())
        return s
    }

    private fun readLangs(): List<UiLang> = runCatching {
        uiLanguages().map { UiLang(it.code, it.name, it.rtl) }.ifEmpty { langs }
    }.getOrElse {
        Log.w("T", "no interface languages from the core: $it")
        listOf(UiLang("en", "English", false))
    }

    /**
     * If parsing or reading any key fails, the result is an empty map, so the whole language shows
     * in English.
     */
    private fun read(code: String): Map<String, String> = runCatching {
        // All phrases of the language come in one call as a JSON object.
        val json = JSONObject(uiPhrases(code, "android"))
        val out = mutableMapOf<String, String>()
        val it = json.keys()
        while (it.hasNext()) { val k = it.next(); out[k] = json.getString(k) }
        out
    }.getOrDefault(emptyMap())
}
