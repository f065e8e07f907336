/*
 * Draws two printed lines on a white bitmap, turns its pixels into BGRA and checks that
 * MlKitRecognizer returns each word in order, with its line index and a box near where it was
 * drawn. A buffer shorter than its stated frame size gives no words.
 */
package app.fendavel.phone.read

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import app.fendavel.phone.core.Word
import app.fendavel.phone.host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.nio.ByteBuffer
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MlKitRecognizerTest {
    private fun read(bgra: ByteArray, w: Int, h: Int): List<Word> {
        Phone() // the providers the system starts, ML Kit's among them
        // The recognizer waits on its result, which Android allows off the main thread only.
        return Executors.newSingleThreadExecutor().submit<List<Word>> { MlKitRecognizer().recognize(bgra, w, h) }.get()
    }

    @Test
    fun printedWordsComeBackWithTheirBoxesAndLines() {
        val bmp = Bitmap.createBitmap(640, 200, Bitmap.Config.ARGB_8888)
        Canvas(bmp).apply {
            drawColor(Color.WHITE)
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 40f; color = Color.BLACK }
            drawText("Where is the car", 20f, 70f, p)
            drawText("Follow me now", 20f, 150f, p)
        }
        // ARGB_8888 copies out as RGBA; the recognizer takes BGRA.
        val bgra = ByteArray(640 * 200 * 4).also { bmp.copyPixelsToBuffer(ByteBuffer.wrap(it)) }
        // This swaps bytes 0 and 2 of each pixel, so R,G,B,A becomes B,G,R,A.
        for (i in bgra.indices step 4) bgra[i] = bgra[i + 2].also { bgra[i + 2] = bgra[i] }
        val words = read(bgra, 640, 200)
        assertEquals(listOf("Where", "is", "the", "car", "Follow", "me", "now"), words.map { it.text })
        assertEquals(listOf(0, 0, 0, 0, 1, 1, 1), words.map { it.line })
        val car = words[3]
        // The ranges are loose so font widths can vary; the bottom sits near the baseline at y 70
        // where "car" was drawn.
        assertTrue("$car", car.left in 230..270 && car.right in 290..330 && car.top < 70 && car.bottom in 60..80)
    }

    @Test
    fun aFrameTooSmallForItsSizeGivesNoWords() {
        // A 2 by 2 frame needs 16 bytes at four per pixel, so 15 is one short.
        assertEquals(emptyList<Word>(), read(ByteArray(15), 2, 2))
    }
}
