package app.fendavel.core

/**
 * The platform's translator, which the engine asks to translate text into lang.
 */
interface DeviceTranslator {
    fun translate(text: String, lang: String): DeviceTranslation

    companion object
}
