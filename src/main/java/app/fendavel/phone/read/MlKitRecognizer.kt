package app.fendavel.phone.read

import android.graphics.Bitmap
import android.util.Log

import app.fendavel.phone.core.Recognizer
import app.fendavel.phone.core.Word

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

/** ML Kit Latin text recognition behind [Recognizer]. */
class MlKitRecognizer : Recognizer {

    private val client = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

    override fun recognize(bgra: ByteArray, width: Int, height: Int): List<Word> {
        // Rejects sizes the array cannot fill, e.g. 2x2 needs 16 bytes; bytes past width*height*4
        // are ignored.
        if (width <= 0 || height <= 0 || bgra.size < width * height * 4) return emptyList()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(bgra, 0, width * height * 4))
        return try {
            // Blocks the calling thread for up to 20 seconds; a timeout throws and ends in the
            // empty list.
            val text = Tasks.await(client.process(InputImage.fromBitmap(bitmap, 0)), 20, TimeUnit.SECONDS)
            wordsOf(text)
        } catch (e: Exception) {
            // A failed recognition yields no words rather than an error.
            Log.w("MlKitRecognizer", "text recognition failed: $e")
            emptyList()
        } finally {
            bitmap.recycle()
        }
    }

    fun close() = client.close()

    companion object {
        /**
         * Every word found, with its own bounding box and the index of the line it sits on; words
         * without a box are skipped.
         */
        fun wordsOf(text: Text): List<Word> = buildList {
            // Counted across blocks, so a line index is unique in the whole text.
            var line = 0
            for (block in text.textBlocks) {
                for (row in block.lines) {
                    for (word in row.elements) {
                        val at = word.boundingBox ?: continue
                        add(Word(word.text, at.left, at.top, at.right, at.bottom, line))
                    }
                    // Counted even when no word on the row had a box, so indices may skip.
                    line += 1
                }
            }
        }
    }
}
