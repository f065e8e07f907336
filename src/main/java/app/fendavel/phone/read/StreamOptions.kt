/*
 * Parses an optional JSON config into an immutable set of streaming choices, checking each key on
 * its own so that one bad value never affects the others. [from] is the entry point. Numbers go
 * through optIntOrNull, which treats Int.MIN_VALUE as "not an int", so that exact literal also
 * counts as absent. Booleans go through optFlag, and heights go through [resolution] and
 * [xboxHeight]. Low latency and the Xbox AUTO height come from the caller, not the JSON; a caller
 * that wants the per-device AUTO height must pass it in, for example from XboxAuto.height(ctx).
 * The derived getters read fields back. readFps is clamped to 0..120, so readIntervalMs uses
 * integer division: 60 gives 16 ms and 120 gives 8 ms.
 */
package app.fendavel.phone.read

import org.json.JSONObject

/**
 * Every stream-tuning choice in one place, parsed from the Remote Play JSON config by [from].
 * Each key is optional; an absent or invalid value falls back to the default.
 */
data class StreamOptions(
    val stats: Boolean = false,
    // stream stats overlay (developer option; default off).
    val threaded: Boolean = false, // reading + decode on the worker
    // 0 = reader at full speed; >0 = emit frames at a fixed cadence of this many
    // frames/sec. [readIntervalMs] converts it to the interval between emits.
    val readFps: Int = 0,
    // Decoder route: SOFTWARE or HARDWARE; anything other than software falls back to HARDWARE.
    val decoder: String = "hardware",
    val lowLatency: Boolean = false, // low-latency mode, supplied by the caller of [from]
    // h264 / h265 ("hevc" also selects h265); other values → h264.
    val codec: String = "h264",
    val fps: Int = 30, // 30 or 60; anything else → 30
    val psResolution: Int = 720, // PS5 height: 720 or 1080; anything else → 720
    val xboxResolution: Int = 1080, // xbox capture height, resolved by [Companion.xboxHeight]
    val bitrateKbps: Int = 0, // 0 = engine default; clamped to [0, 100000]
    val fastRecovery: Boolean = false,
) {
    /** True when the software decoder is requested rather than the hardware decoder. */
    val software: Boolean get() = decoder == SOFTWARE

    /** True when the h265 codec is requested (else H.264). */
    val h265: Boolean get() = codec == H265

    /** Interval in ms between emits derived from [readFps], or 0 = unthrottled. */
    val readIntervalMs: Long get() = if (readFps > 0) 1000L / readFps else 0L

    /**
     * Holds only constants and stateless parsing helpers, so callers may use them directly without
     * building a StreamOptions.
     */
    companion object {
        /**
         * In [from], only this exact lowercase string from stream_decoder selects software,
         * because that comparison does not lowercase; "Software" therefore falls back to HARDWARE.
         */
        const val SOFTWARE = "software"
        const val HARDWARE = "hardware" // the default, also the fallback for an invalid value
        const val H264 = "h264" // the default codec
        /**
         * The h265 getter compares codec with this constant only, so "hevc" means h265 only after
         * [from] maps it; a directly constructed StreamOptions(codec = "hevc") reports h265 false.
         */
        const val H265 = "h265"
        /**
         * Also the fallback when ps5_resolution is absent, not an int, or anything other than 720
         * or 1080.
         */
        const val PS_DEFAULT_RESOLUTION = 720 // ps5_resolution default

        /**
         * Used when stream_fps is absent, null, not an int, or any value besides 30 and 60, for
         * example 45.
         */
        const val PS_DEFAULT_FPS = 30 // stream_fps default
        /**
         * This equals XBOX_AUTO, so xboxChoice's fallback is the AUTO sentinel itself. For
         * example, xbox_resolution 900 gives xboxChoice 1, and xboxHeight then returns autoHeight,
         * such as 1080.
         */
        const val XBOX_DEFAULT_RESOLUTION = 1 // xbox_resolution default
        /**
         * This sentinel never collides with a real height, because xboxChoice keeps only 720 or
         * 1080.
         */
        const val XBOX_AUTO = 1 // xbox_resolution choice resolved per device

        /** xbox_resolution: a fixed 720 or 1080 is kept; anything else → the default (AUTO). */
        fun xboxChoice(c: JSONObject): Int = c.optInt("xbox_resolution", 0).let { if (it == 720 || it == 1080) it else XBOX_DEFAULT_RESOLUTION }

        /** xbox_resolution → the capture height: a fixed 720/1080 choice is kept,
         * [XBOX_AUTO] resolves to [autoHeight]. */
        fun xboxHeight(
            c: JSONObject,
            autoHeight: Int,
        ): Int = xboxChoice(c).let { if (it == XBOX_AUTO) autoHeight else it }

        /** 720 or 1080 from [key]; anything else → [def]. */
        fun resolution(
            c: JSONObject,
            key: String,
            def: Int,
        ): Int = c.optInt(key, 0).let { if (it == 720 || it == 1080) it else def }

        /** Optional integer: null when the key is absent, null or not an int. */
        private fun optIntOrNull(
            obj: JSONObject,
            key: String,
        ): Int? = if (obj.has(key) && !obj.isNull(key)) obj.optInt(key, Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE } else null

        /** Optional boolean: false when the key is absent or null. */
        private fun optFlag(
            obj: JSONObject,
            key: String,
        ): Boolean = obj.has(key) && !obj.isNull(key) && obj.optBoolean(key, false)

        /** Parse the Remote Play JSON config into the streaming options. Every key optional.
         *  [xboxAutoHeight] is the height used when xbox_resolution is AUTO. */
        fun from(
            c: JSONObject,
            lowLatency: Boolean = false,
            xboxAutoHeight: Int = XboxAuto.HIGH,
        ): StreamOptions = StreamOptions(
            stats = optFlag(c, "stream_stats"),
            threaded = optFlag(c, "stream_threaded"),
            readFps = optIntOrNull(c, "stream_read_fps")?.coerceIn(0, 120) ?: 0,
            decoder = if (c.optString("stream_decoder") == SOFTWARE) SOFTWARE else HARDWARE,
            lowLatency = lowLatency,
            codec = if (c.optString("stream_codec").lowercase() in listOf(H265, "hevc")) H265 else H264,
            // Only 30 or 60 are accepted; otherwise the default 30.
            fps = optIntOrNull(c, "stream_fps").let { if (it == 30 || it == 60) it!! else PS_DEFAULT_FPS },
            psResolution = resolution(c, "ps5_resolution", PS_DEFAULT_RESOLUTION),
            xboxResolution = xboxHeight(c, xboxAutoHeight),
            bitrateKbps = optIntOrNull(c, "stream_bitrate_kbps")?.coerceIn(0, 100_000) ?: 0,
            fastRecovery = optFlag(c, "stream_fast_recovery"),
        )
    }
}
