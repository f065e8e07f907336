/*
 * Holds one ICE candidate string together with its media identifier and line index.
 */
package app.fendavel.core

/** One ICE candidate plus the media line it belongs to. */
data class XboxCandidate (
    var candidate: String, 
    var mid: String, 
    var mline: UShort
) {
    companion object
}
