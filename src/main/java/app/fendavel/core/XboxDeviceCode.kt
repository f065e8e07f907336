/*
 * Carries a device code, the code the user enters, where to enter it, and two unsigned timing
 * values.
 */
package app.fendavel.core

/** The code the user types in, and where to type it. */
data class XboxDeviceCode (
    var deviceCode: String, 
    var userCode: String, 
    var verificationUri: String, 
    var intervalS: UInt, 
    var expiresInS: UInt
) {
    companion object
}
