/*
 * Lays out, as a JNA structure, the free, clone and onRefreshToken callbacks through which native
 * code manages and notifies a Kotlin token listener. FieldOrder fixes the slot order in memory.
 */
package app.fendavel.core

import com.sun.jna.Structure

/**
 * @suppress
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "onRefreshToken")
public open class UniffiVTableCallbackInterfaceXboxTokenListener(
    @JvmField public var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField public var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField public var onRefreshToken: UniffiCallbackInterfaceXboxTokenListenerMethod0? = null,
) : Structure() {
    /**
     * Overwrites every slot from the other table, so a null slot there becomes null here.
     */
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceXboxTokenListener) {
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        onRefreshToken = other.onRefreshToken
    }

    /**
     * The ByValue variant lets the table be passed as a struct instead of by pointer.
     */
    public class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        onRefreshToken: UniffiCallbackInterfaceXboxTokenListenerMethod0? = null,
    ) : UniffiVTableCallbackInterfaceXboxTokenListener(uniffiFree, uniffiClone, onRefreshToken),
        Structure.ByValue
}
