/*
 * Reports one console check: the action to take, the resulting pause state, any known focus, the
 * wait in milliseconds before the next check, and a result string.
 */
package app.fendavel.core

/** What should happen after one look at the console. */
data class XboxHomeCheck (
    var action: XboxHomeAction, 
    /**
     * Whether the game is paused after the action.
     */
    var paused: Boolean, 
    /**
     * What is in front of the game, if known.
     */
    var focus: String?, 
    /**
     * How long to wait before looking again.
     */
    var nextMs: UInt, 
    var result: String
) {
    companion object
}
