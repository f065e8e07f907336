/*
 * Holds one snapshot returned by StreamMeter.snapshot. The fields are mutable vars, and the counts
 * and dimensions are unsigned, so they should not be compared with negative values.
 */
package app.fendavel.core

data class StreamStats (
    var `fpsReceived`: kotlin.Double, 
    var `fpsDecoded`: kotlin.Double, 
    var `fpsShown`: kotlin.Double, 
    var `decodeMs`: kotlin.Double, 
    var `lost`: kotlin.ULong, 
    var `bad`: kotlin.ULong, 
    var `kbps`: kotlin.Double, 
    var `width`: kotlin.UInt, 
    var `height`: kotlin.UInt, 
    var `codec`: kotlin.String, 
    var `decoder`: kotlin.String
) {
    


    companion object
}
