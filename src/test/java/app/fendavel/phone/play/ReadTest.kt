/*
 * Feeds JPEG pictures, each holding one subtitle, through StubCore.processFrame. A repeated
 * subtitle makes one line unless noPicture comes between. Every line is tagged with the subtitle
 * area and the prepared language.
 */
package app.fendavel.phone.play

import android.graphics.BitmapFactory
import app.fendavel.phone.core.StubCore
import app.fendavel.phone.host.GamePicture
import app.fendavel.phone.host.Phone
import app.fendavel.phone.read.MlKitRecognizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class ReadTest {
    @Test
    fun eachNewSubtitleOnAFrameBecomesOneLine() {
        // The core is prepared for gta6 into zh-Hans, so each translation is "[zh-Hans] " followed
        // by the original.
        val core = StubCore(Phone().app, MlKitRecognizer()).apply { prepare("gta6", "zh-Hans") }
        val file = File(System.getProperty("build.dir", "target"), "play/read.jpg")
        // The recognizer waits on its result, which Android allows off the main thread only.
        val reader = Executors.newSingleThreadExecutor()
        fun show(subtitle: String) {
            val bmp = GamePicture.write(file, subtitle).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            val rgba = ByteArray(bmp.byteCount).also { bmp.copyPixelsToBuffer(ByteBuffer.wrap(it)) }
            // get() blocks until the frame is processed, so frames are read one at a time in the
            // order shown.
            reader.submit { core.processFrame(rgba, bmp.width, bmp.height) }.get()
        }
        show("Follow me"); show("Follow me"); show("Watch out")
        // With no picture in between, the same subtitle counts as said again.
        core.noPicture(); show("Watch out")
        val lines = core.lines(10)
        // Spaces are removed before comparing, so only the letters of each line are checked.
        assertEquals(listOf("Followme", "Watchout", "Watchout"), lines.map { it.original.replace(" ", "") })
        assertTrue(lines.all { it.areaId == "subtitle" && it.translated == "[zh-Hans] ${it.original}" })
    }
}
