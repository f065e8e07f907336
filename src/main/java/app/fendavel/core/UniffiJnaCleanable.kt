/*
 * Adapts JNA's cleaner registration for UniffiJnaCleaner to return as UniffiCleaner.Cleanable.
 */
package app.fendavel.core

internal class UniffiJnaCleanable(private val cleanable: com.sun.jna.internal.Cleaner.Cleanable) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}
