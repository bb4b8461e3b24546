// Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common), which is not served: a camera frame
// in NV21, whose first width × height bytes are its luminance.
package com.google.mlkit.vision.common

class InputImage private constructor(val bytes: ByteArray, val width: Int, val height: Int) {
    companion object {
        const val IMAGE_FORMAT_NV21 = 17

        fun fromByteArray(bytes: ByteArray, width: Int, height: Int, rotationDegrees: Int, format: Int) =
            InputImage(bytes, width, height)
    }
}
