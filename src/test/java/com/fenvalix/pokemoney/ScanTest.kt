/*
 * Tests scanning card text into CardActivity's fields. The full path taps a field's scan icon,
 * starts ScanActivity with the intent that was asked for, feeds Robolectric's camera shadow an
 * NV21 frame drawn with AWT, waits for recognition to fill srcText, draws the overlay, and hands
 * any result back to CardActivity. Other tests skip the camera: they call the fragment's private
 * result listener or showText directly, so they check which names and codes are accepted and how
 * they are normalised. Private fields are reached by reflection.
 */
package com.fenvalix.pokemoney

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.hardware.Camera
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.google.mlkit.vision.text.Text
import com.fenvalix.pokemoney.vision.GraphicOverlay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.awt.image.DataBufferByte

@RunWith(RobolectricTestRunner::class)
class ScanTest {

    /**
     * The cast fails if the container holds no ScanFragment, for example before setup.
     */
    private fun fragment(scan: ScanActivity) = scan.supportFragmentManager.findFragmentById(R.id.container) as ScanFragment

    /**
     * Reads a private field by name; the cast to T is unchecked, so a wrong type only fails where
     * the value is used.
     */
    private fun <T> field(fragment: ScanFragment, name: String) =
        ScanFragment::class.java.getDeclaredField(name).apply { isAccessible = true }.get(fragment) as T

    /** A camera frame in NV21 with the text drawn dark on light across the middle. */
    private fun frame(text: String, width: Int, height: Int): ByteArray {
        // One grey byte per pixel, which is the layout of NV21's luma plane.
        val image = BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY)
        image.createGraphics().apply {
            color = Color.WHITE
            fillRect(0, 0, width, height)
            color = Color.BLACK
            font = Font(Font.SANS_SERIF, Font.BOLD, 48)
            // Centres the text horizontally and puts its baseline a little below the middle.
            drawString(text, (width - fontMetrics.stringWidth(text)) / 2, height / 2 + 16)
        }
        // NV21 follows the luma plane with interleaved chroma half its size; every chroma byte is
        // -128, that is 0x80, so the frame has no colour. A 640×480 frame, for example, is 307,200
        // plus 153,600 bytes.
        return (image.raster.dataBuffer as DataBufferByte).data + ByteArray(width * height / 2) { -128 }
    }

    /** Taps a scan control of CardActivity, shows the scan screen a frame, draws its overlay, returns the result. */
    private fun scanInto(control: Int, text: String): CardActivity {
        // Without this grant the scan screen cannot use the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val cardActivity = Robolectric.buildActivity(CardActivity::class.java).setup().get()
        // The scan control is the TextInputLayout's end icon, which starts ScanActivity for a
        // result.
        cardActivity.findViewById<TextInputLayout>(control).findViewById<View>(com.google.android.material.R.id.text_input_end_icon).performClick()
        val request = shadowOf(cardActivity).nextStartedActivityForResult
        // The scan screen is built from the requested intent, so it gets the mode that
        // CardActivity put there.
        val scan = Robolectric.buildActivity(ScanActivity::class.java, request.intent).setup().get()
        val camera = field<Camera>(fragment(scan), "camera")
        // The frame must match the preview size the shadow camera reports.
        val size = camera.parameters.previewSize
        shadowOf(camera).invokePreviewCallback(frame(text, size.width, size.height))
        val srcText = scan.findViewById<TextView>(R.id.srcText)
        // Recognition runs off the main thread, so the test waits until the recognised text is
        // shown.
        idleUntil { srcText.text.isNotEmpty() }
        val overlay = scan.findViewById<GraphicOverlay>(R.id.overlay)
        // The overlay is laid out to the preview size and drawn once so its graphics code runs.
        overlay.layout(0, 0, size.width, size.height)
        overlay.draw(Canvas(Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)))
        // The result goes back only if the scan screen finished; otherwise CardActivity keeps its
        // empty fields.
        if (scan.isFinishing) {
            shadowOf(cardActivity).receiveResult(request.intent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        }
        return cardActivity
    }

    @Test
    fun scanningANameFillsTheNameField() {
        val card = scanInto(R.id.cardNameInput, "Pikachu")
        assertEquals("Pikachu", card.findViewById<TextInputLayout>(R.id.cardNameInput).editText!!.text.toString())
    }

    @Test
    fun scanningACodeFillsItsTwoFields() {
        // "SWSH123" is split into the prefix "SWSH" and the suffix "123".
        val card = scanInto(R.id.cardCodeSuffix, "SWSH123")
        assertEquals(listOf("SWSH", "123"), listOf(R.id.cardCodePrefixInput, R.id.cardCodeSuffixInput).map { card.findViewById<EditText>(it).text.toString() })
        // From "025/198" only the part before the slash becomes the suffix, and its leading zero
        // is kept.
        assertEquals("025", scanInto(R.id.cardCodeSuffix, "025/198").findViewById<EditText>(R.id.cardCodeSuffixInput).text.toString())
    }

    @Test
    fun scanAcceptsListedNamesJapaneseNamesAndValidCodes() {
        // Returns null when the listener left the activity open; otherwise it checks RESULT_OK and
        // returns the result extra.
        fun scan(mode: ScanActivity.ScanMode, text: String, forceFinish: Boolean = false): String? {
            val intent = android.content.Intent(app, ScanActivity::class.java).putExtra(ScanActivity.EXTRA_MODE, mode.name)
            val scan = Robolectric.buildActivity(ScanActivity::class.java, intent).setup().get()
            field<ScanResultListener>(fragment(scan), "listener").onResult(text, forceFinish)
            if (!scan.isFinishing) return null
            assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
            return shadowOf(scan).resultIntent.getStringExtra(ScanActivity.EXTRA_RESULT)
        }
        val name = ScanActivity.ScanMode.NAME
        // A trailing "V" and a leading "Basic" are dropped, lower case comes back capitalised, and
        // the Japanese name, with or without a leading asterisk, comes back as "Charizard".
        assertEquals("Pikachu", scan(name, "Pikachu V"))
        assertEquals("Pikachu", scan(name, "pikachu"))
        assertEquals("Charizard", scan(name, "Basic Charizard"))
        assertEquals("Charizard", scan(name, "リザードン"))
        assertEquals("Charizard", scan(name, "*リザードン"))
        // Text that names no card is rejected, but forceFinish returns even unlisted text as it
        // is.
        assertNull(scan(name, "Weakness"))
        assertEquals("anything", scan(name, "anything", forceFinish = true))
        val code = ScanActivity.ScanMode.CODE
        // "SWSH123" and a bare "25" are taken as codes, while "XY12" is rejected.
        assertEquals("SWSH123", scan(code, "SWSH123"))
        assertEquals("25", scan(code, "25"))
        assertNull(scan(code, "XY12"))
    }

    @Test
    fun aJapaneseNameInTheRecognisedTextComesBackInEnglishAlsoAfterTheScreenTurns() {
        val intent = android.content.Intent(app, ScanActivity::class.java).putExtra(ScanActivity.EXTRA_MODE, "NAME")
        // recreate() rebuilds the activity as a screen turn does, so the fragment found below is
        // the new one.
        val scan = Robolectric.buildActivity(ScanActivity::class.java, intent).setup().recreate().get()
        val box = Rect(0, 0, 100, 20)
        // A hand-built ML Kit result with one block of one line, as recognised from a 640×480
        // image.
        fragment(scan).showText(Text("HP 180 リザードンex", listOf(Text.TextBlock("HP 180 リザードンex", box, listOf(Text.Line("HP 180 リザードンex", box))))), 640, 480)
        // The name is found despite the HP text before it and "ex" after it.
        assertEquals("Charizard", shadowOf(scan).resultIntent.getStringExtra(ScanActivity.EXTRA_RESULT))
        assertFalse(scan.findViewById<TextView>(R.id.srcText).text.isEmpty())
    }
}
