package app.fendavel.core

import com.sun.jna.Callback

/**
 * The native side releasing its handle to a Kotlin callback object.
 */
public fun interface UniffiCallbackInterfaceFree : Callback {
    public fun callback(handle: Long)
}
