/*
 * Draws ML Kit text recognition results over a camera preview and, depending on the scan mode,
 * extracts a card name or card code from them. Each draw pass labels a hint area, paints every
 * text block faintly, then keeps only single-line blocks overlapping a central band that pass the
 * pattern filters. Kept blocks are highlighted and the extracted value goes to the listener, so a
 * result can be reported on every frame that contains it. The three paints are shared mutable
 * state: each setPaint call recolors all of them, so the call made just before drawText decides
 * how that text looks.
 */
package com.fenvalix.pokemoney.vision.textdetector

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import com.google.mlkit.vision.text.Text
import com.fenvalix.pokemoney.R
import com.fenvalix.pokemoney.ScanActivity
import com.fenvalix.pokemoney.ScanResultListener
import com.fenvalix.pokemoney.vision.GraphicOverlay
import com.fenvalix.pokemoney.cardCodePattern
import com.fenvalix.pokemoney.cardCodePattern2
import com.fenvalix.pokemoney.cardNamePattern
import com.fenvalix.pokemoney.cardTypePattern
import com.fenvalix.pokemoney.color
import com.fenvalix.pokemoney.newCardCodePattern
import com.fenvalix.pokemoney.removeEnergyBonusPattern
import com.fenvalix.pokemoney.removeResistancePattern
import com.fenvalix.pokemoney.removeTextsPattern
import com.fenvalix.pokemoney.removeYearPattern

/**
 * Graphic instance for rendering TextBlock position, size, and content within an associated graphic
 * overlay view.
 */
class TextGraphic(
    overlay: GraphicOverlay?,
    private val context: Context,
    private val text: Text,
    private val mode: ScanActivity.ScanMode,
    private val listener: ScanResultListener?

) : GraphicOverlay.Graphic(overlay) {
    /**
     * Outlines block boxes; transparent except in the accept style.
     */
    private val rectPaint: Paint

    private val textPaint: Paint

    private val labelPaint: Paint

    /**
     * Paints start with the default colors, but every draw pass recolors them through the setPaint
     * methods before drawing anything.
     */
    init {
        rectPaint = Paint()
        rectPaint.color = MARKER_COLOR
        rectPaint.style = Paint.Style.STROKE
        rectPaint.strokeWidth = STROKE_WIDTH

        textPaint = Paint()
        textPaint.color = TEXT_COLOR
        textPaint.textSize = TEXT_SIZE

        labelPaint = Paint()
        labelPaint.color = MARKER_COLOR
        labelPaint.style = Paint.Style.FILL

        // Redraw the overlay, as this graphic has been added.
        postInvalidate()
    }

    /** Draws the text block annotations for position, size, and raw value on the supplied canvas.  */
    override fun draw(canvas: Canvas) {

        // Any other scan mode draws nothing and reports nothing.
        when (mode) {
            ScanActivity.ScanMode.NAME -> {
                val blocks: List<Text.TextBlock> = text.textBlocks

                val cardName = detectCardName(canvas, blocks)
                // A name counts only if it has more than three characters after trimming.
                if (cardName != null && cardName.trim().length > 3) {
                    listener?.onResult(cardName)
                }
            }
            ScanActivity.ScanMode.CODE -> {
                val blocks: List<Text.TextBlock> = text.textBlocks
                var cardCode : String? = detectCardCode(canvas, blocks)
                if (cardCode != null && cardCode.trim().isNotEmpty()) {
                    listener?.onResult(cardCode)
                }
            }
            else -> {
            }
        }
    }

    /**
     * Full-width band covering the middle 40% of the canvas height, using integer division; for a
     * 1000 px tall canvas, dy is 200 and the band spans y 300 to 700.
     */
    fun getDetectionArea(canvas: Canvas): RectF {
        val dy = canvas.height / 5
        val middleY = canvas.height / 2
        return RectF(Rect(0, middleY - dy, canvas.width, middleY + dy))
    }

    /**
     * Narrower box for the hint label, inset by an eighth of the width on each side; at 800 by
     * 1400 it spans x 100 to 700 and y 600 to 800.
     */
    private fun getDetectionAreaHint(canvas: Canvas): RectF {
        val sx = canvas.width / 8
        val dy = canvas.height / 14
        val middleY = canvas.height / 2
        return RectF(Rect(sx, middleY - dy, canvas.width - sx, middleY + dy))
    }

    /**
     * Accept style fills the label background, so the hint reads as black text on the accept
     * color.
     */
    private fun setPaintAccept() {
        labelPaint.color = color(context, R.color.detection_accept)
        textPaint.color = color(context, R.color.black)
        rectPaint.color = color(context, R.color.detection_accept)
    }

    /**
     * Relevant and irrelevant styles hide the box and label and differ only in text color.
     */
    private fun setPaintRelevant() {
        labelPaint.color = color(context, android.R.color.transparent)
        textPaint.color = color(context, R.color.detection_relevant)
        rectPaint.color = color(context, android.R.color.transparent)
    }

    private fun setPaintIrrelevant() {
        labelPaint.color = color(context, android.R.color.transparent)
        textPaint.color = color(context, R.color.detection_irrelevant)
        rectPaint.color = color(context, android.R.color.transparent)
    }

    /**
     * Draws all blocks, then turns the first block that survives the filters into a code string,
     * or null.
     */
    private fun detectCardCode(canvas: Canvas, blocks: List<Text.TextBlock>): String? {
        val detectionArea = getDetectionArea(canvas)
        setPaintAccept()
        val hint = context.getString(R.string.card_code)
        drawText(hint, getDetectionAreaHint(canvas), 62.0f, canvas)
        for (block in blocks) {
            val blockRect = RectF(block.boundingBox)
            setPaintIrrelevant()
            val blockText = block.text

            drawText(blockText, RectF(block.boundingBox), block.lines.size * TEXT_SIZE / 3f + 8.0f, canvas)
            // Skips blocks that do not overlap the band; blockRect may be shrunk here, but nothing
            // reads it afterwards.
            if (!(blockRect.intersect(detectionArea) || detectionArea.intersect(blockRect))) continue
            // Card codes are short, so blocks of 12 or more characters are dropped.
            if (block.text.length >= 12) continue
            // Discards year lines, known card texts, energy bonus and resistance lines, any
            // weakness or resistance wording, and multi-line blocks.
            if (removeYearPattern.matches(blockText) || removeTextsPattern.matches(blockText)
                    || removeEnergyBonusPattern.matches(blockText) || removeResistancePattern.matches(blockText)
                    || blockText.toLowerCase().contains("weakness")
                    || blockText.toLowerCase().contains("resistance")
                    || block.lines.size != 1
            ) {
                continue
            }

            setPaintRelevant()
            // Kept blocks get a taller label: one line gives 54 + 8 = 62 px, against 54 / 3 + 8 =
            // 26 px for the faint pass.
            drawText(blockText, RectF(block.boundingBox), block.lines.size * TEXT_SIZE + 8.0f, canvas)
            val number = blockText.trim()

            Log.i(TAG, "Code '" + number + "'" + " matches '" + removeYearPattern.toString() + "' " + removeYearPattern.matches(blockText))

            // Parses the variant with letters mapped to digits, so OCR misreads like "O" still
            // match the digit patterns.
            val nums = generateCodeAlts(number)
            if (nums.isNotEmpty()) {
                val num0 = nums[0]
                Log.i(TAG, "Code alt before ${num0}")

                // Tries the newer code format first, joining its first two groups, then falls back
                // to group 2 of each older pattern.
                var code = if (newCardCodePattern.containsMatchIn(num0)) {
                    newCardCodePattern.find(num0)?.groupValues?.get(1) + newCardCodePattern.find(num0)?.groupValues?.get(2)
                } else {
                    if (cardCodePattern.containsMatchIn(num0)) {
                        cardCodePattern.find(num0)?.groupValues?.get(2)
                    } else {
                        if (cardCodePattern2.containsMatchIn(num0)) {
                            cardCodePattern2.find(num0)?.groupValues?.get(2)
                        } else {
                            null
                        }

                    }

                }
                Log.i(TAG, "Code alt after $code")

                // Returns on the first kept block even when no pattern matched, so later blocks
                // are not tried in that pass.
                return code
            }
        }
        return null
    }

    /**
     * Maps o and O to 0 and l to 1, so "lO5" becomes "105"; the untouched text follows as the
     * second element.
     */
    private fun generateCodeAlts(code: String): Array<String> {
        val alt1 = code.replace('o','0').replace('O','0').replace('l','1')
        return arrayOf(alt1, code)
    }


    /**
     * Unlike code mode, a block that fails the name pattern does not end the search.
     */
    private fun detectCardName(canvas: Canvas, blocks: List<Text.TextBlock>): String? {
        setPaintAccept()
        val hint = context.getString(R.string.card_name)
        drawText(hint, getDetectionAreaHint(canvas), 62.0f, canvas)

        val detectionArea = getDetectionArea(canvas)

        for (block in blocks) {
            setPaintIrrelevant()
            val blockText = block.text
            drawText(blockText, RectF(block.boundingBox), block.lines.size * TEXT_SIZE / 3f + 8.0f, canvas)

            val blockRect = RectF(block.boundingBox)
            // Test only; intersect() would shrink the detection area for the following blocks.
            if (!RectF.intersects(detectionArea, blockRect)) continue
            // Keeps single-line blocks of 3 to 39 characters, excluding evolution lines such as
            // "Evolves from".
            if (block.text.length !in 3..39 || blockText.toLowerCase()
                            .startsWith("evolves") || block.lines.size != 1
            ) continue

            // Strips type text and the regional prefixes; if the type pattern removes nothing,
            // "Alolan Vulpix" becomes "Vulpix".
            var name = blockText.replace(cardTypePattern,"").trim().removePrefix("Alolan").removePrefix("Galarian").trim()

            setPaintRelevant()
            // Uses a fixed 22 px per line rather than TEXT_SIZE, giving a 30 px label for one
            // line.
            drawText(name, RectF(block.boundingBox), block.lines.size * 22 + 8.0f, canvas)
            if (cardNamePattern.containsMatchIn(name)) {
                return name
            }
        }
        return null
    }

    /**
     * Modifies the rect it is given in place, so callers pass a fresh RectF each time.
     */
    private fun drawText(text: String, rect: RectF, textHeight: Float, canvas: Canvas) {
        // If the image is flipped, the left will be translated to right, and the right to left.
        val x0 = translateX(rect.left)
        // Sorting the translated edges keeps left below right when translateX mirrors the image.
        val x1 = translateX(rect.right)
        rect.left = Math.min(x0, x1)
        rect.right = Math.max(x0, x1)
        rect.top = translateY(rect.top)
        rect.bottom = translateY(rect.bottom)
        // The label background sits directly above the box: textHeight tall and as wide as the
        // text plus two stroke widths.
        canvas.drawRect(rect, rectPaint)
        val textWidth = textPaint.measureText(text)
        canvas.drawRect(
            rect.left - STROKE_WIDTH,
            rect.top - textHeight,
            rect.left + textWidth + 2 * STROKE_WIDTH,
            rect.top,
            labelPaint
        )
        // Renders the text just above the box.
        canvas.drawText(text, rect.left, rect.top - 4.0f, textPaint)
    }

    companion object {
        private const val TAG = "TextGraphic"

        private const val TEXT_WITH_LANGUAGE_TAG_FORMAT = "%s:%s"

        private const val MARKER_COLOR = Color.WHITE
        private const val TEXT_COLOR = Color.BLACK
        /**
         * Also scales the label heights that detectCardCode and detectCardName pass to drawText.
         */
        private const val TEXT_SIZE = 54.0f
        private const val STROKE_WIDTH = 4.0f
    }
}
