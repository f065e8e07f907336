package app.fendavel.phone.core

/**
 * Reads the words in a frame.
 */
interface Recognizer {
    /**
     * The frame arrives as BGRA, unlike the RGBA frames [Core] takes.
     */
    fun recognize(bgra: ByteArray, width: Int, height: Int): List<Word>
}
