package app.fendavel.core

import com.sun.jna.Callback

/**
 * The native side asking for a second handle to a Kotlin callback object.
 */
public fun interface UniffiCallbackInterfaceClone : Callback {
    public fun callback(handle: Long): Long
}
