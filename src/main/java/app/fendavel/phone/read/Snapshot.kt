/*
 * Lets Reader take dimensions, packed RGBA and optional luma text from any frame source alike.
 */
package app.fendavel.phone.read

/**
 * Source-agnostic view of a captured frame, as the [Reader] consumes it.
 */
interface Snapshot {
    val width: Int
    val height: Int
    /** Packed RGBA pixels, [width]*[height]*4 bytes. */
    fun rgba(): ByteArray
    /** Frame luma stats as text; empty when unknown. */
    fun levels(): String = ""
}
