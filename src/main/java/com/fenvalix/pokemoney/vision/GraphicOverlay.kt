/*
 * Holds a list of Graphic objects and draws each one in onDraw. For each frame a caller sets the
 * source image size, clears the list and adds new graphics.
 */
package com.fenvalix.pokemoney.vision

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

/**
 * Draws graphics over the camera preview. A graphic gives its positions in image coordinates and
 * translates them to the view, mirrored when the image is flipped.
 */
class GraphicOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val graphics = mutableListOf<Graphic>()
    private var imageWidth = 0
    private var imageHeight = 0
    private var isImageFlipped = false

    abstract class Graphic(private val overlay: GraphicOverlay?) {

        abstract fun draw(canvas: Canvas)

        fun postInvalidate() {
            overlay?.postInvalidate()
        }

        /**
         * With no overlay or an unset image width, x comes back unscaled, which avoids dividing by
         * zero. A 1280-wide image on a 640-wide view maps x=100 to 50, or to 590 when flipped.
         */
        fun translateX(x: Float): Float {
            val overlay = overlay ?: return x
            if (overlay.imageWidth == 0) return x
            val scaled = x * overlay.width / overlay.imageWidth
            return if (overlay.isImageFlipped) overlay.width - scaled else scaled
        }

        fun translateY(y: Float): Float {
            val overlay = overlay ?: return y
            return if (overlay.imageHeight == 0) y else y * overlay.height / overlay.imageHeight
        }
    }

    fun setImageSourceInfo(width: Int, height: Int, isFlipped: Boolean) {
        imageWidth = width
        imageHeight = height
        isImageFlipped = isFlipped
        postInvalidate()
    }

    fun clear() {
        graphics.clear()
        postInvalidate()
    }

    /**
     * Adding does not invalidate. A redraw comes from clear, setImageSourceInfo or a graphic's own
     * postInvalidate.
     */
    fun add(graphic: Graphic) {
        graphics.add(graphic)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Drawing from a copy keeps changes to the list during the loop from disturbing the
        // iteration.
        graphics.toList().forEach { it.draw(canvas) }
    }
}
