/*
 * Defines what the phone app needs from a translation engine: game and language lists, session
 * setup, frame input, translated lines, service and config settings, memory and overlay state, TV
 * pairing and a local server. prepare starts a session before frames are fed in. Results come back
 * through lines and onScreen, and through the registered CoreListener. Many members have defaults
 * (empty JSON, null, false), so an implementation may leave them out.
 */
package app.fendavel.phone.core

/**
 * Everything the app needs from the engine.
 */
interface Core {
    val name: String
    fun games(): List<Game>
    fun languages(): List<Language>

    /**
     * Start a session for [game], translating into [language] (a code from
     * [languages]). Throws CoreException with the engine's reason.
     */
    fun prepare(game: String, language: String)

    /** One RGBA frame from the capture. */
    fun processFrame(rgba: ByteArray, width: Int, height: Int): Long

    /** Tells the engine the captured frame had no picture. */
    fun noPicture()

    /**
     * The screen right now: area id -> the latest translation there,
     * empty ones dropped.
     */
    fun onScreen(): Map<String, String> =
        lines(40).groupBy { it.areaId }.mapValues { it.value.last().translated }.filterValues { it.isNotEmpty() }

    /** Recent lines, at most [max]. */
    fun lines(max: Int): List<Line>

    /**
     * Registers the receiver of line and status callbacks; null stops them.
     */
    fun setListener(listener: CoreListener?)

    /**
     * Which translation service the engine is using, and its key for that
     * service (empty when the service needs none).
     */
    fun service(): Pair<Service, String>

    /** Hands the engine the PS5 and Xbox stream resolutions. */
    fun adoptStreamResolutions(ps5: Int, xbox: Int) {}

    /**
     * Selects the translation service and its key; service reads the same pair back from the
     * config.
     */
    fun setService(service: Service, key: String)

    /** The complete live config as JSON. */
    fun configJson(): String

    /**
     * Apply a partial config over the live one. Throws [CoreException]
     * with the engine's reason when the patch is rejected.
     */
    fun updateConfig(patch: String)

    /** The memory's state as JSON; "{}" when there is none to show. */
    fun memoryStatsJson(): String = "{}"

    /** Wipe the memory store. Returns whether the request went through. */
    fun memoryClear(): Boolean = false

    /** The game's configurable pages as JSON; null when the core has none to show. */
    fun pageOptions(game: String): String? = null

    /** The overlay's live state as JSON; null when there is none. */
    fun overlayJson(): String? = null

    /** The current screen state as JSON; null when there is none. */
    fun screenJson(): String? = null

    /**
     * Lists TVs found for pairing; RustCore leaves out those already connected.
     */
    fun findTvs(): List<Tv>
    /**
     * Pairs with the TV at address using its code and reports the outcome as a PairResult rather
     * than throwing.
     */
    fun pairTv(address: String, code: String): PairResult
    fun pairedTvs(): List<Tv>                     // paired, with live statuses
    fun setTvOn(id: String, on: Boolean): Boolean // wake / sleep a paired TV
    fun forgetTv(id: String)

    /** This core's version; "" with no real core. */
    val coreVersion: String get() = ""

    fun takeSnapshot(rgba: ByteArray, width: Int, height: Int): String? = null
    fun localViewerUrl(): String? = null
    fun fontList(): List<String> = emptyList()
    fun perfJson(): String = "{}"
    fun lanInfo(): String? = null
    /**
     * Starts the TV server and returns the port it reports.
     */
    fun startServer(): Int
    fun stopServer()
}
