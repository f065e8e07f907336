package app.fendavel.core

/**
 * One line from the engine's history: its area, the English read there, the translation and the
 * time it was read.
 */
data class RecentLine(
    var id: ULong,
    var area: String,
    var en: String,
    var text: String,
    var atMs: ULong
) {
    companion object
}
