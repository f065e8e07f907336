/*
 * Translates English text on the device with ML Kit and tracks each target language's model
 * through its download. Tags are folded by mlCode into ML Kit codes, which key the shared sets
 * ready and downloading and the map failed; state reads those to decide whether device translates,
 * reports progress or starts a download. Downloads and translations use the Translator that
 * translatorFor keeps per target language, so switching target language leaves other clients open.
 */
package app.fendavel.phone.run

import app.fendavel.core.DeviceTranslation
import app.fendavel.core.DeviceTranslator
import app.fendavel.phone.App
import app.fendavel.phone.core.Language
import app.fendavel.phone.ui.T
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Per-language on-device translation through ML Kit: download a model once, then
 * translate locally.
 *
 * ML Kit names its models with its own language codes, so BCP-47 country
 * tags are folded first. Traditional Chinese has no model and reports as
 * [State.UNSUPPORTED] rather than failing at download time.
 */
object MlTranslate {

    /**
     * ML Kit codes whose model is known to be on the phone, added by a finished download or by the
     * downloaded check; nothing here ever removes a code.
     */
    private val ready = ConcurrentHashMap.newKeySet<String>()
    /**
     * Codes with a background download queued or running; its add in startDownload lets only one
     * download per code in.
     */
    private val downloading = ConcurrentHashMap.newKeySet<String>()
    /**
     * Error text of the last failed background download per code, cleared when startDownload
     * queues that code again.
     */
    private val failed = ConcurrentHashMap<String, String>()
    // Downloads run one at a time on a daemon thread; finishing still fires the caller's done().
    private val pool: ExecutorService =
        Executors.newSingleThreadExecutor { r ->
            Thread(r, "mlkit-translate-download").apply { isDaemon = true }
        }

    /** Where a language stands for the free local translator. */
    enum class State { UNSUPPORTED, MISSING, DOWNLOADING, READY, FAILED }

    /** The free local translator, as the core sees it. */
    val device: DeviceTranslator = object : DeviceTranslator {
        // Returns translated text with a null message, or empty text with a message to show;
        // exceptions from the READY branch are turned into that message.
        override fun translate(text: String, lang: String): DeviceTranslation {
            val name = App.core.languages().find { it.code == lang }?.name ?: lang
            return when (state(lang)) {
                State.UNSUPPORTED -> DeviceTranslation(
                    "", T("The free local translator has no {lang}: choose another translation service.", "lang" to name),
                )
                State.READY -> try {
                    DeviceTranslation(MlTranslate.translate(lang, text), null)
                } catch (e: Exception) {
                    // Tasks.await wraps the real error in an ExecutionException, so the cause's
                    // message is preferred, with the class name as the last fallback.
                    DeviceTranslation("", (e.cause ?: e).message ?: e.javaClass.simpleName)
                }
                // Already downloading: say so.
                State.DOWNLOADING -> DeviceTranslation(
                    "", T("Downloading {lang} for the free local translator…", "lang" to name),
                )
                // Missing or failed: start the download.
                else -> {
                    // MISSING and FAILED both end up here, so a failed language gets a fresh
                    // attempt on the next request; this text is left untranslated.
                    startDownload(lang)
                    DeviceTranslation("", T("The language isn't on this phone yet: open Translator to download it."))
                }
            }
        }
    }

    /** The ML Kit model code for a BCP-47 tag, or null when there is no model. */
    fun mlCode(code: String): String? {
        // Regional and script tags fold to the base code ML Kit uses, e.g. pt-BR becomes pt; other
        // tags pass through unchanged.
        val tag = when (code) {
            "zh-Hant" -> return null // no traditional-Chinese model exists
            "zh-Hans" -> "zh"
            "fil" -> "tl"
            "es-ES", "es-MX" -> "es"
            "pt-BR" -> "pt"
            else -> code
        }
        // fromLanguageTag gives null for a tag without a model, so an unknown tag ends up
        // UNSUPPORTED.
        return TranslateLanguage.fromLanguageTag(tag)
    }

    fun state(code: String): State {
        // The in-memory sets are checked first, and the model manager is asked only for a code
        // none of them holds; a FAILED code is never checked on disk.
        val c = mlCode(code) ?: return State.UNSUPPORTED
        return when {
            c in ready -> State.READY
            c in downloading -> State.DOWNLOADING
            failed.containsKey(c) -> State.FAILED
            // Already on the phone: report READY before anything is translated.
            downloaded(c) -> State.READY
            else -> State.MISSING
        }
    }

    /** The error from the last failed download, when [code] is FAILED. */
    fun failure(code: String): String? = mlCode(code)?.let { failed[it] }

    private fun downloaded(c: String): Boolean {
        // Tasks.await blocks for up to 10 seconds, and any exception, including the timeout,
        // counts as not downloaded.
        val ok = try {
            Tasks.await(
                RemoteModelManager.getInstance()
                    .isModelDownloaded(TranslateRemoteModel.Builder(c).build()),
                10, TimeUnit.SECONDS,
            )
        } catch (e: Exception) {
            false
        }
        // Only a positive answer is cached, so a missing model is asked about again on every later
        // state call.
        if (ok) ready.add(c)
        return ok
    }

    /**
     * One client per code, changed only under the lock in translatorFor and kept open, so a task
     * on another language is never cut off.
     */
    private val clients = HashMap<String, Translator>()

    private fun translatorFor(c: String): Translator {
        synchronized(this) {
            // Reuses the client kept for c, or makes it; the source is always English.
            return clients.getOrPut(c) {
                Translation.getClient(
                    TranslatorOptions.Builder()
                        .setSourceLanguage(TranslateLanguage.ENGLISH)
                        .setTargetLanguage(c)
                        .build(),
                )
            }
        }
    }

    /**
     * Downloads [code]'s model in the background; [done] is called when
     * the state moves on. No-op when unsupported, already ready, or queued already.
     */
    fun startDownload(code: String, done: (() -> Unit)? = null) {
        val c = mlCode(code) ?: return
        // Ready or already-queued codes return without calling done; add returns false for a code
        // already in the set, so checking and claiming are one step.
        if (c in ready || !downloading.add(c)) return
        failed.remove(c)
        pool.execute {
            try {
                val t = translatorFor(c)
                // Waits up to 15 minutes, and with a single pool thread any other queued language
                // waits behind it.
                Tasks.await(t.downloadModelIfNeeded(DownloadConditions.Builder().build()), 15, TimeUnit.MINUTES)
                ready.add(c)
            } catch (e: Exception) {
                failed[c] = (e.cause ?: e).message ?: e.javaClass.simpleName
            } finally {
                // finally runs on success and failure, so the code always leaves downloading and
                // done is called on the pool thread.
                downloading.remove(c)
                done?.invoke()
            }
        }
    }

    /**
     * Downloads a model synchronously (call from a background thread). Throws when
     * there is no model for [code] or the download fails.
     */
    @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
    fun download(code: String, timeoutSec: Long = 600) {
        // Unlike startDownload, this leaves downloading and failed untouched and lets errors reach
        // the caller.
        val c = mlCode(code) ?: throw IllegalArgumentException("no on-device model for $code")
        val t = translatorFor(c)
        Tasks.await(t.downloadModelIfNeeded(DownloadConditions.Builder().build()), timeoutSec, TimeUnit.SECONDS)
        ready.add(c)
    }

    /** Translates [text] from English to [code]. The model must already be downloaded. */
    @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
    fun translate(code: String, text: String): String {
        val c = mlCode(code) ?: throw IllegalArgumentException("no on-device model for $code")
        val t = translatorFor(c)
        return Tasks.await(t.translate(text), 30, TimeUnit.SECONDS)
    }
}
