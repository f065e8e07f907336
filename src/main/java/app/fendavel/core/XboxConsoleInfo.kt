/*
 * Describes one console by its id, name, kind, power state and sleep flag.
 */
package app.fendavel.core

data class XboxConsoleInfo (
    var id: String, 
    var name: String, 
    var kind: String, 
    var power: String, 
    var asleep: Boolean
) {
    companion object
}
