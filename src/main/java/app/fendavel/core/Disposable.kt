/*
 * Lets an object free its resources through destroy, and offers a helper that destroys many values
 * in one call.
 */
package app.fendavel.core

public interface Disposable {
    public fun destroy()
    public companion object {
        // Checks each argument against the branches in order and uses the first that matches. A
        // Disposable is destroyed itself. For an ArrayList, for a Map's values, or for any other
        // Iterable, only the direct Disposable elements are destroyed, and nested collections are
        // not entered. Nulls and all other values are skipped. Example: destroy(a, listOf(b, 3),
        // null) destroys a, then b.
        public fun destroy(vararg args: Any?) {
            args.forEach { 
                when (it) {
                    is Disposable -> it.destroy()
                    is ArrayList<*> -> {
                        for (idx in it.indices) {
                            val element = it[idx]
                            if (element is Disposable) {
                                element.destroy()
                            }
                        }
                    }
                    is Map<*, *> -> {
                        for (element in it.values) {
                            if (element is Disposable) {
                                element.destroy()
                            }
                        }
                    }
                    is Iterable<*> -> {
                        for (element in it) {
                            if (element is Disposable) {
                                element.destroy()
                            }
                        }
                    }
                    else -> {
                        // no op
                    }
                }
            }
        }
    }
}
