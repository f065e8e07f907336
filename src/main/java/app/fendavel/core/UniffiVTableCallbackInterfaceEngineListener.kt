/*
 * Mirrors a native vtable as a JNA structure of six callback slots: free, clone and four listener
 * methods, each null until set. uniffiSetValue fills one instance from another, and UniffiByValue
 * is the variant that JNA passes by value rather than by pointer.
 */
package app.fendavel.core

import com.sun.jna.Structure

/**
 * JNA lays the slots out in this order, so it must match the native vtable's layout.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "onTranslation", "onScreen", "onStatus", "onEvent")
internal open class UniffiVTableCallbackInterfaceEngineListener(
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField internal var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField internal var onTranslation: UniffiCallbackInterfaceEngineListenerMethod0? = null,
    @JvmField internal var onScreen: UniffiCallbackInterfaceEngineListenerMethod1? = null,
    @JvmField internal var onStatus: UniffiCallbackInterfaceEngineListenerMethod2? = null,
    @JvmField internal var onEvent: UniffiCallbackInterfaceEngineListenerMethod3? = null,
) : Structure() {
    /**
     * Assigning a field copies only the reference, so both structures then hold the same callback
     * objects.
     */
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceEngineListener) {
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        onTranslation = other.onTranslation
        onScreen = other.onScreen
        onStatus = other.onStatus
        onEvent = other.onEvent
    }

    class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        onTranslation: UniffiCallbackInterfaceEngineListenerMethod0? = null,
        onScreen: UniffiCallbackInterfaceEngineListenerMethod1? = null,
        onStatus: UniffiCallbackInterfaceEngineListenerMethod2? = null,
        onEvent: UniffiCallbackInterfaceEngineListenerMethod3? = null,
    ) : UniffiVTableCallbackInterfaceEngineListener(uniffiFree, uniffiClone, onTranslation, onScreen, onStatus, onEvent),
        Structure.ByValue
}
