/*
 * Stand-in for ML Kit text recognition's result (com.google.mlkit:text-recognition runs only on
 * Android's native engine): the blocks, lines and words that TextRecognizer found, each word with
 * its box in the picture's pixels.
 */
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val text: String, val lines: List<Line>)
    class Line(val text: String, val elements: List<Element>)
    class Element(val text: String, val boundingBox: Rect?)
}
