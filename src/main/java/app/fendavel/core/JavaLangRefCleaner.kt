/*
 * Adapts java.lang.ref.Cleaner to the UniffiCleaner interface by wrapping each registration in a
 * JavaLangRefCleanable.
 */
package app.fendavel.core

import java.lang.ref.Cleaner

internal class JavaLangRefCleaner : UniffiCleaner {
    val cleaner = Cleaner.create()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable =
        JavaLangRefCleanable(cleaner.register(value, cleanUpTask))
}
