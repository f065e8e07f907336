/*
 * Adapts java.lang.ref.Cleaner's Cleanable; clean runs the task at most once.
 */
package app.fendavel.core

internal class JavaLangRefCleanable(val cleanable: java.lang.ref.Cleaner.Cleanable) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}
