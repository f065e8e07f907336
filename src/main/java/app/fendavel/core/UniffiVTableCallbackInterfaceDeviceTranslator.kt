/*
 * Lays out, as a JNA structure, the free, clone and translate callbacks that native code uses to
 * manage and call a Kotlin translator object. FieldOrder fixes the slot order in memory.
 */
package app.fendavel.core

import com.sun.jna.Structure

/**
 * @suppress
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "translate")
public open class UniffiVTableCallbackInterfaceDeviceTranslator(
    @JvmField public var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField public var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField public var translate: UniffiCallbackInterfaceDeviceTranslatorMethod0? = null,
) : Structure() {
    /**
     * Overwrites all three slots from the other table, so null slots there become null here.
     */
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceDeviceTranslator) {
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        translate = other.translate
    }

    /**
     * The ByValue variant lets the table be passed as a struct rather than through a pointer.
     */
    public class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        translate: UniffiCallbackInterfaceDeviceTranslatorMethod0? = null,
    ) : UniffiVTableCallbackInterfaceDeviceTranslator(uniffiFree, uniffiClone, translate),
        Structure.ByValue
}
