/*
 * Runs a daemon thread that keeps looking for a USB audio input and, once found, copies its 16-bit
 * PCM frames straight into a low-latency AudioTrack. start launches the thread only when
 * RECORD_AUDIO is granted, and stop sets a volatile flag and interrupts the thread, which ends
 * both the search loop in run and the copy loop in play. Other threads read playing, which is true
 * only while frames are confirmed to come from the USB device. Each session builds and releases
 * its own record and track, so a new card gets a fresh format.
 */
package app.fendavel.phone.card

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Log

/**
 * Copia el audio que entra por la tarjeta USB a la salida del móvil, en un
 * hilo propio. Si no hay tarjeta, o el audio se corta, espera 2 s y vuelve
 * a buscarla hasta que se llame a [stop].
 */
class CardAudio(private val ctx: Context) {
    private val audio = ctx.getSystemService(AudioManager::class.java)!!
    private var thread: Thread? = null

    @Volatile
    private var stopped = false

    /** Se está copiando audio de la tarjeta USB en este momento. */
    @Volatile var playing = false
        private set

    /**
     * stopped is never reset, so a start after stop lets the new thread exit at once.
     */
    fun start() {
        if (!allowed(ctx)) {
            Log.i(TAG, "no microphone permission: the card's sound isn't played")
            return
        }
        thread = Thread(::run, "card-audio").apply { isDaemon = true; start() }
    }

    fun stop() {
        stopped = true
        // The interrupt cuts a pause sleep short; the copy loop in play sees stopped after its
        // current read returns, which takes about 10 ms.
        thread?.interrupt()
        thread = null
    }

    private fun run() {
        while (!stopped) {
            val dev = usbInput()
            // pause returns false when stop was requested or the sleep was interrupted, and that
            // ends the thread.
            if (dev == null) { if (!pause(IDLE_MS)) return; continue }

            try {
                play(dev)
            } catch (e: Exception) {
                Log.w(TAG, "card sound", e)
            }
            playing = false
            if (!pause(IDLE_MS)) return
        }
    }

    /**
     * Returns true only when the loop should carry on.
     */
    private fun pause(ms: Long): Boolean = try {
        Thread.sleep(ms)
        !stopped
    } catch (_: InterruptedException) {
        false
    }

    private fun usbInput(): AudioDeviceInfo? =
        audio.getDevices(AudioManager.GET_DEVICES_INPUTS).firstOrNull { isUsb(it) }

    private fun play(dev: AudioDeviceInfo) {
        // 48 kHz si la tarjeta lo da (si no, la frecuencia más cercana), y
        // estéreo salvo que la tarjeta solo admita mono.
        val rate = pickRate(dev.sampleRates)
        // Worked cases: counts [1] give mono, [1, 2] give stereo, and an empty list is taken as
        // stereo.
        val stereo = dev.channelCounts.isEmpty() || dev.channelCounts.any { it >= 2 }
        val channelIn = if (stereo) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
        val channelOut = if (stereo) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
        var minIn = AudioRecord.getMinBufferSize(rate, channelIn, AudioFormat.ENCODING_PCM_16BIT)
        var minOut = AudioTrack.getMinBufferSize(rate, channelOut, AudioFormat.ENCODING_PCM_16BIT)
        // getMinBufferSize returns a negative error code when the rate and channel combination
        // isn't supported.
        if (minIn <= 0 || minOut <= 0) {
            Log.w(TAG, "${dev.productName}: no buffer for $rate Hz ($minIn, $minOut)")
            return
        }
        // Sin procesado si el móvil admite el source UNPROCESSED; si no, el
        // de reconocimiento de voz.
        val properties = audio.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED)
        // getProperty can return null, and only the exact text "true" selects UNPROCESSED.
        val hasUnprocessed = properties == "true"
        val source = if (hasUnprocessed) MediaRecorder.AudioSource.UNPROCESSED
                     else MediaRecorder.AudioSource.VOICE_RECOGNITION

        val record = AudioRecord.Builder()
            .setAudioSource(source)
            .setAudioFormat(AudioFormat.Builder()
                .setSampleRate(rate)
                .setChannelMask(channelIn)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build())
            .setBufferSizeInBytes(minIn shl 1)
            .build()
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build())
            .setAudioFormat(AudioFormat.Builder()
                .setSampleRate(rate)
                .setChannelMask(channelOut)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build())
            .setBufferSizeInBytes(minOut shl 1)
            .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
            .build()

        try {
            // Returning here still goes through finally, so both objects are released.
            if (record.state != AudioRecord.STATE_INITIALIZED || track.state != AudioTrack.STATE_INITIALIZED) {
                Log.w(TAG, "${dev.productName}: couldn't set up the sound (${record.state}, ${track.state})")
                return
            }
            record.setPreferredDevice(dev)
            record.startRecording()
            // At 48000 Hz in stereo this is 48000 / 100 = 480 frames × 2 = 960 shorts; read and
            // write both count shorts, so n passes straight to write.
            val buf = ShortArray(rate / 100 * if (stereo) 2 else 1)   // ~10 ms
            // No se reproduce nada hasta comprobar que la grabación sale
            // de verdad de la tarjeta.
            var flowing = false
            track.play()
            Log.i(TAG, "${dev.productName}: $rate Hz, ${if (stereo) "stereo" else "mono"}, " +
                    if (hasUnprocessed) "unprocessed" else "voice recognition")

            while (!stopped) {
                val n = record.read(buf, 0, buf.size)
                // Zero just loops again; a negative code ends the session and the outer loop looks
                // for the card again.
                if (n < 0) { Log.i(TAG, "the card's sound ended ($n)"); return }

                // Con la primera lectura se mira a qué dispositivo fue la grabación.
                if (!flowing && n > 0) {
                    val routed = record.routedDevice
                    if (routed == null || !isUsb(routed)) {
                        Log.w(TAG, "the recording went to ${routed?.productName} (${routed?.type}), not the card: not played")
                        return
                    }
                    flowing = true
                    playing = true
                }
                if (flowing && n > 0) track.write(buf, 0, n)
            }
        } finally {
            playing = false
            // stop throws IllegalStateException when recording or playback never started, as after
            // the early return; it is swallowed so that release still runs.
            try { record.stop() } catch (_: IllegalStateException) {}
            try { track.stop() } catch (_: IllegalStateException) {}
            record.release()
            track.release()
        }
    }

    companion object {
        private const val TAG = "CardAudio"
        private const val IDLE_MS = 2_000L

        fun allowed(ctx: Context) = ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

        fun isUsb(d: AudioDeviceInfo) = d.type == AudioDeviceInfo.TYPE_USB_DEVICE

        /** 48 kHz si está en la lista (o no hay lista); si no, la más cercana. */
        fun pickRate(rates: IntArray): Int {
            // Example: [44100, 96000] gives 44100, which is 3900 Hz away against 48000; on a tie,
            // minBy keeps the first rate in the list.
            if (rates.isEmpty() || NOMINAL in rates) return NOMINAL
            return rates.minBy { kotlin.math.abs(it - NOMINAL) }
        }
        private const val NOMINAL = 48_000
    }
}
