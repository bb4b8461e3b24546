// Stand-in for ML Kit's text recognition result (com.google.mlkit.vision.text), which is not served:
// blocks of lines, each with its text and its bounding box in image coordinates.
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val text: String, val boundingBox: Rect, val lines: List<Line>)

    class Line(val text: String, val boundingBox: Rect)
}
