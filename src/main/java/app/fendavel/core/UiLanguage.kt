/*
 * Describes a UI language by code, name and right-to-left flag.
 */
package app.fendavel.core

public data class UiLanguage (
    var code: kotlin.String, 
    var name: kotlin.String, 
    var rtl: kotlin.Boolean
) {
    public companion object
}
