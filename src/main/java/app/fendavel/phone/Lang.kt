package app.fendavel.phone

import android.content.Context
import android.content.res.Configuration

import java.util.Locale

/**
 * Applies the app's chosen interface language to a context.
 */
object Lang {

    data class Choice(val tag: String, val name: String)

    // Selectable interface languages.
    val ALL = listOf(
        Choice("ar", "العربية"),
        Choice("en", "English"),
    )

    // An empty choice leaves the context as it is, following the device.
    fun wrap(base: Context): Context {
        val tag = Prefs(base).uiLanguage
        if (tag.isEmpty()) return base
        val locale = Locale.forLanguageTag(tag)
        /**
         * This changes the process-wide default locale, not only the returned context.
         */
        Locale.setDefault(locale)
        val cfg = Configuration(base.resources.configuration)
        cfg.setLocale(locale)
        /**
         * Right-to-left tags such as "ar" also flip the layout.
         */
        cfg.setLayoutDirection(locale)
        return base.createConfigurationContext(cfg)
    }
}
