/*
 * Describes a stream's size, frame-rate cap, bitrate and codec; the factory below has the native
 * library fill these from preset codes.
 */
package app.fendavel.phone.ps.chiaki

data class ConnectVideoProfile(
    val width: Int, val height: Int, val maxFPS: Int, val bitrateKbps: Int, val codec: Codec
) {
    /**
     * preset passes the presets' integer value fields, but the Codec enum itself, to the native
     * call.
     */
    companion object {
        /** Preset profile as the native library builds it. */
        fun preset(resolutionPreset: VideoResolutionPreset, fpsPreset: VideoFPSPreset, codec: Codec): ConnectVideoProfile =
            ChiakiNative.videoProfilePreset(resolutionPreset.value, fpsPreset.value, codec)
    }
}
