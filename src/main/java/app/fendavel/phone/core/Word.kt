/*
 * Holds one word's text, its box edges and its line index.
 */
package app.fendavel.phone.core

data class Word(
    val text: String,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val line: Int
)
