// Stand-in for ML Kit text recognition (com.google.mlkit.vision.text), which is not served: the frame's
// luminance goes as a PGM image to Debian's tesseract command, whose TSV output gives the blocks, lines and
// words of Text with their boxes. The work runs off the calling thread; the Task reports on the main one.
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.util.concurrent.Executors

object TextRecognition {
    fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}

class TextRecognizer internal constructor() {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "tesseract").apply { isDaemon = true } }

    fun process(image: InputImage): Task<Text> = Tasks.call(executor) { recognize(image) }

    private fun recognize(image: InputImage): Text {
        val file = File.createTempFile("frame", ".pgm")
        try {
            file.outputStream().use {
                it.write("P5\n${image.width} ${image.height}\n255\n".toByteArray())
                it.write(image.bytes, 0, image.width * image.height)
            }
            val process = ProcessBuilder("tesseract", file.path, "stdout", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val rows = process.inputStream.bufferedReader().readLines().drop(1).map { it.split('\t') }
            if (process.waitFor() != 0) throw IllegalStateException("tesseract failed")
            return parse(rows.filter { it.size == 12 })
        } finally {
            file.delete()
        }
    }

    /** TSV columns: level, page, block, paragraph, line, word, left, top, width, height, confidence, text. */
    private fun parse(rows: List<List<String>>): Text {
        fun box(row: List<String>) = row.subList(6, 10).map { it.toInt() }.let { (l, t, w, h) -> Rect(l, t, l + w, t + h) }
        val blocks = rows.filter { it[0] == "2" }.mapNotNull { block ->
            val lines = rows.filter { it[0] == "4" && it[2] == block[2] }.mapNotNull { line ->
                val words = rows.filter { it[0] == "5" && it.subList(2, 5) == line.subList(2, 5) && it[11].isNotBlank() }
                if (words.isEmpty()) null else Text.Line(words.joinToString(" ") { it[11] }, box(line))
            }
            if (lines.isEmpty()) null else Text.TextBlock(lines.joinToString("\n") { it.text }, box(block), lines)
        }
        return Text(blocks.joinToString("\n") { it.text }, blocks)
    }
}
