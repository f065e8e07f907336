package app.fendavel.core

/**
 * What the platform translator gives back: the text, or empty text and an error to show.
 */
data class DeviceTranslation(
    var text: String,
    var error: String?
) {
    companion object
}
