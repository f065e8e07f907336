/*
 * Holds one TV device's id, display name, online flag and power flag as a mutable data class with
 * value equality, copy and destructuring.
 */
package app.fendavel.core

/**
 * Information about one TV device.
 */
public data class TvInfo(
    /**
     * The identifier of the device.
     */
    public var id: kotlin.String,
    /**
     * The display name of the device.
     */
    public var name: kotlin.String,
    /**
     * Whether the device is online.
     */
    public var online: kotlin.Boolean,
    /**
     * Whether the device is powered on.
     */
    public var on: kotlin.Boolean,
) {
    public companion object
}
