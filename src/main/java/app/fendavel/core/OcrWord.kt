/*
 * Mutable data record holding an unsigned line number, a text string and four Double values.
 */
package app.fendavel.core

data class OcrWord (
    var `line`: UInt, 
    var `text`: String, 
    var `x`: Double, 
    var `y`: Double, 
    var `w`: Double, 
    var `h`: Double
) {
    companion object
}
