/*
 * Converts a native error buffer into a caller-chosen error type E.
 */
package app.fendavel.core

internal interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E
}
