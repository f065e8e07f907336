/*
 * Stand-in for ML Kit's on-device text recognizer, which needs Android's native engine. It hands
 * the picture to Debian's tesseract-ocr (the `tesseract` command, English data) and builds Text
 * from its TSV output: one block per tesseract block, one line per tesseract line, one element per
 * word with its box.
 */
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import java.io.File
import java.util.concurrent.Executors

class TextRecognizer internal constructor() : Closeable {

    private val pool = Executors.newSingleThreadExecutor { Thread(it, "tesseract").apply { isDaemon = true } }

    fun process(image: InputImage): Task<Text> {
        val bitmap = image.bitmapInternal ?: return Tasks.forException(IllegalArgumentException("only bitmaps are read"))
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        return Tasks.call(pool) { read(w, h, pixels) }
    }

    override fun close() = pool.shutdown()

    private fun read(w: Int, h: Int, pixels: IntArray): Text {
        // A binary PPM is a format tesseract reads with no encoder on this side.
        val ppm = File.createTempFile("ocr", ".ppm")
        try {
            ppm.outputStream().buffered().use { out ->
                out.write("P6\n$w $h\n255\n".toByteArray())
                for (p in pixels) {
                    out.write(p shr 16 and 0xff); out.write(p shr 8 and 0xff); out.write(p and 0xff)
                }
            }
            val run = ProcessBuilder("tesseract", ppm.path, "stdout", "-l", "eng", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val tsv = run.inputStream.bufferedReader().readText()
            if (run.waitFor() != 0) throw IllegalStateException("tesseract failed")
            return parse(tsv)
        } finally {
            ppm.delete()
        }
    }

    private fun parse(tsv: String): Text {
        // Columns: level page block par line word left top width height conf text; level 5 is a word.
        val blocks = LinkedHashMap<Int, LinkedHashMap<String, MutableList<Text.Element>>>()
        for (row in tsv.lineSequence().drop(1)) {
            val c = row.split('\t')
            if (c.size < 12 || c[0] != "5" || c[11].isBlank()) continue
            val (l, t, cw, ch) = (6..9).map { c[it].toInt() }
            blocks.getOrPut(c[2].toInt()) { LinkedHashMap() }
                .getOrPut("${c[3]}.${c[4]}") { mutableListOf() }
                .add(Text.Element(c[11], Rect(l, t, l + cw, t + ch)))
        }
        val textBlocks = blocks.values.map { lines ->
            val ls = lines.values.map { words -> Text.Line(words.joinToString(" ") { it.text }, words) }
            Text.TextBlock(ls.joinToString("\n") { it.text }, ls)
        }
        return Text(textBlocks.joinToString("\n") { it.text }, textBlocks)
    }
}
