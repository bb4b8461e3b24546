/*
 * Runs a camera preview and feeds its frames to ML Kit text recognition while the fragment is
 * resumed. onResume opens the camera when permissions are held, otherwise the permission callback
 * does it, and onPause releases it. onPreviewFrame skips frames while one is being recognized and
 * sends each success to showText. showText redraws the overlay, passes the whole text to the
 * listener and, in name mode, reports a Japanese name match. The scan mode comes from the
 * arguments that newInstance sets.
 */
package com.fenvalix.pokemoney

import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.fenvalix.pokemoney.vision.GraphicOverlay
import com.fenvalix.pokemoney.vision.textdetector.TextGraphic

/**
 * Camera preview frames go to text recognition, one at a time. Each result is drawn on the overlay
 * as a TextGraphic, which reports a name or code in the middle band to the listener, and its text
 * goes to the listener's onText.
 */
@Suppress("DEPRECATION")
class ScanFragment : Fragment(), Camera.PreviewCallback {

    private var listener: ScanResultListener? = null
    private var camera: Camera? = null
    /**
     * Set before a frame is submitted and cleared in the completion listener, which runs after
     * success and failure alike. At most one frame is in recognition at a time, and frames
     * arriving meanwhile are dropped.
     */
    private var busy = false
    private val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

    /**
     * Read from the arguments on each access. It throws when the fragment lacks an EXTRA_MODE
     * string or that string is not a ScanMode name.
     */
    private val mode: ScanActivity.ScanMode
        get() = ScanActivity.ScanMode.valueOf(requireArguments().getString(ScanActivity.EXTRA_MODE)!!)

    fun setListener(listener: ScanResultListener) {
        this.listener = listener
    }

    fun updateText(text: String?) {
        // Returns without effect once the view is gone. Scrolling to the bottom keeps the newest
        // text in sight.
        val view = view ?: return
        view.findViewById<TextView>(R.id.srcText).text = text
        view.findViewById<ScrollView>(R.id.srcTextScrollView).fullScroll(View.FOCUS_DOWN)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_scan, container, false)

    override fun onResume() {
        super.onResume()
        // The camera opens only when every listed permission is granted; otherwise
        // onRequestPermissionsResult decides.
        if (REQUIRED_RUNTIME_PERMISSIONS.all { ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED }) {
            startCamera()
        } else {
            requestPermissions(REQUIRED_RUNTIME_PERMISSIONS, PERMISSION_REQUESTS)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The isResumed check keeps a late grant from opening the camera after onPause. A
        // cancelled request arrives with empty results and is ignored.
        if (requestCode == PERMISSION_REQUESTS && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED } && isResumed) {
            startCamera()
        }
    }

    override fun onPause() {
        super.onPause()
        // The callback is removed before stop and release so no frame reaches a released camera.
        // Clearing the field lets the next startCamera open it again.
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    private fun startCamera() {
        // Both onResume and the permission callback call this, so an open camera is kept as is.
        if (camera != null) return
        camera = Camera.open()?.apply {
            setPreviewDisplay(requireView().findViewById<SurfaceView>(R.id.viewfinder).holder)
            setPreviewCallback(this@ScanFragment)
            startPreview()
        }
    }

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        if (busy) return
        busy = true
        val size = camera.parameters.previewSize
        // The frame goes in as NV21 with rotation 0, and the same preview size later tells the
        // overlay how to scale the graphics.
        recognizer.process(InputImage.fromByteArray(data, size.width, size.height, 0, InputImage.IMAGE_FORMAT_NV21))
            .addOnSuccessListener { showText(it, size.width, size.height) }
            .addOnFailureListener { Log.e(TAG, "Text recognition", it) }
            .addOnCompleteListener { busy = false }
    }

    internal fun showText(text: Text, width: Int, height: Int) {
        val overlay = view?.findViewById<GraphicOverlay>(R.id.overlay) ?: return
        overlay.clear()
        // Clearing first leaves only the latest frame's graphic, and the image is never marked as
        // flipped.
        overlay.setImageSourceInfo(width, height, false)
        overlay.add(TextGraphic(overlay, requireContext(), text, mode, listener))
        listener?.onText(text.text)
        if (mode == ScanActivity.ScanMode.NAME) {
            // A Japanese name goes to ScanActivity, which looks it up in JP_DICT.
            cardNameJpPattern.find(text.text)?.let { listener?.onResult(it.groupValues[1]) }
        }
    }

    companion object {
        fun newInstance(mode: ScanActivity.ScanMode) = ScanFragment().apply {
            // The mode is stored by enum name so that the mode getter's valueOf can restore it.
            arguments = Bundle().apply { putString(ScanActivity.EXTRA_MODE, mode.name) }
        }
    }
}
