/*
 * Mutable record describing a language, including whether it is written right-to-left.
 */
package app.fendavel.core

data class Language (
    var code: String, 
    var name: String, 
    var `native`: String, 
    var rtl: Boolean
) {
    companion object
}
