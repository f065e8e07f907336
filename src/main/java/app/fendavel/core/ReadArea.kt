package app.fendavel.core

/**
 * One screen area the engine reads; x, y, w and h place it on the frame.
 */
data class ReadArea(
    var id: String,
    var name: String,
    var enabled: Boolean,
    var x: Double,
    var y: Double,
    var w: Double,
    var h: Double,
    var centeredOnly: Boolean
) {
    companion object
}
