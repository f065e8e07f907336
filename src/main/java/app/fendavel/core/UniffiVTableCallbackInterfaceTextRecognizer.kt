/*
 * Describes a table of four callback pointers that JNA lays out as a native struct, so native code
 * can reach a Kotlin text recognizer through free, clone, recognize and maxDimension entries. Each
 * entry is nullable and defaults to null.
 */
package app.fendavel.core

import com.sun.jna.Structure

/**
 * JNA lays out the fields in this order, so reordering them would misplace every pointer the
 * native side reads.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "recognize", "maxDimension")
internal open class UniffiVTableCallbackInterfaceTextRecognizer(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var recognize: UniffiCallbackInterfaceTextRecognizerMethod0? = null,
    @JvmField var maxDimension: UniffiCallbackInterfaceTextRecognizerMethod1? = null,
) : Structure() {

    /**
     * Overwrites all four entries with the values held by other.
     */
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceTextRecognizer) {
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        recognize = other.recognize
        maxDimension = other.maxDimension
    }

    /**
     * Same layout, but passed by value where a native signature expects the struct itself.
     */
    internal class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        recognize: UniffiCallbackInterfaceTextRecognizerMethod0? = null,
        maxDimension: UniffiCallbackInterfaceTextRecognizerMethod1? = null,
    ): UniffiVTableCallbackInterfaceTextRecognizer(uniffiFree,uniffiClone,recognize,maxDimension,), Structure.ByValue
}
