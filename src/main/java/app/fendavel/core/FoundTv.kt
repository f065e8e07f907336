/*
 * Plain mutable record describing one discovered TV and whether it is connected.
 */
package app.fendavel.core

data class FoundTv (
    var address: String, 
    var id: String, 
    var name: String, 
    var connected: Boolean
) {
    companion object
}
