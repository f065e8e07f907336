package app.fendavel.phone.core

/**
 * What the engine tells the screen.
 */
interface CoreListener {
    /**
     * Only a nudge with no line passed; read the lines through [Core.lines].
     */
    fun linesChanged()

    fun status(message: String) {}
}
