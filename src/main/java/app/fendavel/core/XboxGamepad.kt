/*
 * Holds one controller state: packed button flags, signed stick axes and unsigned trigger values.
 */
package app.fendavel.core

/** One controller snapshot. */
data class XboxGamepad (
    /** Packed button flags. */
    var buttons: UShort, 
    var lx: Short, 
    var ly: Short, 
    var rx: Short, 
    var ry: Short, 
    var lt: UShort, 
    var rt: UShort
) {
    companion object
}
