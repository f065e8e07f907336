package app.fendavel.core

/**
 * Runs an object's clean-up task once the object is unreachable, or earlier when clean is called;
 * either way the task runs once. UniffiCleaner.create picks the implementation.
 */
interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }

    fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable

    companion object
}
