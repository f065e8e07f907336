/*
 * Bundles one area's cropped RGBA bytes, the crop's width and height, its CropWord list and a sure
 * flag.
 */
package app.fendavel.core

data class AreaWords (
    var `areaId`: kotlin.String, 
    @Suppress("ArrayInDataClass")
    var `cropRgba`: kotlin.ByteArray, 
    var `cropWidth`: kotlin.UInt, 
    var `cropHeight`: kotlin.UInt, 
    var `words`: List<CropWord>, 
    var `sure`: kotlin.Boolean
) {
    companion object
}
