/*
 * Declares what the engine can do: set up for a game and language, patch its config, take whole
 * frames or pre-cropped areas, report results as lists or JSON strings, clear memory and report
 * stats, and run a TV server that finds, pairs, lists and removes TVs. Methods marked @Throws
 * report failure as CoreException, and the others declare no exception. Sizes, ports and counts
 * use unsigned Kotlin types.
 */
package app.fendavel.core

interface EngineInterface {
    @Throws(CoreException::class)
    fun `prepare`(`game`: kotlin.String, `language`: kotlin.String)
    
    @Throws(CoreException::class)
    fun `updateConfig`(`patch`: kotlin.String)
    
    @Throws(CoreException::class)
    fun `startSync`()
    
    /**
     * Takes a whole frame as RGBA bytes with its width and height. Unlike processAreas, it
     * declares no CoreException.
     */
    fun `processFrame`(`rgba`: kotlin.ByteArray, `width`: kotlin.UInt, `height`: kotlin.UInt): kotlin.ULong
    
    /**
     * Each AreaWords brings its own crop pixels and words. The full frame's width and height are
     * passed separately.
     */
    @Throws(CoreException::class)
    fun `processAreas`(`frameWidth`: kotlin.UInt, `frameHeight`: kotlin.UInt, `areas`: List<AreaWords>): kotlin.ULong
    
    fun `readAreas`(): List<ReadArea>
    
    fun `screenJson`(): kotlin.String
    
    fun `overlayStateJson`(): kotlin.String
    
    fun `recentLines`(`max`: kotlin.UInt): List<RecentLine>
    
    @Throws(CoreException::class)
    fun `fontList`(): List<kotlin.String>
    
    /**
     * Takes the same kind of RGBA frame as processFrame but returns a String, not a number.
     */
    fun `takeSnapshot`(`rgba`: kotlin.ByteArray, `width`: kotlin.UInt, `height`: kotlin.UInt): kotlin.String
    
    @Throws(CoreException::class)
    fun `noPicture`(): kotlin.ULong
    
    @Throws(CoreException::class)
    fun `setTargetLang`(`code`: kotlin.String)
    
    @Throws(CoreException::class)
    fun `memoryClear`()
    
    fun `memoryStatsJson`(): kotlin.String
    
    fun `perfJson`(): kotlin.String
    
    fun `configJson`(): kotlin.String
    
    fun `games`(): List<Game>
    
    fun `pageOptions`(`game`: kotlin.String): kotlin.String
    
    /**
     * Takes a port and returns a UShort port value. It can fail with CoreException.
     */
    @Throws(CoreException::class)
    fun `startTvServer`(`port`: kotlin.UShort): kotlin.UShort
    
    fun `stopTvServer`()
    
    /**
     * Returns null when no URL is available. homeAddress below can also return null.
     */
    fun `localViewerUrl`(): kotlin.String?
    
    fun `homeAddress`(): kotlin.String?
    
    @Throws(CoreException::class)
    fun `findTvs`(): List<FoundTv>
    
    /**
     * Takes a TV's address, a code and a device name, and returns a String. It can fail with
     * CoreException.
     */
    @Throws(CoreException::class)
    fun `pairTv`(`address`: kotlin.String, `code`: kotlin.String, `deviceName`: kotlin.String): kotlin.String
    
    fun `listTvs`(): List<TvInfo>
    
    /**
     * Returns a Boolean for the given id, rather than throwing.
     */
    fun `removeTv`(`id`: kotlin.String): kotlin.Boolean
    
    fun `lanInfo`(): kotlin.String
    
    fun `game`(): kotlin.String
    
    companion object {
        
    }
}
