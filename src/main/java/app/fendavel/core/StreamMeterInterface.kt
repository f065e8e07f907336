/*
 * Declares the event and snapshot calls of a stream meter, which StreamMeter implements through
 * native calls.
 */
package app.fendavel.core

interface StreamMeterInterface {
    
    fun `bad`()
    
    fun `decoded`(`micros`: ULong, `width`: UInt, `height`: UInt)
    
    fun `lost`(`count`: ULong)
    
    fun `received`(`bytes`: ULong)
    
    fun `setNames`(`codec`: String, `decoder`: String)
    
    fun `shown`()
    
    fun `snapshot`(): StreamStats
    
    companion object
}
