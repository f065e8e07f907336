/*
 * Lists the three outcomes that one home check can ask for.
 */
package app.fendavel.core

enum class XboxHomeAction {
    KEEP,
    PAUSE,
    RESUME;
    
    companion object
}
