/*
 * Implements Core over the native engine bindings, mostly by direct delegation. The engine gets
 * config and data folders under the app's files dir, plus a listener. That listener keeps a
 * concurrent map of the text each screen area shows, which onScreen copies. It also forwards line
 * and status events to the current CoreListener. Engine exceptions are rethrown as the app's
 * CoreException with the engine's reason, and TV pairing errors become PairResult values.
 */
package app.fendavel.phone.core

import android.content.Context
import android.os.Build
import android.provider.Settings
import app.fendavel.core.Engine
import app.fendavel.core.EngineListener
import app.fendavel.core.PairException
import app.fendavel.core.TranslatedLine
import app.fendavel.phone.run.MlTranslate
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/** Speaks to the real engine through its FFI bindings. */
class RustCore(context: Context, recognizer: Recognizer) : Core {

    private val ctx = context.applicationContext
    /**
     * Maps each area id to the text last shown there. It is written from engine callbacks and read
     * by onScreen, hence a concurrent map, and prepare clears it.
     */
    private val shown = ConcurrentHashMap<String, String>()
    private val engine = Engine(
        dataDir = ctx.filesDir.resolve("vit").path,
        dbDir = ctx.filesDir.resolve("vit-db").path,
        recognizer = RecognizerAdapter(recognizer),
        listener = object : EngineListener {
            // A line with an empty area still notifies the listener but changes no area. A line
            // with English but empty text leaves its area as it was.
            override fun onTranslation(line: TranslatedLine) {
                // A line with neither English nor text clears its area;
                // a line with text replaces what the area showed.
                if (line.area.isNotEmpty()) {
                    if (line.en.isEmpty() && line.text.isEmpty())
                        shown.remove(line.area)
                    else if (line.text.isNotEmpty())
                        shown[line.area] = line.text
                }
                listener?.linesChanged()
            }

            override fun onStatus(message: String) {
                listener?.status(message)
            }

            // Events and screen layouts are not used here.
            override fun onEvent(name: String, json: String) {}
            override fun onScreen(layoutJson: String?) {}
        },
    )

    init {
        // translations run on the device, through the shared MlTranslate
        app.fendavel.core.setDeviceTranslator(MlTranslate.device)
    }

    override val name = "vi-translator-core ${app.fendavel.core.coreVersion()}"
    override val coreVersion: String = app.fendavel.core.coreVersion()

    /**
     * Volatile so that a listener set on one thread is seen by engine callbacks, which may run on
     * another.
     */
    @Volatile private var listener: CoreListener? = null

    // One direct buffer, reused across frames, handed to the engine by address.
    private var frameBuf: ByteBuffer? = null

    override fun games(): List<Game> =
        engine.games().map { Game(it.id, it.name) }

    override fun languages(): List<Language> =
        app.fendavel.core.languages().map {
            Language(it.code, it.native.ifEmpty { it.name }, it.rtl, it.name)
        }

    override fun prepare(game: String, language: String) {
        shown.clear() // a new session starts with an empty screen
        try {
            engine.prepare(game, language)
        } catch (e: app.fendavel.core.CoreException) {
            // Uses the Failed variant's reason, else the message, else the exception's text, so
            // the rethrown CoreException always carries a reason.
            val reason = (e as? app.fendavel.core.CoreException.Failed)?.reason
                ?: e.message ?: e.toString()
            throw CoreException(reason)
        }
    }

    override fun processFrame(rgba: ByteArray, width: Int, height: Int): Long {
        // reuse the buffer while it is big enough for this frame
        var buf = frameBuf
        // The buffer grows only for a bigger frame: a 1280x720 RGBA frame needs 3,686,400 bytes,
        // and a later 640x360 frame of 921,600 bytes reuses that buffer.
        if (buf == null || buf.capacity() < rgba.size) {
            buf = ByteBuffer.allocateDirect(rgba.size)
            frameBuf = buf
        }
        // Resets the position so put writes from the start. The engine is given rgba.size as the
        // length, not the buffer's capacity.
        buf.clear()
        buf.put(rgba, 0, rgba.size)
        val addr = Native.getDirectBufferPointer(buf)
        return engine.processFrameAt(Pointer.nativeValue(addr).toULong(),
                                     rgba.size.toULong(), width.toUInt(), height.toUInt()).toLong()
    }

    override fun noPicture() {
        engine.noPicture()
    }

    /**
     * Returns a copy, so callers get a snapshot that later callbacks don't change; this replaces
     * the default built from lines.
     */
    override fun onScreen(): Map<String, String> = HashMap(shown)

    override fun lines(max: Int): List<Line> =
        engine.recentLines(max.toUInt()).map {
            Line(
                id = it.id.toLong(),
                areaId = it.area,
                original = it.en,
                translated = it.text,
                timeMs = it.atMs.toLong(),
            )
        }

    override fun setListener(listener: CoreListener?) {
        this.listener = listener
    }

    override fun service(): Pair<Service, String> {
        val w = JSONObject(engine.configJson())
        // Matches the engine name in the live config to a Service; an unknown or missing name
        // falls back to MEMORY.
        val s = Service.entries.firstOrNull { it.engine == w.optString("engine") } ?: Service.MEMORY
        // Services without a keyName return an empty key, and optString gives an empty string when
        // the field is missing.
        val key = s.keyName?.let { w.optString(it) }.orEmpty()
        return s to key
    }

    override fun setService(service: Service, key: String) {
        val w = JSONObject().put("engine", service.engine)
        // The patch holds only the engine field and, when the service has a key field, the trimmed
        // key, so the rest of the config is left as it was.
        service.keyName?.let { w.put(it, key.trim()) }
        engine.updateConfig(w.toString())
    }

    override fun configJson(): String = engine.configJson()

    override fun adoptStreamResolutions(ps5: Int, xbox: Int) {
        engine.adoptStreamResolutions(ps5.coerceAtLeast(0).toUInt(), xbox.coerceAtLeast(0).toUInt())
    }

    override fun updateConfig(patch: String) {
        try { engine.updateConfig(patch) } catch (e: app.fendavel.core.CoreException) {
            throw CoreException((e as? app.fendavel.core.CoreException.Failed)?.reason ?: e.message ?: e.toString())
        }
    }

    override fun memoryStatsJson(): String = engine.memoryStatsJson()

    override fun memoryClear(): Boolean {
        engine.memoryClear()
        return true
    }

    override fun pageOptions(game: String): String? = engine.pageOptions(game)

    override fun screenJson(): String? = engine.screenJson()

    override fun overlayJson(): String? = engine.overlayStateJson()

    override fun takeSnapshot(rgba: ByteArray, width: Int, height: Int): String? =
        try { engine.takeSnapshot(rgba, width.toUInt(), height.toUInt()) } catch (e: app.fendavel.core.CoreException) {
            throw CoreException((e as? app.fendavel.core.CoreException.Failed)?.reason ?: e.message ?: e.toString())
        }

    override fun lanInfo(): String? = engine.lanInfo()
    override fun localViewerUrl(): String? = engine.localViewerUrl()
    override fun fontList(): List<String> = engine.fontList()
    override fun perfJson(): String = engine.perfJson()
    /**
     * Asks for PORT (8791) and returns the port the engine reports, as a value from 0 to 65535.
     */
    override fun startServer(): Int = engine.startTvServer(PORT.toUShort()).toInt() and 0xFFFF
    override fun stopServer() { engine.stopTvServer() }

    override fun findTvs(): List<Tv> =
        engine.findTvs().filter { !it.connected }.map { Tv(it.id, it.name, it.address) }

    /**
     * Address and code are trimmed. The specific PairException cases map to their own results, and
     * any other PairException means UNREACHABLE, so the general catch must stay last.
     */
    override fun pairTv(address: String, code: String): PairResult =
        try {
            engine.pairTv(address.trim(), code.trim(), deviceName())
            PairResult.OK
        } catch (e: PairException.WrongCode) { PairResult.WRONG_CODE }
        catch (e: PairException.TooMany) { PairResult.NEW_CODE }
        catch (e: PairException.NotSharing) { PairResult.NOT_SHARING }
        catch (e: PairException) { PairResult.UNREACHABLE }

    override fun pairedTvs(): List<Tv> =
        engine.listTvs().map { Tv(it.id, it.name, "", it.online, it.on) }

    override fun setTvOn(id: String, on: Boolean): Boolean = engine.setTvOn(id, on)

    override fun forgetTv(id: String) { engine.removeTv(id) }

    private fun deviceName(): String {
        // The user's device name when set, else the model; at most 60 chars.
        val named = listOf("device_name").firstNotNullOfOrNull {
            // A lookup that throws counts as unset, as does a blank value; in both cases
            // Build.MODEL is used.
            try { Settings.Global.getString(ctx.contentResolver, it) } catch (_: RuntimeException) { null }
        }?.trim()?.takeIf { it.isNotEmpty() } ?: Build.MODEL
        return named.take(60)
    }

    /** Reads a folder of page scans through the engine; returns the engine's report. */
    fun readPagesFolder(dir: String, paddle: Boolean, fresh: Boolean): String =
        engine.readPagesFolder(dir, paddle, fresh)

    companion object { const val PORT = 8791 }
}
