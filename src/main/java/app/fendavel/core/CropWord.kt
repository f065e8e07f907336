/*
 * Holds one word's text, a line number and an x, y, w, h rectangle.
 */
package app.fendavel.core

data class CropWord (
    var `text`: kotlin.String, 
    var `line`: kotlin.UInt, 
    var `x`: kotlin.UInt, 
    var `y`: kotlin.UInt, 
    var `w`: kotlin.UInt, 
    var `h`: kotlin.UInt
) {
    companion object
}
