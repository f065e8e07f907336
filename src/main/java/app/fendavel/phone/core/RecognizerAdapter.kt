package app.fendavel.phone.core

import app.fendavel.core.OcrWord
import app.fendavel.core.TextRecognizer

/**
 * Hands the app's [Recognizer] to the engine: each word's box, in pixels of the frame it was given,
 * becomes its left and top corner and its size.
 */
class RecognizerAdapter(private val recognizer: Recognizer) : TextRecognizer {
    override fun recognize(bgra: ByteArray, width: UInt, height: UInt): List<OcrWord> =
        recognizer.recognize(bgra, width.toInt(), height.toInt()).map {
            OcrWord(it.line.toUInt(), it.text, it.left.toDouble(), it.top.toDouble(),
                (it.right - it.left).toDouble(), (it.bottom - it.top).toDouble())
        }

    /** The longest side the engine hands over: the 1920x1080 frame the app is laid out for. */
    override fun maxDimension(): UInt = 1920u
}
