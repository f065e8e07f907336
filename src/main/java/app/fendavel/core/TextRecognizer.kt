package app.fendavel.core

/**
 * Reads the words in a BGRA frame for the engine; frames are at most maxDimension on a side.
 */
interface TextRecognizer {
    fun recognize(bgra: ByteArray, width: UInt, height: UInt): List<OcrWord>

    fun maxDimension(): UInt

    companion object
}
