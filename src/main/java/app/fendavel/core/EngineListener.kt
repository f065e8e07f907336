/*
 * Receives translated lines, a screen layout JSON that may be null, status text, and named events
 * carrying JSON.
 */
package app.fendavel.core

interface EngineListener {
    fun `onTranslation`(`line`: TranslatedLine)
    
    fun `onScreen`(`layoutJson`: kotlin.String?)
    
    fun `onStatus`(`message`: kotlin.String)
    
    fun `onEvent`(`name`: kotlin.String, `json`: kotlin.String)
    
    companion object {
        
    }
}
