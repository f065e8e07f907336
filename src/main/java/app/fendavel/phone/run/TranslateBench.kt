/*
 * Runs three manual on-device checks, each on a new thread so the caller returns at once: timed
 * translation of a JSON list through MlTranslate, a drawn subtitle frame fed repeatedly to
 * App.core, and a two-engine read of an image folder through RustCore. Results go to files under
 * filesDir or to the log under VIT-BENCH. Each thread catches and logs its own failure, so nothing
 * reaches the caller.
 */
package app.fendavel.phone.run

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Log
import app.fendavel.phone.App
import app.fendavel.phone.core.RustCore
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.ByteBuffer

// On-device checks: translation timing over bench.json, a synthetic-frame demo of the core,
// and reading a folder of page images with both OCR engines. Results go to files/ and the log.
object TranslateBench {
    private const val TAG = "VIT-BENCH"

    /** Translates every "en" entry of files/bench.json to [lang], timing each, into
     *  files/bench-out.json. */
    fun run(ctx: Context, lang: String) {
        // bench.json must be an array of objects with an "en" string; a bad entry throws and ends
        // the run before bench-out.json is written.
        Thread {
            try {
                val filesDir = ctx.filesDir
                val bench = JSONArray(File(filesDir, "bench.json").readText())
                val t0 = System.nanoTime()
                // The model download is timed apart from translation, so its one-off cost is in no
                // entry.
                MlTranslate.download(lang)
                Log.i(TAG, "model ready in ${(System.nanoTime() - t0) / 1_000_000} ms")
                // A throwaway translation keeps first-call costs out of the first entry's time.
                MlTranslate.translate(lang, "Warm up.")
                val results = JSONArray()
                for (i in 0 until bench.length()) {
                    val text = bench.getJSONObject(i).getString("en")
                    val ts = System.nanoTime()
                    val out = MlTranslate.translate(lang, text)
                    // ms is a double: 1,234,567 ns is stored as 1.234567.
                    results.put(JSONObject().put("en", text).put("out", out)
                        .put("ms", (System.nanoTime() - ts) / 1e6))
                }
                // toString(1) indents each nesting level by one space.
                File(filesDir, "bench-out.json").writeText(results.toString(1))
                Log.i(TAG, "done ${results.length()}")
            } catch (e: Exception) { Log.e(TAG, "failed", e) }
        }.start()
    }

    /** Feeds a drawn 1280x720 frame with [text] as a subtitle to the core and logs its lines. */
    fun demo(text: String) {
        Thread {
            try {
                val core = App.core
                // prepare runs once before any frame is processed.
                core.prepare("gta6", "ar")
                val bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                canvas.drawColor(0xFF293345.toInt())
                // The band covers y 430 to the bottom, behind text drawn later at baseline 645 and
                // centred at x 640, half the width.
                canvas.drawRect(0f, 430f, 1280f, 720f, Paint().apply { color = 0xFF73594C.toInt() })
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    textSize = 34f
                    typeface = Typeface.DEFAULT_BOLD
                    textAlign = Paint.Align.CENTER
                    style = Paint.Style.STROKE
                    strokeWidth = 6f
                    color = 0xFF000000.toInt()
                }
                // Outline first, then the white fill on top.
                canvas.drawText(text, 640f, 645f, paint)
                paint.style = Paint.Style.FILL
                paint.color = 0xFFFFFFFF.toInt()
                canvas.drawText(text, 640f, 645f, paint)
                // ARGB_8888 uses 4 bytes per pixel, so the buffer holds 1280 × 720 × 4 = 3,686,400
                // bytes, and the same array is sent every frame.
                val buffer = ByteBuffer.allocate(bitmap.byteCount)
                bitmap.copyPixelsToBuffer(buffer)
                val bytes = buffer.array()
                // 80 frames 250 ms apart take about 20 s; lines are logged when i is 19, 39, 59
                // and 79.
                for (i in 0 until 80) {
                    core.processFrame(bytes, 1280, 720)
                    Thread.sleep(250)
                    if (i % 20 == 19) {
                        for (line in core.lines(3)) {
                            Log.i(TAG, "line: ${line.original} -> ${line.translated}")
                        }
                    }
                }
            } catch (e: Exception) { Log.e(TAG, "demo failed", e) }
        }.start()
    }

    /** Reads files/[dir] with each OCR engine into files/[dir]-<engine>.txt. */
    fun readPages(ctx: Context, dir: String) {
        Thread {
            // Catching Throwable, not only Exception, logs errors too rather than letting them end
            // the thread.
            try {
                // Only RustCore offers readPagesFolder; with another core the thread ends with no
                // output.
                val core = App.core as? RustCore
                if (core != null) {
                    val folder = File(ctx.filesDir, dir)
                    // The passes run in order, paddle false then true, writing
                    // files/<dir>-mlkit.txt and then files/<dir>-paddle.txt.
                    for ((engine, paddle) in listOf("mlkit" to false, "paddle" to true)) {
                        val out = core.readPagesFolder(folder.path, paddle, true)
                        File(ctx.filesDir, "$dir-$engine.txt").writeText(out)
                        // Only the last two non-blank lines are logged, joined by " / "; the full
                        // text is in the file.
                        Log.i(TAG, "read_pages $engine: " +
                            out.lineSequence().filter { !it.isBlank() }.toList().takeLast(2).joinToString(" / "))
                    }
                }
            } catch (e: Throwable) { Log.e(TAG, "read_pages failed", e) }
        }.start()
    }
}
