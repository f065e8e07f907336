package app.fendavel.core

/**
 * A line the engine has just translated; error is set when the translation failed.
 */
data class TranslatedLine(
    var area: String,
    var en: String,
    var text: String,
    var error: String?,
    var cached: Boolean,
    var atMs: ULong,
    var json: String
) {
    companion object
}
