/*
 * The foreground service that runs one reading session: it prepares the core for the game and
 * language, creates App.reader, starts the chosen source's stream into it and reports every step
 * through Live. Its state lives on the main thread: stream callbacks are posted there, and only the
 * blocking start (core prepare, PS5 search and wake) runs on a thread of its own. Each start or
 * stop bumps run, so a step left over from an earlier run does nothing. A stream that drops after
 * streaming is started again as Reconnect allows; otherwise the run ends and the service stops.
 * Dub runs beside every session and, with the capture card, CardAudio plays its sound.
 */
package app.fendavel.phone.run

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import app.fendavel.phone.App
import app.fendavel.phone.Prefs
import app.fendavel.phone.R
import app.fendavel.phone.card.CardAudio
import app.fendavel.phone.card.CardStream
import app.fendavel.phone.ps.Ps5
import app.fendavel.phone.ps.PsConsole
import app.fendavel.phone.ps.PsStream
import app.fendavel.phone.ps.chiaki.Chiaki
import app.fendavel.phone.ps.chiaki.VideoResolutionPreset
import app.fendavel.phone.read.Reader
import app.fendavel.phone.read.StreamOptions
import app.fendavel.phone.read.XboxAuto
import app.fendavel.phone.ui.MainActivity
import app.fendavel.phone.ui.T
import app.fendavel.phone.xbox.XboxConsole
import app.fendavel.phone.xbox.XboxStream
import org.json.JSONObject
import java.io.File

/** Reads the game from a console or a capture card while the app is in the background. */
class TranslateService : Service() {

    /** Where the game's picture comes from. */
    enum class Source { PS5, XBOX, CARD }

    private val main = Handler(Looper.getMainLooper())
    /** Bumped by every start and stop; a step of an older run finds it changed and does nothing. */
    private var run = 0
    private var source = Source.CARD
    private var options = StreamOptions()
    /** The PS5 at its current address, found when the run started. */
    private var console: PsConsole? = null
    private var ps: PsStream? = null
    /** Ends the stream now running; null when none runs. */
    private var end: (() -> Unit)? = null
    /** Whether the current connection reached the stream. */
    private var streamed = false
    private val reconnect = Reconnect()
    private var dub: Dub? = null
    private var audio: CardAudio? = null
    /** Keeps reading with the screen off. */
    private var wake: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        wake = getSystemService(PowerManager::class.java)
            ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lumora:translate")?.apply { acquire() }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTE, note())
        val s = intent?.getStringExtra(SOURCE)?.let { Source.valueOf(it) } ?: return START_NOT_STICKY
        // A new start replaces a run already going.
        halt()
        begin(s)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        halt()
        wake?.release()
        instance = null
        super.onDestroy()
    }

    /** The passcode the PS5 asked for. */
    fun pin(pin: String) { ps?.setLoginPin(pin) }

    private fun begin(s: Source) {
        val gen = ++run
        source = s
        reconnect.reset()
        Live.set(Live.State.STARTING, null)
        dub = Dub(this).also { it.start() }
        Thread({
            try {
                val p = Prefs(this)
                // The language chosen on the Translator tab, which the config holds.
                val config = JSONObject(App.core.configJson())
                App.core.prepare(p.game, config.optString("target_lang", p.language))
                val o = StreamOptions.from(config, p.streamLowLatency, XboxAuto.height(this))
                val c = if (s == Source.PS5 && Chiaki.available) Ps5.saved(this)?.let { find(it) } else null
                later(gen) {
                    options = o; console = c
                    App.reader = Reader(App.core).apply { options = o; power = getSystemService(PowerManager::class.java) }
                    if (s == Source.CARD && p.cardSound) audio = CardAudio(this).also { it.start() }
                    launch(gen)
                }
            } catch (e: Exception) {
                later(gen) { done(Live.State.FAILED, e.message ?: e.toString()) }
            }
        }, "translate-start").start()
    }

    /** The linked PS5 at its current address, woken first when it rests (blocks up to ~30 s). */
    private fun find(saved: PsConsole): PsConsole {
        var hit = Ps5.findAgain(saved)
        if (hit?.second == true) {
            Ps5.wakeup(hit.first)
            for (i in 1..6) {
                Thread.sleep(3000)
                hit = Ps5.findAgain(saved) ?: hit
                if (hit?.second == false) break
            }
        }
        val c = hit?.first ?: saved
        searchLog = if (hit == null) "not found; trying ${saved.host}"
            else "found at ${c.host}" + if (hit.second) " (still in rest mode)" else ""
        // The new address is kept for the next start.
        if (c.host != saved.host) Ps5.save(this, c)
        return c
    }

    /** Starts the source's stream into the reader. */
    private fun launch(gen: Int) {
        val reader = App.reader ?: return
        streamed = false
        try {
            when (source) {
                Source.PS5 -> {
                    val c = console ?: return done(Live.State.FAILED,
                        if (Chiaki.available) "هنوز به PS5 وصل (Pair) نشده‌اید: «راه‌اندازی» › «منبع»."
                        else T("PS Remote Play isn't in this build of the app."))
                    lateinit var s: PsStream
                    s = PsStream(c, reader, object : PsStream.Listener {
                        override fun onState(state: PsStream.State, detail: String?) = later(gen) {
                            changed(gen, when (state) {
                                PsStream.State.CONNECTING -> Live.State.CONNECTING
                                PsStream.State.STREAMING -> Live.State.READING
                                PsStream.State.ENDED -> Live.State.ENDED
                                PsStream.State.FAILED -> Live.State.FAILED
                            }, detail, s.lostConnection)
                        }
                        override fun onLoginPin(incorrect: Boolean) = later(gen) { Live.askPin(incorrect) }
                    }, File(cacheDir, "chiaki.log").path)
                    ps = s; end = s::stop
                    s.start(if (options.psResolution == 1080) VideoResolutionPreset.RES_1080P
                        else VideoResolutionPreset.RES_720P, options)
                    App.streamStats = s.stats
                }
                Source.XBOX -> {
                    val c = XboxConsole.saved(this) ?: return done(Live.State.FAILED, T("Choose your Xbox"))
                    val s = XboxStream(this, c, options.xboxResolution, options, reader, object : XboxStream.Listener {
                        override fun onState(state: XboxStream.State, detail: String?) = later(gen) {
                            changed(gen, when (state) {
                                XboxStream.State.CONNECTING -> Live.State.STARTING
                                XboxStream.State.STREAMING -> Live.State.READING
                                XboxStream.State.ENDED -> Live.State.ENDED
                                XboxStream.State.FAILED -> Live.State.FAILED
                            }, detail, true)
                        }
                    })
                    end = s::stop; App.streamStats = s.stats
                    s.start()
                }
                Source.CARD -> {
                    val s = CardStream(this, reader) { state, detail ->
                        later(gen) {
                            changed(gen, when (state) {
                                CardStream.State.WAITING -> Live.State.STARTING
                                CardStream.State.STREAMING -> Live.State.READING
                                CardStream.State.ENDED -> Live.State.ENDED
                                CardStream.State.FAILED -> Live.State.FAILED
                            }, detail, false)
                        }
                    }
                    end = s::stop
                    Prefs(this).let { s.start(it.card4k, it.cardDriver) }
                }
            }
        } catch (e: Exception) {
            done(Live.State.FAILED, e.message ?: e.toString())
        }
    }

    /** A stream's new state; a stream that dropped may be started again. */
    private fun changed(gen: Int, s: Live.State, detail: String?, dropped: Boolean) {
        val now = SystemClock.elapsedRealtime()
        if (s == Live.State.READING) { streamed = true; reconnect.streaming(now) }
        if (s != Live.State.ENDED && s != Live.State.FAILED) return Live.set(s, detail)
        stopStream()
        if (!reconnect.shouldRetry(dropped, streamed, now)) return done(s, detail)
        Live.set(Live.State.STARTING, "اتصال قطع شد؛ دوباره وصل می‌شود (${reconnect.used} از ${Reconnect.TRIES})…")
        later(gen, Reconnect.DELAY_MS) { launch(gen) }
    }

    /** Ends the run with its last state, and the service with it. */
    private fun done(s: Live.State, detail: String?) {
        Live.set(s, detail)
        stopSelf()
    }

    /** Runs [step] on the main thread, after [ms], if run [gen] is still the current one. */
    private fun later(gen: Int, ms: Long = 0, step: () -> Unit) {
        main.postDelayed({ if (gen == run) step() }, ms)
    }

    private fun stopStream() {
        end?.invoke()
        end = null; ps = null; App.streamStats = null
    }

    /** Stops whatever runs now; a run still going counts as ended. */
    private fun halt() {
        run++
        stopStream()
        dub?.stop(); dub = null
        audio?.stop(); audio = null
        App.reader?.close(); App.reader = null
        if (Live.state == Live.State.STARTING || Live.state == Live.State.CONNECTING || Live.state == Live.State.READING)
            Live.set(Live.State.ENDED, null)
    }

    private fun note(): Notification {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.notify_channel), NotificationManager.IMPORTANCE_LOW))
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(getString(R.string.notify_channel))
            .setContentText(getString(R.string.notify_text))
            .setContentIntent(PendingIntent.getActivity(this, 0,
                Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val SOURCE = "source"
        private const val CHANNEL = "translate"
        private const val NOTE = 1

        /** The running service; null when none runs. */
        @Volatile var instance: TranslateService? = null
            private set

        /** What the last PS5 search found, for support reports. */
        @Volatile var searchLog = ""
            private set

        fun start(ctx: Context, source: Source) {
            ctx.startForegroundService(Intent(ctx, TranslateService::class.java).putExtra(SOURCE, source.name))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, TranslateService::class.java))
        }
    }
}
